/*
 * Draws a texture region twice to fake a bordered box. The first pass covers the full bounds in
 * the border color. The second pass covers bounds inset by borderThickness on each side enabled in
 * the borders bitmask, in the body color, so the uncovered margin shows as the border. The batch
 * color is saved before drawing and restored after it.
 */
package com.ellaria.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class BorderedDrawable extends TextureRegionDrawable {
  /**
   * Bit flags meant to be combined with |; ALL is 0x0F.
   */
  public static class Borders {
    public static final int NONE = 0x00;
    public static final int LEFT = 0x01;
    public static final int TOP = 0x02;
    public static final int RIGHT = 0x04;
    public static final int BOTTOM = 0x08;
    public static final int ALL = LEFT | TOP | RIGHT | BOTTOM;
  }

  private int borders = Borders.ALL;

  private final Color tmpColor = new Color();
  private final Color borderColor, bodyColor;
  private float borderThickness;

  public BorderedDrawable(final Texture texture, final Color borderColor, final Color bodyColor, final float borderThickness) {
    super(new TextureRegion(texture));
    // The colors are copied, so later changes to the caller's Color objects do not affect drawing.
    this.borderColor = new Color(borderColor);
    this.bodyColor = new Color(bodyColor);
    this.borderThickness = borderThickness;
  }

  public void setBorders(final int borders) {
    this.borders = borders;
  }

  @Override
  public void draw(final Batch batch, final float x, final float y, final float width, final float height) {
    // Reuses one Color field to save the batch tint without allocating, so the tint can be
    // restored at the end.
    this.tmpColor.set(batch.getColor());

    batch.setColor(this.borderColor);
    super.draw(batch,
            x,
            y,
            width,
            height);

    batch.setColor(this.bodyColor);
    // With x=0, y=0, width 100, height 40, thickness 2 and borders LEFT|TOP, the inner rectangle
    // is x=2, y=0, width 98, height 38.
    super.draw(batch,
            this.convertX(x),
            this.convertY(y),
            this.convertWidth(width),
            this.convertHeight(height));

    batch.setColor(this.tmpColor);
  }

  @Override
  public void draw(final Batch batch, final float x, final float y, final float originX, final float originY,
                   final float width, final float height, final float scaleX, final float scaleY, final float rotation) {
    this.tmpColor.set(batch.getColor());

    batch.setColor(this.borderColor);
    super.draw(batch,
            x,
            y,
            originX,
            originY,
            width,
            height,
            scaleX,
            scaleY,
            rotation);

    batch.setColor(this.bodyColor);
    // Applies the same inset as the plain draw; origin, scale and rotation are passed through
    // unchanged.
    super.draw(batch,
            this.convertX(x),
            this.convertY(y),
            originX,
            originY,
            this.convertWidth(width),
            this.convertHeight(height),
            scaleX,
            scaleY,
            rotation);

    batch.setColor(this.tmpColor);
  }

  private float convertX(float x) {
    if ((this.borders & Borders.LEFT) != 0) {
      x += borderThickness;
    }
    return x;
  }

  private float convertY(float y) {
    // y grows upward in scene2d, so a bottom border moves the inner rectangle's start up.
    if ((this.borders & Borders.BOTTOM) != 0) {
      y += borderThickness;
    }
    return y;
  }

  /**
   * Each enabled side on this axis subtracts one thickness, so LEFT plus RIGHT shrinks the width
   * by twice borderThickness.
   */
  private float convertWidth(float w) {
    if ((this.borders & Borders.RIGHT) != 0) {
      w -= borderThickness;
    }
    if ((this.borders & Borders.LEFT) != 0) {
      w -= borderThickness;
    }
    return w;
  }

  private float convertHeight(float h) {
    if ((this.borders & Borders.TOP) != 0) {
      h -= borderThickness;
    }
    if ((this.borders & Borders.BOTTOM) != 0) {
      h -= borderThickness;
    }
    return h;
  }
}
