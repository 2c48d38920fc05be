/*
 * Checks window resizes. A change between portrait and landscape builds a new PuzzleSolve; only
 * the landscape one holds a LandscapeSwitcher, and a crossed clue carries over both ways. A resize
 * that keeps the orientation keeps the view and only refits its height.
 */
package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

/** Resizing and rotating the window rebuild the view and keep the puzzle's state. */
public class RotationTest extends DesktopAppTest {

  private static void resize(final int width, final int height) {
    run(new Runnable() {
      @Override
      public void run() {
        // The display change goes through run() and is followed by settle(), so the assertions
        // read the view after the resize has been handled.
        Gdx.graphics.setDisplayMode(width, height, false);
      }
    });
    settle();
  }

  @Test
  public void rotationRebuildsThePuzzleAndKeepsItsState() {
    clean();
    start(480, 800);
    key(Keys.BACK);
    openPuzzle(0, 0);
    PuzzleSolve portrait = (PuzzleSolve) App.getCurrentView();
    tap(find(portrait, ClueLabel.class).get(1));

    resize(800, 480);
    PuzzleSolve landscape = (PuzzleSolve) App.getCurrentView();
    // A new instance shows that the orientation change rebuilt the view.
    assertNotSame(portrait, landscape);
    assertEquals(1, find(landscape, LandscapeSwitcher.class).size());
    // The view's height is the window height less the action bar: 480 less the bar height in
    // landscape.
    assertEquals(480 - App.getActionBarHeight(), landscape.getHeight(), 0);
    assertTrue(find(landscape, ClueLabel.class).get(1).isCrossedOff());

    resize(480, 800);
    PuzzleSolve again = (PuzzleSolve) App.getCurrentView();
    assertNotSame(landscape, again);
    assertTrue(find(again, LandscapeSwitcher.class).isEmpty());
    assertTrue(find(again, ClueLabel.class).get(1).isCrossedOff());

    // A resize that keeps the orientation only fits the view to the new height.
    resize(480, 700);
    // The == check shows this resize rebuilt nothing.
    assertTrue(App.getCurrentView() == again);
    assertEquals(700 - App.getActionBarHeight(), again.getHeight(), 0);
    stop();
  }
}
