/*
 * Shows a modal, centred menu: a panel drawn with a title, with a separate scroll pane placed over
 * it that holds one equal-width button per item. The constructor sizes everything from the
 * buttons. show() and hide() add and remove three stage actors: the shroud, the panel and the
 * scroller. They also keep App's active-dialog pointer, so a dialog that was open before comes
 * back on hide. A clicked button calls select(tag), which does nothing here, so subclasses
 * override it to act on a choice.
 */
package com.ellaria.core;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.ellaria.logic.App;

/**
 * An in-game dialog box that lays out a vertical list of the same-width text buttons with a title in a box at top.
 */
public class DialogMenu extends CustomWidget implements DialogInterface {
    
    private String title;
    /**
     * Parallel arrays: buttons[i] displays items[i]. They are package-private, so other classes in
     * this package can reach them.
     */
    MenuItem[] items;
    DialogMenuButton[] buttons;
    private VerticalGroup scrollable;
    private RenderNeederScrollPane scroller;
    private Shroud shroud;
    
    /**
     * The dialog that was active when show() ran. It is hidden on show and shown again on hide.
     */
    private DialogInterface previousDialog;
    
    public DialogMenu(String title, MenuItem[] items) {
        super();
        
        this.title = title;
        this.items = items;
        
        // items must hold at least one entry, because buttons[0] is read below to get the row
        // height.
        buttons = new DialogMenuButton[items.length];
        for(int i = 0; i < buttons.length; i++) {
            buttons[i] = new DialogMenuButton(items[i], this);
        }
        
        // The panel width is the widest button's preferred width plus 4 scaled pixels. Every
        // button is later stretched to this width, which gives the menu its uniform column.
        float width = 0;
        for(int i = 0; i < buttons.length; i++) {
            if(buttons[i].getPrefWidth() > width) width = buttons[i].getPrefWidth();
        }
        width += scalePixels(4);
        
        // Title font style and size are set before getTextLineHeight() is called, so the title's
        // height is measured in the font it is drawn with.
        setTextSizeScaled(27);
        setTextStyle(0);
        // The height is n rows of (first button's height plus a floored 1 px gap), plus 40 px
        // padding, plus one title line. For example, 3 rows of 50, a gap of 1 and a line of 30
        // give 150+3+40+30 = 223. The result is capped at 80% of the screen.
        float height = buttons[0].getPrefHeight() * buttons.length + (float)Math.floor(scalePixels(1)) * buttons.length + scalePixels(40) + getTextLineHeight();
        if(height > Util.screenHeight() * 0.8f) height = Util.screenHeight() * 0.8f;
        
        setSize(width, height);
        // Flooring puts the panel on whole pixels.
        setX((float)Math.floor(Util.screenWidth() / 2 - width / 2));
        setY((float)Math.floor(Util.screenHeight() / 2 - height / 2));
        
        scrollable = new VerticalGroup();
        scrollable.space((float)Math.floor(scalePixels(1)));
        for(int i = 0; i < buttons.length; i++) {
            buttons[i].setPreferredWidth(width);
            scrollable.addActor(buttons[i]);
        }
        // The scroller is its own stage actor, not a child, so it is placed at the panel's own
        // origin. Its height is the full list height or the space left after padding and title,
        // whichever is smaller, so extra rows scroll.
        scroller = new RenderNeederScrollPane(scrollable);
        scroller.setWidth(width);
        scroller.setHeight(Math.min(buttons[0].getPrefHeight() * buttons.length + (float)Math.floor(scalePixels(1)) * buttons.length, height - scalePixels(40) - getTextLineHeight()));
        scroller.setX(getX());
        scroller.setY(getY());
        
        shroud = new Shroud(this, 0);
    }
    
    @Override
    public void draw(Batch canvas, float alphaBlend) {
        beforeDraw(canvas);
        
        setPenColor(getHeadingBgColor());
        drawRect(0, 0, getWidth(), getHeight());
        
        setPenColor(-1);
        setTextAlign(2);
        // The title is centred horizontally. Its baseline is 20 px of padding plus half a line
        // plus half the cap height, which centres capitals in the first line.
        drawText(title, getWidth() / 2, scalePixels(20) + getTextLineHeight() / 2 + getTextCapHeight() / 2);
        
        afterDraw();
    }
    
    @Override
    public void show() {
        // The current dialog is remembered before it is hidden, because hide() here restores it.
        previousDialog = App.getActiveDialog();
        if(null != previousDialog) previousDialog.hide();
        // Adding and raising in this order stacks the shroud under the panel, and the panel under
        // the scroller, so the buttons sit on top and receive clicks.
        App.getStage().addActor(shroud);
        shroud.toFront();
        App.getStage().addActor(this);
        toFront();
        App.getStage().addActor(scroller);
        scroller.toFront();
        // This dialog becomes the active one only after the previous dialog's hide() has cleared
        // the pointer.
        App.setActiveDialog(this);
    }
    
    @Override
    public void bringToFront() {
        shroud.toFront();
        toFront();
        scroller.toFront();
    }
    
    @Override
    public void hide() {
        shroud.remove();
        remove();
        scroller.remove();
        // The pointer is cleared before the previous dialog is shown again, and that dialog's
        // show() makes itself active.
        App.setActiveDialog(null);
        if(null != previousDialog) {
            previousDialog.show();
            // The reference is dropped so a second hide() does not show the old dialog again.
            previousDialog = null;
        }
    }
    
    @Override
    public void select(int tag) {
        // override to handle selection
    }
    
    @Override
    public void cancel() {
        // Cancelling just closes the menu and restores any previous dialog.
        hide();
    }
}
