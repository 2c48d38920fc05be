/*
 * A global palette that the UI reads: packed ARGB8888 ints plus a few libGDX Color objects.
 * applyColorScheme() picks one of four fill methods from the current AppColorScheme value, and any
 * unknown value falls back to the default. Each fill method assigns every scheme-dependent int,
 * and the Color mirrors are refreshed afterwards. applyColorScheme() has to run before those
 * fields are read, since until then the ints are 0 and the Colors hold zeros.
 */
package com.ellaria.logic;

import com.badlogic.gdx.graphics.Color;
import com.ellaria.richtext.RichTextArea;

public class AppColors {

  /**
   * Packed ARGB8888 with alpha in the top byte; WHITE = -1 is 0xFFFFFFFF. The fields after
   * ALMOST_BLACK stay 0 until a scheme is applied.
   */
  public static int
    WHITE = -1,
    BLACK = 0xFF000000,
    WHITE50 = 0x80FFFFFF,
    ALMOST_BLACK = 0xff231f20,
    GENERAL_BG, LABEL_BG, LABEL_TEXT, LABEL_TEXT_HIGHLIGHT, LABEL_HIGHLIGHT,
    CATEGORY_LABEL_TITLE_TEXT,
    MESSAGE_TEXT,
    MEDAL_BG,
    MEDAL_HARD_BG,
    UNPURCHASED_BG,
    CLUE_BG,
    GRID_BORDER,
    GRID_HIGHLIGHT,
    GRID_BACKGROUND,
    HINTS_BG,
    KHAKI,
    BUY_BTN,
    TAB_ACTIVE_BG, TAB_ACTIVE_FG, TAB_FG,
    CELL_HIGHLIGHT,
    CELL_HIGHLIGHT_BOLD,
    ACTION_BAR_BG,
    FACEBOOK_BORDER, FACEBOOK_BG, FACEBOOK_FG,
    STORY_BTN_BG,
    PACK_LABEL_FG, PACK_LABEL_BG,
    CATEGORY_LABEL_BG,
    SKIN_SWITCHER_BG, SKIN_SWITCHER_BUTTON,
    SKIN_ICON_CLASSIC, SKIN_ICON_NIGHTTIME, SKIN_ICON_EDUCATION, SKIN_ICON_LP,
    SOLUTION_DIALOG_BG;

  public static boolean LABEL_BOLD;

  /**
   * These final instances are changed in place with set or argb8888ToColor, so any code holding a
   * reference sees the new scheme without fetching it again.
   */
  public static final Color RICH_TEXT_BG = new Color();
  public static final RichTextArea.RichTextStyle RICH_TEXT_STYLE = new RichTextArea.RichTextStyle();

  static {
    // Created once here so the scheme methods can call set() on it instead of replacing it.
    RICH_TEXT_STYLE.fontColor = new Color();
  }

  /**
   * Color copies of the matching int fields, refilled at the end of applyColorScheme().
   */
  public static final Color
    PACK_LABEL_FG_COLOR = new Color(),
    PACK_LABEL_BG_COLOR = new Color(),
    ACTION_BAR_BG_COLOR = new Color(),
    BUY_BTN_COLOR = new Color(),
    FACEBOOK_BORDER_COLOR = new Color(),
    FACEBOOK_BG_COLOR = new Color(),
    FACEBOOK_FG_COLOR = new Color();

  private AppColors() {
    // won't be instantiated
  }

