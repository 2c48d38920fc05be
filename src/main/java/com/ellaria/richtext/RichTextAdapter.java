package com.ellaria.richtext;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

// Gives the rich text code access to fonts, images and commands
// provided outside of its package
public interface RichTextAdapter {
  /**
   * Returns the font closest to the base size scaled by fontSizeAdjust. It need not match that
   * size exactly.
   */
  public BitmapFont getFont(int baseFontSize, int fontWeight, int fontSizeAdjust);

  // In this case given an ID which 'externally' refers to
  // the correct drawable image 
  public Drawable getDrawable(String id);

  /**
   * Runs a command embedded in the rich text.
   */
  public void run(String command);

  /**
   * Tell whether a font smaller or bigger than the adjusted size exists.
   */
  public boolean hasSmallerFonts(int baseSize, int fontWeight, int fontSizeAdjust);
  public boolean hasBiggerFonts(int baseSize, int fontWeight, int fontSizeAdjust);

  // Makes sure a font exists for the given base size without zoom adjustment
  public void ensureFontSize(int fontWeight, int baseFontSize);
}
