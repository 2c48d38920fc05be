/*
 * Supplies fonts, images and command handling to the rich text code. A requested font size is
 * scaled by screen density and zoom step, then clamped to 6..250. It is then snapped to a size
 * FontPool has initialized for that weight: weight 0 picks the bold set, any other weight the
 * light set. Every size handed out is remembered per weight so recreateFonts can request them
 * again. Images are found by name through Image, and their minimum size is scaled with
 * CustomWidget.scalePixels.
 */
package com.ellaria.richtext;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.IntArray;
import com.ellaria.core.CustomWidget;
import com.ellaria.core.FontPool;
import com.ellaria.core.Util;
import com.ellaria.logic.App;
import com.ellaria.logic.Image;
import com.ellaria.social.FacebookFriendsInviteCallback;

public class EllariaRichTextAdapter
    implements RichTextAdapter {
  public BitmapFont getFont(int baseFontSize, int fontWeight, int fontSizeAdjust) {
    int adjustedSize =
        getNearestExistingFontSize(
            adjustedFontSize(baseFontSize, fontSizeAdjust), fontWeight);
              
    BitmapFont result = FontPool.getFont(fontWeight, adjustedSize);
    IntArray sizesUsed =
        (fontWeight == 0) ? boldSizesUsed : lightSizesUsed;

    // Each size is recorded once per weight, so recreateFonts requests it only once.
    if (!sizesUsed.contains(adjustedSize)) {
      sizesUsed.add(adjustedSize);
    }

    return result;
  }

  private int getNearestExistingFontSize(int adjustedSize, int fontWeight) {
    int[] allFontSizes = (fontWeight == 0) ?
        FontPool.initializedBoldFonts() :
        FontPool.initializedLightFonts();

    int result = adjustedSize;
    if (allFontSizes.length == 0) {
      // No fonts initialized; keep the requested size
    } else if (allFontSizes.length == 1) {
      result = allFontSizes[0];
    } else {
      // First size at least as big as requested, otherwise the biggest one
      result = allFontSizes[allFontSizes.length - 1];
      // Given sizes {12, 18, 24}, a request for 20 yields 24, and a request for 30 falls back to
      // the last entry, 24.
      for (int i = 0; i < allFontSizes.length; ++i) {
        if (allFontSizes[i] >= adjustedSize) {
          result = allFontSizes[i];
          break;
        }
      }
    }

    return result;
  }
        
  // Adjust by both the font size density and the zoom level
  private int adjustedFontSize(int baseSize, int fontSizeAdjust) {
    // Example with density 1.5, base 16 and adjust 2: the base becomes 24 and the adjustment 6,
    // giving 30. The base is truncated to an int before the adjustment is added.
    float fSize = baseSize * Util.getDensity();
    float fAdjust = fontSizeAdjust * 2 * Util.getDensity();
    int iSize = (int)fSize;
    int result = (int)(iSize + fAdjust);

    return MathUtils.clamp(result, MIN_FONT_SIZE, MAX_FONT_SIZE);
  }

  public Drawable getDrawable(String id) {
    TextureRegion reg = new TextureRegion(Image.valueOf(id).getImage());
    return new TextureRegionDrawable(reg) {
      @Override
      public float getMinWidth() {
        return CustomWidget.scalePixels(super.getMinWidth());
      }

      @Override
      public float getMinHeight() {
        return CustomWidget.scalePixels(super.getMinHeight());
      }
    };
  }

  public void run(String command) {
    // Handles commands embedded in rich text; currently only "LINKFBINVITE"
    if (command.indexOf("LINKFBINVITE") == 0) {        
      App.facebookInviteFriends(new FacebookFriendsInviteCallback() {
        @Override
        public void callback(boolean succeeded) { }
      });
      Gdx.app.log("run", "LINKFBINVITE");
    }
  }

  public boolean hasSmallerFonts(int baseSize, int fontWeight, int fontSizeAdjust) {
    int adjustedSize = adjustedFontSize(baseSize, fontSizeAdjust);
    int[] allFontSizes = (fontWeight == 0) ?
        FontPool.initializedBoldFonts() :
        FontPool.initializedLightFonts();

      // True when the smallest initialized size is below the zoomed size.
      return allFontSizes[0] < adjustedSize;
  }

  public boolean hasBiggerFonts(int baseSize, int fontWeight, int fontSizeAdjust) {
    int adjustedSize = adjustedFontSize(baseSize, fontSizeAdjust);
    int[] allFontSizes = (fontWeight == 0) ?
        FontPool.initializedBoldFonts() :
        FontPool.initializedLightFonts();

    return allFontSizes[allFontSizes.length - 1] > adjustedSize;
  }

  public void recreateFonts() {
    recreateFonts(boldSizesUsed, 0);
    recreateFonts(lightSizesUsed, 1);
  }

  private void recreateFonts(IntArray sizesUsed, int fontWeight) {
    for (int i = 0; i < sizesUsed.size; ++i) {
      // The returned fonts are discarded; each call only has FontPool provide the font for a
      // remembered size again.
      FontPool.getFont(fontWeight, sizesUsed.get(i));
    }
  }

  @Override
  public void ensureFontSize(int fontWeight, int baseFontSize) {
    // Uses a zoom step of 0 and does not snap to an existing size, so this exact scaled size is
    // requested from FontPool.
    FontPool.getFont(fontWeight, adjustedFontSize(baseFontSize, 0));
  }

  public final static int MIN_FONT_SIZE = 6;
  public final static int MAX_FONT_SIZE = 250;
  private final IntArray boldSizesUsed = new IntArray();
  private final IntArray lightSizesUsed = new IntArray();
}