  public static void applyColorScheme() {
    // Any value other than the three named cases, including DEFAULT, takes the default branch.
    switch (AppColorScheme.getColorScheme()) {
    case AppColorScheme.EDUCATION:
      applyEducationScheme();
      break;
    case AppColorScheme.LP:
      applyLpScheme();
      break;
    case AppColorScheme.NIGHTMODE:
      applyNightModeScheme();
      break;
    default:
      applyDefaultModeScheme();
      break;
    }

    // Runs after the switch so the Color copies reflect the ints just assigned; argb8888ToColor
    // splits each int into channel floats from 0 to 1.
    Color.argb8888ToColor(PACK_LABEL_FG_COLOR, PACK_LABEL_FG);
    Color.argb8888ToColor(PACK_LABEL_BG_COLOR, PACK_LABEL_BG);
    Color.argb8888ToColor(ACTION_BAR_BG_COLOR, ACTION_BAR_BG);
    Color.argb8888ToColor(BUY_BTN_COLOR, BUY_BTN);
    Color.argb8888ToColor(FACEBOOK_BORDER_COLOR, FACEBOOK_BORDER);
    Color.argb8888ToColor(FACEBOOK_BG_COLOR, FACEBOOK_BG);
    Color.argb8888ToColor(FACEBOOK_FG_COLOR, FACEBOOK_FG);
  }

  private static void applyEducationScheme() {
    GENERAL_BG = 0xff4c4c4c;
    // Derived fields copy the value their source has at that moment, so GENERAL_BG must be set
    // before LABEL_BG, GRID_HIGHLIGHT and CLUE_BG.
    LABEL_BG = GENERAL_BG;
    LABEL_TEXT = WHITE;
    LABEL_TEXT_HIGHLIGHT = BLACK;
    LABEL_BOLD = false;
    CATEGORY_LABEL_TITLE_TEXT = 0xff333333;
    MESSAGE_TEXT = 0xff4a4a4a;
    GRID_BORDER = 0xffa5a5a5;
    GRID_HIGHLIGHT = GENERAL_BG;
    GRID_BACKGROUND = WHITE;
    LABEL_HIGHLIGHT = 0xff909090;
    ACTION_BAR_BG = 0xff8dc63f;
    CLUE_BG = GENERAL_BG;
    MEDAL_BG = 0xffbbdd8c;
    // An alpha byte of 0xb2 (178 of 255) makes this background partly transparent.
    MEDAL_HARD_BG = 0xb2fede58;
    UNPURCHASED_BG = WHITE;
    CELL_HIGHLIGHT_BOLD = 0x7fff9300;
    HINTS_BG = 0xff80d0c7;
    KHAKI = 0xfff2f5a9;
    BUY_BTN = 0xffff5300;
    CELL_HIGHLIGHT = 0x7fffff00;
    FACEBOOK_BG = 0xffdfe3ee;
    FACEBOOK_BORDER = 0xff4c70ba;
    FACEBOOK_FG = 0xff3b5998;

    TAB_ACTIVE_BG = WHITE;
    // Relies on ACTION_BAR_BG having been assigned earlier in this method.
    TAB_ACTIVE_FG = ACTION_BAR_BG;
    TAB_FG = WHITE;

    PACK_LABEL_BG = WHITE;
    PACK_LABEL_FG = GENERAL_BG;

    CATEGORY_LABEL_BG = WHITE;

    STORY_BTN_BG = ACTION_BAR_BG;
    RICH_TEXT_BG.set(Color.WHITE);
    RICH_TEXT_STYLE.fontColor.set(Color.BLACK);

    SKIN_SWITCHER_BG = 0xe6e6e7e8;
    SKIN_SWITCHER_BUTTON = 0xffd1d2d4;

    SKIN_ICON_CLASSIC = 0xff00a090;
    SKIN_ICON_EDUCATION = 0xff8dc63f;
    SKIN_ICON_LP = 0xff81bf49;
    SKIN_ICON_NIGHTTIME = ALMOST_BLACK;

    SOLUTION_DIALOG_BG = 0xe6f1f1f2;
  }

