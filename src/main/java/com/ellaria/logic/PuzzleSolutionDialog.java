/*
 * Shows a titled, draggable panel whose body is word-wrapped text in a scroll pane, with a close
 * icon in the title bar. The constructor centres the panel on screen, wraps the text once in the
 * inner TextPane, puts that pane in a scroll pane, and builds the close image. The panel, scroller
 * and close image are three separate stage actors, so show, hide and bringToFront act on all three
 * together. Dragging the title bar moves the panel; positionChanged then invalidates it, and
 * layout moves the other two actors to follow it.
 */
package com.ellaria.logic;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.ellaria.core.CustomWidget;
import com.ellaria.core.DialogInterface;
import com.ellaria.core.FontPool;
import com.ellaria.core.RenderNeederScrollPane;
import com.ellaria.core.Util;

import java.util.ArrayList;

public class PuzzleSolutionDialog
  extends CustomWidget
  implements DialogInterface
{
  private String title;
  private float titleBarHeight;
  private TextPane scrollable;
  private RenderNeederScrollPane scroller;
  private com.badlogic.gdx.scenes.scene2d.ui.Image close;

  public PuzzleSolutionDialog(String t, String text)
  {
    title = t;
    titleBarHeight = scalePixels(40) + getTextLineHeight()*2;
    
    // Half the screen width in landscape and full width in portrait, e.g. 960 on a 1920-wide
    // landscape screen.
    float w = Util.screenWidth()*(Util.landscape() ? 0.5f : 1.0f);
    setTextSizeScaledToScreen(24);
    scrollable = new TextPane(text, w);
    
    scroller = new RenderNeederScrollPane(scrollable, App.getUiSkin())
    {
      // Takes the current scroll amount, floors it and limits it to the text overflow, then hands
      // it to the pane as its text offset before the normal scroll runs. For example, a scroll of
      // 12.7 over a 300-high pane in a 200-high view gives floor 12, min(12, 100) = 12.
      @Override public void scrollY(float p)
      {
        float snappedY = (float)Math.max(Math.floor(getScrollY()), 0);
        snappedY = (float)Math.min(snappedY, Math.floor(scrollable.getPrefHeight() - getHeight()));
        scrollable.setTextPosition(0, snappedY);
        super.scrollY(p);
      }
    };
    
    // Sized to show about 4.3 lines of text below the title bar.
    float h = scrollable.getTextLineHeight()*4.3f + titleBarHeight;
    
    float x = Util.screenWidth()/2 - w/2;
    float y = Util.screenHeight()/2 - h/2;
    setBounds(x, y, w, h);
    
    scroller.setOverscroll(false, false);
    scroller.setWidth(w);
    // The scroll view is never taller than the text itself, nor taller than the body area under
    // the title bar.
    scroller.setHeight(Math.min(scrollable.getPrefHeight(), h - titleBarHeight));
    
    // The drawable's minimum size is half the title bar height, drawn unscaled in the top-right of
    // a square widget one title bar high.
    close = new com.badlogic.gdx.scenes.scene2d.ui.Image(new TextureRegionDrawable(new Image.ImageTextureRegion(Image.WINDOW_CLOSE))
      {
        float size = titleBarHeight*0.5f;
        @Override public float getMinWidth() { return size; }
        @Override public float getMinHeight() { return size; }
      }, Scaling.none, Align.topRight)
      {
        @Override public float getPrefWidth() { return titleBarHeight; }
        @Override public float getPrefHeight() { return titleBarHeight; }
      };
    close.addListener(new ClickListener()
      {
        @Override public void clicked(InputEvent event, float x, float y)
        {
          hide();
        }
      });
    
    // Only a drag that starts inside the title-bar strip moves the panel. Deltas use stage
    // coordinates because the panel's local coordinates shift as it moves.
    addListener(new DragListener()
      {
        boolean dragging;
        float lastX, lastY;
        @Override public void dragStart(InputEvent event, float x, float y, int pointer)
        {
          if(Rectangle.tmp.set(0,
                               getHeight() - titleBarHeight,
                               getWidth(),
                               titleBarHeight).contains(x, y))
          {
            dragging = true;
            lastX = event.getStageX();
            lastY = event.getStageY();
          }
        }
        @Override public void drag(InputEvent event, float x, float y, int pointer)
        {
          if(dragging)
          {
            float dx = event.getStageX() - lastX;
            float dy = event.getStageY() - lastY;
            setPosition(getX() + dx, getY() + dy);
            translateText(dx, dy);
            lastX = event.getStageX();
            lastY = event.getStageY();
          }
        }
        @Override public void dragStop(InputEvent event, float x, float y, int pointer)
        {
          dragging = false;
        }
      });
  }
  
  /**
   * The scroller and close image are not children of this widget, so they are placed in stage
   * coordinates from this widget's position. The scroller sits at its bottom-left, and the close
   * icon is inset from the top-right by fractions of the title bar height.
   */
  @Override public void layout()
  {
    super.layout();
    scroller.setPosition(getX(), getY());
    
    // Validate first so the close image's width and height match its preferred size before they
    // are used in the offset.
    close.validate();
    close.setPosition(getX() + getWidth() - close.getWidth() - titleBarHeight*0.21875f,
                      getY() + getHeight() - close.getHeight() - titleBarHeight*0.171875f);
  }
  
  @Override protected void positionChanged()
  {
    super.positionChanged();
    // Invalidating here makes the next layout move the scroller and close image after every drag
    // step.
    invalidate();
  }
  
  @Override public void draw(Batch canvas, float alpha)
  {
    // Paints the title bar, the move icon, the centred title and the body background; the body
    // text itself is drawn by the TextPane inside the scroller.
    beforeDraw(canvas);
    
    setPenColor(AppColors.ACTION_BAR_BG);
    drawRect(0, 0, getWidth(), titleBarHeight);
    drawImage(Image.WINDOW_MOVE.getImage(), 0, 0, titleBarHeight, titleBarHeight);
    setPenColor(AppColors.WHITE);
    setTextAlign(2);
    drawText(title, getWidth()/2, titleBarHeight/2 + getTextCapHeight()/2);
    
    setPenColor(AppColors.SOLUTION_DIALOG_BG);
    drawRect(0, titleBarHeight, getWidth(), (getHeight() - titleBarHeight));
    
    afterDraw();
  }
  
  public void show()
  {
    // Only one dialog is active at a time, so any current one is hidden first.
    if(App.getActiveDialog() != null) App.getActiveDialog().hide();
    App.getStage().addActor(this);
    App.getStage().addActor(scroller);
    App.getStage().addActor(close);
    bringToFront();
    App.setActiveDialog(this);
  }
  
  public void hide()
  {
    // The active-dialog slot is cleared before all three actors are removed.
    App.setActiveDialog(null);
    remove();
    scroller.remove();
    close.remove();
  }
  
  public void select(int sel) {}
  
  public void cancel() { hide(); }
  
  public void bringToFront()
  {
    toFront();
    scroller.toFront();
    close.toFront();
  }
  
  /**
   * Holds the text already broken into lines at 96% of the given width. Its preferred height is
   * the line count times the line height plus half a line, e.g. 10 lines at 30 px gives 315.
   */
  private class TextPane
    extends CustomWidget
  {
    private ArrayList<String> brokenText;
  
    public TextPane(String text, float width)
    {
      setTextSizeScaledToScreen(24);
      setTextStyle(1);
      int textSize = getTextSizeUnscaled();
      brokenText = FontPool.breakAtSpacesEstimated(text, 0.96f*width, 1, textSize);
      setPreferredSize(width, brokenText.size()*getTextLineHeight()
				+ getTextLineHeight()/2);
    }
  
    @Override
    public void draw(Batch canvas, float alpha)
    {
      beforeDraw(canvas);
      
      setPenColor(AppColors.BLACK);
      
      // A 2% left margin; together with the 96% wrap width this leaves about 2% on each side.
      float x = getWidth()*0.02f;
      float y = 0;
      for(int i=0; i<brokenText.size(); i++)
      {
    	// y advances before each line is drawn, so the first line sits one line height down.
    	y += getTextLineHeight();
	drawText(brokenText.get(i), x, y);
      }
      
      afterDraw();
    }
  
    /**
     * The outer dialog reads this to size its height and scroll step.
     */
    @Override
	public float getTextLineHeight() { return super.getTextLineHeight(); }
  }

}
