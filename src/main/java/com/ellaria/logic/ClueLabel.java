/*
 * Draws one numbered clue as a widget: the number on the left, the text wrapped into the remaining
 * width, and, when crossed off, a bar over each line. Lines are re-wrapped and the preferred
 * height recomputed whenever the text size changes, so draw only walks the cached lines.
 */
package com.ellaria.logic;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.ellaria.core.CustomWidget;
import com.ellaria.core.FontPool;
import com.ellaria.core.Util;

import java.util.ArrayList;

public class ClueLabel extends CustomWidget {
  private final String text;
  private final float width;
  private final int num;
  private ArrayList<String> brokenText;
  private boolean crossedOff;
  /**
   * Width of the number column, where each wrapped line starts.
   */
  private float numWidth;

  public ClueLabel(int num, String text, float width, int textSize) {
    super();
    this.num = num;
    this.text = text;
    this.width = width;
    crossedOff = false;
    // The style is set before measuring because the widths depend on the active font.
    setTextStyle(1);
    changeTextSize(textSize);
  }

  /**
   * The order matters: the new size must be set before measure wraps the text again, and the text
   * is refreshed afterwards.
   */
  public void changeTextSize(int newSize) {
    setTextSize(newSize);
    measure();
    refreshText();
  }

  public int getCurrentTextSize() {
    return getTextSizeUnscaled();
  }

  private void measure() {
    // Padding is two spaces on small screens and four otherwise; the number column is measured
    // with a single digit between two pads.
    String s = Util.isSmallScreen() ? "  " : "    ";
    numWidth = getTextWidth(s + "9." + s);
    float space = width - numWidth - getTextWidth(s);
    brokenText = FontPool.breakAtSpaces(text, space, 1, getTextSizeUnscaled());
    // Height is the line count times the line height plus half a line, rounded down; e.g. 3 lines
    // at 20 give 70.
    float height = brokenText.size() * getTextLineHeight();
    height += getTextLineHeight() / 2;
    setPreferredSize(width, (float) Math.floor(height));
  }

  boolean isCrossedOff() {
    return crossedOff;
  }

  void setCrossedOff(boolean newState) {
    crossedOff = newState;
  }

  @Override
  public void draw(Batch canvas, float parentAlpha) {
    beforeDraw(canvas);

    setTextStyle(1);
    setPenColor(AppColors.CLUE_BG);
    drawRect(0, 0, getWidth(), getHeight());
    setPenColor(AppColors.WHITE);
    String s = Util.isSmallScreen() ? "  " : "     ";
    // The number is drawn on the first text line.
    drawText(s + Integer.toString(num) + '.', 0, getTextLineHeight());

    float y = 0;
    for (int i = 0; i < brokenText.size(); ++i) {
      y += getTextLineHeight();
      drawText(brokenText.get(i), numWidth, y);
    }

    if (crossedOff) {
      // Bars are an eighth of the cap height and centred on the middle of the capitals, one per
      // line, each as wide as its line's measured text.
      float rectHeight = getTextCapHeight() / 8.0f;
      y = getTextLineHeight() - (getTextCapHeight() / 2) - (rectHeight / 2);
      for (int i = 0; i < brokenText.size(); ++i) {
        drawRect(numWidth, y, getActiveFont().getBounds(brokenText.get(i)).width, rectHeight);
        y += getTextLineHeight();
      }
    }

    afterDraw();
  }
}
