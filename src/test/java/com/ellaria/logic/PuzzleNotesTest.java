/*
 * Tests of the notes view opened from a puzzle. The first test types by tapping the centres of key
 * rectangles read from the soft keyboard's keys field, and moves the cursor with a tap. It then
 * crosses a clue inside the notes and checks that BACK returns to the same PuzzleSolve, carrying
 * both the text and the clue. The second test checks that an answers dialog closed with its own
 * close icon stays closed when notes open.
 */
package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.ellaria.core.EditText;
import com.ellaria.core.Rect;
import com.ellaria.core.SoftKeyboard;

import org.junit.Test;

/** Notes from the puzzle: the soft keyboard, the cursor, clue states carried back. */
public class PuzzleNotesTest extends DesktopAppTest {

  /** Taps soft keys, counted as SoftKeyboard lays them out. */
  private static void press(SoftKeyboard keyboard, int... keys) {
    for (int key : keys) {
      // An index outside the keys array throws, so a wrong key number fails the test instead of
      // tapping elsewhere.
      Rect r = DesktopAppTest.<Rect[]>field(keyboard, "keys")[key];
      tap(keyboard, r.x + r.width / 2, r.y + r.height / 2);
    }
  }

  @Test
  public void notesTypeMoveCursorAndCarryCluesBack() {
    clean();
    start(480, 800);
    key(Keys.BACK);
    openPuzzle(0, 0);
    PuzzleSolve solve = (PuzzleSolve) App.getCurrentView();
    tapItem(App.i18nf("Notes"));
    PuzzleNotes notes = (PuzzleNotes) App.getCurrentView();
    SoftKeyboard keyboard = find(notes, SoftKeyboard.class).get(0);
    // shift h, i, space, o, backspace, return, 2
    press(keyboard, 40, 25, 17, 42, 18, 38, 39, 1);
    // Shift capitalises only the next letter, and backspace removes the o, leaving "Hi " followed
    // by a newline and 2.
    assertEquals("Hi \n2", notes.getText());
    // A tap left of the first line puts the cursor before its first letter.
    EditText editor = find(notes, EditText.class).get(0);
    tap(find(editor, com.ellaria.core.CustomWidget.class).get(0), 1, 5);
    press(keyboard, 20);
    // The a lands at the cursor in front of "Hi", not at the end of the text.
    assertEquals("aHi \n2", notes.getText());
    // This clue is crossed in the notes view, not on the puzzle, so the check after BACK shows it
    // carries back.
    tap(find(notes, ClueLabel.class).get(1));

    key(Keys.BACK);
    // This is an identity check: BACK must return to the PuzzleSolve held before the notes opened,
    // not a rebuilt one.
    assertTrue(App.getCurrentView() == solve);
    assertEquals("aHi \n2", solve.getNotesText());
    assertTrue(find(solve, ClueLabel.class).get(1).isCrossedOff());
    // Clue 0 was never tapped, so only the clue crossed in the notes may change.
    assertFalse(find(solve, ClueLabel.class).get(0).isCrossedOff());
    stop();
  }

  @Test
  public void answersClosedWithTheirIconStayClosedInNotes() {
    clean();
    start(480, 800);
    key(Keys.BACK);
    openPuzzle(0, 0);
    tapItem(App.i18nf("ShowAnswers"));
    PuzzleSolutionDialog answers = find(PuzzleSolutionDialog.class).get(0);
    // The dialog is closed by tapping its close actor, read from the dialog, rather than with
    // BACK.
    tap(DesktopAppTest.<com.badlogic.gdx.scenes.scene2d.Actor>field(answers, "close"));
    assertNull(App.getActiveDialog());
    tapItem(App.i18nf("Notes"));
    assertTrue(App.getCurrentView() instanceof PuzzleNotes);
    assertTrue(find(PuzzleSolutionDialog.class).isEmpty());
    stop();
  }
}
