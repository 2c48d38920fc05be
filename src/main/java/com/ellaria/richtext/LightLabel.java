/*
 * Lightweight scene2d actor that draws one BitmapFont string, with an optional one-pixel
 * underline, and can be returned to a Pool. Text is copied into a reusable StringBuilder. Changing
 * text, style, position or size marks the bounds stale, and validate re-measures them lazily
 * through layout when width, height or draw next needs them. Min, preferred and max sizes all
 * equal the measured text size, so a parent layout cannot stretch it.
 */
package com.ellaria.richtext;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Pool;
import com.ellaria.core.ImagePool;

public class LightLabel
    extends Actor
    implements Layout, Pool.Poolable {
  public LightLabel(int initialCapacity, Label.LabelStyle style) {    
    sb = new com.badlogic.gdx.utils.StringBuilder(initialCapacity);
    setStyle(style);
  }

  public LightLabel(CharSequence text, Label.LabelStyle style) {
    // Capacity is at least 16 even for short or empty text.
    sb = new com.badlogic.gdx.utils.StringBuilder(Math.max(16, text.length()));
    setText(text);
    setStyle(style);
  }

  public LightLabel setText(CharSequence text) {
    sb.setLength(0);
    // Copying characters means later changes to the caller's CharSequence do not affect the label.
    for (int i = 0; i < text.length(); i++) {
      sb.append(text.charAt(i));
    }

    invalidateHierarchy();
    return this;
  }

  public LightLabel setStyle(Label.LabelStyle style) {
    this.style = style;

    // In case underline already set
    if (underline) {
      setPixel();
    }
    invalidateHierarchy();
    return this;
  }

  public void setUnderline(boolean b) {
    underline = b;
    if (underline) {
      setPixel();
    }
  }

  private void setPixel() {
    // The underline region is created once, on first use, from ImagePool's rectangle image.
    if (pixel == null) {
      pixel = new TextureRegion(ImagePool.getRect());
    }
  }

  public void draw(Batch batch, float parentAlpha) {
    if (style == null || sb.length == 0) {
      return;
    } else {
      validate();

      BitmapFont font = style.font;
      // The font is shared, so its colour is saved in the static tmpColor and restored after
      // drawing.
      Color color = tmpColor.set(font.getColor());
      font.setColor(getColor());
      font.getColor().a *= parentAlpha;
      int descent = (int)font.getDescent();

      int iX = (int)getX();
      int iY = (int)getY();
      int iW = (int)getWidth();
      int iH = (int)getHeight();

      if (underline) {
        batch.setColor(font.getColor());
        // Example with y 100, height 30 and descent -4: the underline sits at y 102, and the text
        // below is drawn from y 126.
        batch.draw(pixel, iX, iY - Math.round(descent * 0.5f), iW, 1);
      }

      font.draw(batch, sb, iX, iY + iH + descent);
      font.setColor(color);
    }
  }

  public void reset() {
    sb.setLength(0);
    style = null;
    // Actor.clear drops actions and listeners before the label goes back to a pool.
    clear();
  }

  public void layout() {
    if (style == null || sb.length == 0) {
      setSize(0, 0);
    } else {      
      BitmapFont.TextBounds bounds = style.font.getBounds(sb);
      // libGDX reports descent as a negative value, so subtracting twice it adds space: bounds
      // height 20 and descent -4 give height 28.
      setSize(bounds.width, bounds.height - (2 * style.font.getDescent()));
    }
  }

  public void validate() {
    if (boundsChanged) {
      layout();
      // Cleared after layout, not before, because setSize in layout can call sizeChanged and set
      // the flag again.
      boundsChanged = false;
    }
  }

  public void invalidate() {
    boundsChanged = true;
  }

  public void invalidateHierarchy() {
    invalidate();
    Group parent = getParent();
    // Layout parents such as tables are told to re-measure too, so a text change resizes the
    // surrounding layout.
    if (parent instanceof Layout) {
      ((Layout)parent).invalidateHierarchy();
    }
  }

  public void pack() {
    validate();
  }

  /**
   * Fill-parent and layout toggling are ignored; the size always follows the text.
   */
  public void setFillParent(boolean fillParent) {}

  public void setLayoutEnabled(boolean enabled) {}

  /** Returns a size matching the label's text. */
  public float getMinWidth() {
    return getWidth();
  }

  /** Returns a size matching the label's text. */
  public float getMinHeight() {
    return getHeight();
  }

  /** Returns a fixed preferred size matching the label's text. */
  public float getPrefWidth() {
    return getWidth();
  }

  /** Returns a fixed preferred size matching the label's text. */
  public float getPrefHeight() {
    return getHeight();
  }

  /** Returns a fixed maximum size matching the label's text. */
  public float getMaxWidth() {
    return getWidth();
  }

  /** Returns a fixed maximum size matching the label's text. */
  public float getMaxHeight() {
    return getHeight();
  }

  public float getWidth() {
    // Validating here means reading the width right after setText returns the new measurement.
    validate();
    return super.getWidth();
  }

  public float getHeight() {
    validate();
    return super.getHeight();
  }

  protected void positionChanged() {
    invalidate();
  }

  protected void sizeChanged() {
    invalidate();
  }

  private Label.LabelStyle style;
  private final com.badlogic.gdx.utils.StringBuilder sb;
  private boolean boundsChanged;
  private static final Color tmpColor = new Color();
  private boolean underline;
  private TextureRegion pixel;
}
