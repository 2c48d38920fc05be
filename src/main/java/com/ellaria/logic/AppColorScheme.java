/*
 * Holds the current colour scheme in a static field, loaded lazily from the "colorScheme"
 * preference (default DEFAULT) and written back to it on every set.
 */
package com.ellaria.logic;

import com.ellaria.core.Prefs;

public class AppColorScheme {

  private static final int NONE = -1;
  public static final int DEFAULT = 0;
  public static final int EDUCATION = 1;
  public static final int LP = 2;
  public static final int NIGHTMODE = 3;

  /**
   * NONE (-1) marks the value as not yet loaded, so getColorScheme() reads the preference on first
   * use.
   */
  private static int colorScheme = NONE;

  public static void init() {
    colorScheme = Prefs.readInt("colorScheme", DEFAULT);
  }

  public static int getColorScheme() {
    if (colorScheme == NONE) {
      init();
    }
    return colorScheme;
  }

  public static void setColorScheme(int colorScheme) {
    AppColorScheme.colorScheme = colorScheme;
    Prefs.writeInt("colorScheme", colorScheme);
  }

  public static boolean isNightMode() {
    return getColorScheme() == NIGHTMODE;
  }

}
