/*
 * Opens pack 1's weekly menu and reads its currentDayOfWeek and puzzlesTable fields. Tapping a row
 * other than today's must show one CannotPlayToday toast and stay on CategoryMenu. Tapping today's
 * row must open that day's puzzle.
 */
package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.ellaria.core.Toast;

import org.junit.Test;

/** The daily-volume pack: today's row opens its puzzle, another day's row shows a toast. */
public class WeeklyPuzzlesTest extends DesktopAppTest {

  @Test
  public void todayOpensOtherDaysToast() {
    clean();
    start(480, 800);
    key(Keys.BACK);
    playPack(1);
    WeeklyPuzzlesMenu week = find(WeeklyPuzzlesMenu.class).get(0);
    int today = field(week, "currentDayOfWeek");
    Table rows = field(week, "puzzlesTable");
    // Row 1 is picked when today is row 0, otherwise row 0, so the tapped row is never today's.
    Actor other = rows.getChildren().get(today == 0 ? 1 : 0);
    tap(other);
    assertEquals(1, find(Toast.class).size());
    assertEquals(App.i18nf("CannotPlayToday"), field(find(Toast.class).get(0), "text"));
    assertTrue(App.getCurrentView() instanceof CategoryMenu);

    tap(rows.getChildren().get(today));
    PuzzleSolve solve = (PuzzleSolve) App.getCurrentView();
    // Row index today opens puzzle today + 1 in the list; for example, with today at 2, the third
    // row opens puzzle 3.
    assertEquals(App.getPuzzleList().getPuzzle(today + 1).getPuzzleID(), solve.getPuzzleID());
    stop();
  }
}