  private static void applyLpScheme() {
    // Assigned first because TAB_ACTIVE_FG and STORY_BTN_BG below copy it.
    ACTION_BAR_BG = 0xff81bf49;
    GENERAL_BG = 0xff4c4c4c;
    // This scheme uses white labels with black bold text, unlike the default scheme's grey labels
    // with white text.
    LABEL_BG = WHITE;
    LABEL_TEXT = BLACK;
    LABEL_TEXT_HIGHLIGHT = BLACK;
    LABEL_BOLD = true;
    LABEL_HIGHLIGHT = 0xffcfcfcf;
    CATEGORY_LABEL_TITLE_TEXT = 0xff333333;
    MESSAGE_TEXT = 0xff4a4a4a;
    GRID_BORDER = 0xffa5a5a5;
    GRID_HIGHLIGHT = 0xff7d7d7d;
    GRID_BACKGROUND = WHITE;
    CLUE_BG = GENERAL_BG;
    UNPURCHASED_BG = 0xffffad33;
    CELL_HIGHLIGHT_BOLD = 0x7fff9300;
    MEDAL_HARD_BG = 0xb2fed186;
    MEDAL_BG = 0xff4cbdb1;
    HINTS_BG = 0xff80d0c7;
    KHAKI = 0xfff2f5a9;
    BUY_BTN = 0xffff5300;
    CELL_HIGHLIGHT = 0x7fffff00;
    FACEBOOK_BG = 0xffdfe3ee;
    FACEBOOK_BORDER = 0xff4c70ba;
    FACEBOOK_FG = 0xff3b5998;

    TAB_ACTIVE_BG = WHITE;
    TAB_ACTIVE_FG = ACTION_BAR_BG;
    TAB_FG = WHITE;

    PACK_LABEL_BG = WHITE;
    PACK_LABEL_FG = GENERAL_BG;

    CATEGORY_LABEL_BG = WHITE;

    STORY_BTN_BG = ACTION_BAR_BG;
    RICH_TEXT_BG.set(Color.WHITE);
    RICH_TEXT_STYLE.fontColor.set(Color.BLACK);

    SKIN_SWITCHER_BG = 0xe6e6e7e8;
    SKIN_SWITCHER_BUTTON = 0xffd1d2d4;

    SKIN_ICON_CLASSIC = 0xff00a090;
    SKIN_ICON_EDUCATION = 0xff8dc63f;
    SKIN_ICON_LP = 0xff81bf49;
    SKIN_ICON_NIGHTTIME = ALMOST_BLACK;

    SOLUTION_DIALOG_BG = 0xe6f1f1f2;
  }

  private static void applyNightModeScheme() {
    // Assigned first because TAB_ACTIVE_FG would otherwise copy it, though here the tab uses
    // WHITE.
    ACTION_BAR_BG = 0xff109f52;
    GENERAL_BG = 0xff4c4c4c;
    LABEL_BG = ALMOST_BLACK;
    LABEL_TEXT = WHITE;
    LABEL_TEXT_HIGHLIGHT = BLACK;
    LABEL_BOLD = false;
    LABEL_HIGHLIGHT = WHITE;
    CATEGORY_LABEL_TITLE_TEXT = WHITE;
    MESSAGE_TEXT = 0xff4a4a4a;
    GRID_BORDER = WHITE;
    GRID_HIGHLIGHT = WHITE;
    GRID_BACKGROUND = ALMOST_BLACK;
    CLUE_BG = ALMOST_BLACK;

    MEDAL_HARD_BG = 0xb2fed186;
    UNPURCHASED_BG = 0xffffad33;
    CELL_HIGHLIGHT_BOLD = 0x7fff9300;
    MEDAL_BG = 0xff4cbdb1;
    HINTS_BG = 0xff80d0c7;
    KHAKI = 0xfff2f5a9;
    BUY_BTN = 0xffff5300;
    CELL_HIGHLIGHT = 0x7fffff00;
    FACEBOOK_BG = 0xffdfe3ee;
    FACEBOOK_BORDER = 0xff4c70ba;
    FACEBOOK_FG = 0xff3b5998;

    TAB_ACTIVE_BG = ALMOST_BLACK;
    TAB_ACTIVE_FG = WHITE;
    TAB_FG = BLACK;

    PACK_LABEL_BG = ALMOST_BLACK;
    PACK_LABEL_FG = WHITE;

    CATEGORY_LABEL_BG = ALMOST_BLACK;

    STORY_BTN_BG = GENERAL_BG;
    // The background comes from the ALMOST_BLACK int, converted into the shared Color in place.
    Color.argb8888ToColor(RICH_TEXT_BG, ALMOST_BLACK);
    RICH_TEXT_STYLE.fontColor.set(Color.WHITE);

    SKIN_SWITCHER_BG = 0xe6e6e7e8;
    // The switcher button follows the dark general background in this scheme.
    SKIN_SWITCHER_BUTTON = GENERAL_BG;

    SKIN_ICON_CLASSIC = 0xff00a090;
    SKIN_ICON_EDUCATION = 0xff8dc63f;
    SKIN_ICON_LP = 0xff81bf49;
    SKIN_ICON_NIGHTTIME = ALMOST_BLACK;

    SOLUTION_DIALOG_BG = 0xe6f1f1f2;
  }

