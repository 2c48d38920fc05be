/*
 * Drives the desktop app through DesktopAppTest's helpers: after a BACK press and openPuzzle(0,
 * 0), it crosses off a clue, opens the Guide from the puzzle and returns with BACK. Then it checks
 * that an answers dialog closed with BACK does not come back when the Guide opens.
 */
package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

/** The Guide from the puzzle, and BACK to the puzzle. */
public class PuzzleGuideTest extends DesktopAppTest {

  @Test
  public void guideFromPuzzleAndBackKeepsItsState() {
    clean();
    start(480, 800);
    key(Keys.BACK);
    openPuzzle(0, 0);
    // Crossing off the third clue before leaving gives the trip back from the Guide a state to
    // check.
    tap(find(App.getCurrentView(), ClueLabel.class).get(2));
    tapItem(App.i18nf("Guide"));
    assertTrue(App.getCurrentView() instanceof RichTextView);
    key(Keys.BACK);
    assertTrue(App.getCurrentView() instanceof PuzzleSolve);
    // The clue with the same index, looked up again after BACK, must still be crossed off.
    assertTrue(find(App.getCurrentView(), ClueLabel.class).get(2).isCrossedOff());

    // Answers closed with BACK stay closed when the Guide opens.
    tapItem(App.i18nf("ShowAnswers"));
    assertEquals(1, find(PuzzleSolutionDialog.class).size());
    key(Keys.BACK);
    assertNull(App.getActiveDialog());
    tapItem(App.i18nf("Guide"));
    assertTrue(App.getCurrentView() instanceof RichTextView);
    assertTrue(find(PuzzleSolutionDialog.class).isEmpty());
    stop();
  }
}
