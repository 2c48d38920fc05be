/*
 * Integer ids for sound effects. Each id indexes the filenames entry at the same position, so the
 * two lists must stay in the same order.
 */
package com.ellaria.logic;

public class SoundNames {
  public static final int
      CLEAR_SQUARE  = 0,
      O             = 1,
      UNDO          = 2,
      ERROR         = 3,
      X             = 4,
      NOTES_TAB     = 5,
			SUCCESS				= 6;

  public static final String filenames[] = {
    "clear_square.wav",
    "o.wav",
    "undo.mp3",
    "error.mp3",
    "x.wav",
    "notes_tab.mp3",
		"success.mp3"
	};
}