  private static void applyDefaultModeScheme() {
    GENERAL_BG = 0xff4c4c4c;
    LABEL_BG = GENERAL_BG;
    LABEL_TEXT = WHITE;
    LABEL_TEXT_HIGHLIGHT = BLACK;
    LABEL_BOLD = false;
    CATEGORY_LABEL_TITLE_TEXT = 0xff333333;
    MESSAGE_TEXT = 0xff4a4a4a;
    GRID_BORDER = 0xffa5a5a5;
    GRID_HIGHLIGHT = GENERAL_BG;
    GRID_BACKGROUND = WHITE;
    LABEL_HIGHLIGHT = 0xff909090;

    final String flavor = "vf";
    if (flavor.equals("vf")) {
      ACTION_BAR_BG = 0xff00ab5d;
    } else {
      ACTION_BAR_BG = 0xff00a090;
    }

    MEDAL_HARD_BG = 0xb2fed186;
    UNPURCHASED_BG = 0xffffad33;
    CELL_HIGHLIGHT_BOLD = 0x7fff9300;
    CLUE_BG = GENERAL_BG;
    MEDAL_BG = 0xff4cbdb1;
    HINTS_BG = 0xff80d0c7;
    KHAKI = 0xfff2f5a9;
    BUY_BTN = 0xffff5300;
    CELL_HIGHLIGHT = 0x7fffff00;
    FACEBOOK_BG = 0xffdfe3ee;
    FACEBOOK_BORDER = 0xff4c70ba;
    FACEBOOK_FG = 0xff3b5998;

    TAB_ACTIVE_BG = WHITE;
    // Copies the ACTION_BAR_BG value picked just above.
    TAB_ACTIVE_FG = ACTION_BAR_BG;
    TAB_FG = WHITE;

    PACK_LABEL_BG = WHITE;
    PACK_LABEL_FG = GENERAL_BG;

    CATEGORY_LABEL_BG = WHITE;

    STORY_BTN_BG = ACTION_BAR_BG;
    RICH_TEXT_BG.set(Color.WHITE);
    RICH_TEXT_STYLE.fontColor.set(Color.BLACK);

    SKIN_SWITCHER_BG = 0xe6e6e7e8;
    SKIN_SWITCHER_BUTTON = 0xffd1d2d4;

    SKIN_ICON_CLASSIC = 0xff00a090;
    SKIN_ICON_EDUCATION = 0xff8dc63f;
    SKIN_ICON_LP = 0xff81bf49;
    SKIN_ICON_NIGHTTIME = ALMOST_BLACK;

    SOLUTION_DIALOG_BG = 0xe6f1f1f2;
  }

  /**
   * Blends one channel over white: alpha × c + (1 − alpha). For example, c = 0.2 and alpha = 0.5
   * give 0.6.
   */
  private static float colorPartAlphaOnWhite(float c, float alpha) {
    return alpha * c + (1 - alpha) * 1.0f;
  }

  /**
   * Changes the given Color's r, g and b in place and returns that same object, leaving its alpha
   * field alone. Alpha 1 keeps the colour and alpha 0 turns it white.
   */
  public static Color colorAlphaOnWhite(Color c, float alpha) {
    c.r = colorPartAlphaOnWhite(c.r, alpha);
    c.g = colorPartAlphaOnWhite(c.g, alpha);
    c.b = colorPartAlphaOnWhite(c.b, alpha);
    return c;
  }

}
