package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.ellaria.core.ActionBar;
import com.ellaria.core.AppCore;
import com.ellaria.core.DialogConfirm;
import com.ellaria.core.DialogInfo;
import com.ellaria.core.DialogMenuButton;
import com.ellaria.core.Rect;
import com.ellaria.ui.PuzzleIcon;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Playing a puzzle of the starter pack on the desktop: grid, action bar items, dialogs, clues. */
public class PuzzleSolveTest extends DesktopAppTest {
  // App's action bar tags
  private static final int UNDO = 1, HINT = 8, ERASE = 9, RESTART = 10, SOLVE = 11, HIDE = 12, ANSWERS = 14;

  @Test
  public void openStoryShowsGridCluesStoryAndTimer() throws Exception {
    open();
    PuzzleSolve solve = solve();
    assertEquals(solve, App.getCurrentView());
    Puzzle puzzle = solve.getPuzzle();
    assertEquals("start-1-01", puzzle.getPuzzleID());
    assertEquals(48, grid().getCells().length);
    List<ClueLabel> clues = find(ClueLabel.class);
    assertEquals(5, clues.size());
    for (int i = 0; i < clues.size(); i++)
      assertEquals(puzzle.clue(i), field(clues.get(i), "text"));
    // The story button sits in the grid's top left corner.
    tap(grid(), 5, 5);
    assertTrue(App.getActiveDialog() instanceof PuzzleText);
    assertEquals(puzzle.story(), lines(field(App.getActiveDialog(), "scrollable"), "brokenText"));
    key(Keys.BACK);
    assertNull(App.getActiveDialog());
    long time = elapsed();
    Thread.sleep(300);
    assertTrue(elapsed() >= time + 300);
    stop();
  }

  @Test
  public void tapsCycleCellsAndRefuseASecondO() {
    open();
    PuzzleGrid grid = grid();
    tapCell("A1B1");
    assertTrue(cell("A1B1").isX());
    // The tapped cell's row and column labels light up.
    assertEquals(0, (int) DesktopAppTest.<Integer>field(grid, "hLabelHighlighted"));
    assertEquals(0, (int) DesktopAppTest.<Integer>field(grid, "vLabelHighlighted"));
    tapCell("A1B1");
    assertTrue(cell("A1B1").isO());
    // The rest of its row and column in its block are X'd, other blocks are left alone.
    for (String id : new String[] {"A1B2", "A1B4", "A2B1", "A4B1"})
      assertTrue(id, cell(id).isX());
    assertTrue(cell("A1C1").isClear());
    assertTrue(cell("A2B2").isClear());
    tapCell("A1B1");
    assertTrue(cell("A1B1").isClear());
    assertTrue(cell("A1B2").isClear());
    assertTrue(cell("A2B1").isClear());

    tapToO("A1B1");
    tapCell("A2B1");
    assertTrue(cell("A2B1").isX());
    assertEquals(AppCore.i18nf("TwoBoxesColumnParadox"), message());
    tapCell("A1B3");
    assertTrue(cell("A1B3").isX());
    assertEquals(AppCore.i18nf("TwoBoxesColumnParadox"), message());

    // A row label selects its row; a second tap lets it go.
    Rect label = DesktopAppTest.<Rect[]>field(grid, "vLabelRects")[1];
    tap(grid, label.x + label.width / 2, label.y + label.height / 2);
    assertEquals(1, (int) DesktopAppTest.<Integer>field(grid, "vLabelHighlighted"));
    assertTrue(cell("A2B1").highlighted && cell("A2C4").highlighted && !cell("A1B1").highlighted);
    tap(grid, label.x + label.width / 2, label.y + label.height / 2);
    assertFalse(cell("A2B1").highlighted);
    stop();
  }

  @Test
  public void undoEraseHintAnswersRestartAndSolve() {
    open();
    Puzzle puzzle = solve().getPuzzle();
    assertFalse(onBar(UNDO));
    // An empty grid gives no hint; the pack has answers, so they are offered.
    menu(HINT);
    assertEquals(AppCore.i18nf("ShowAnswersPrompt"), lines(App.getActiveDialog(), "wrappedMessage"));
    tapConfirm(true);
    assertTrue(App.getActiveDialog() instanceof PuzzleSolutionDialog);
    assertEquals(puzzle.answerText(), lines(field(App.getActiveDialog(), "scrollable"), "brokenText"));
    key(Keys.BACK);
    menu(ANSWERS);
    assertTrue(App.getActiveDialog() instanceof PuzzleSolutionDialog);
    key(Keys.BACK);
    assertEquals(2, (int) DesktopAppTest.<Integer>field(solve(), "hintCount"));

    // Three X's leave one open cell in the row: the hint marks it.
    tapCell("A1B1");
    tapCell("A1B2");
    tapCell("A1B4");
    menu(HINT);
    assertEquals(AppCore.i18nf("FillCellHint"), message());
    assertTrue(DesktopAppTest.<List<Rect>>field(grid(), "highlights").contains(cell("A1B3").loc));
    menu(UNDO);
    assertTrue(cell("A1B4").isClear());
    assertTrue(cell("A1B2").isX());

    // A wrong mark: no hint until Erase errors has removed it.
    tapCell("A1B3");
    menu(HINT);
    assertTrue(App.getActiveDialog() instanceof DialogInfo);
    key(Keys.BACK);
    menu(ERASE);
    assertTrue(cell("A1B3").isClear());
    assertTrue(cell("A1B1").isX());
    menu(ERASE);
    assertTrue(App.getActiveDialog() instanceof DialogInfo);
    key(Keys.BACK);

    menu(RESTART);
    assertTrue(App.getActiveDialog() instanceof DialogConfirm);
    tapConfirm(true);
    assertTrue(cell("A1B1").isClear());
    assertEquals(0, (int) DesktopAppTest.<Integer>field(solve(), "hintCount"));
    // Nothing is left to undo, so Undo leaves the bar.
    assertFalse(onBar(UNDO));

    tapCell("A2B1");
    menu(SOLVE);
    tapConfirm(true);
    for (PuzzleCell cell : grid().getCells())
      assertEquals(cell.identifier, puzzle.cellInTrueList(cell.identifier), cell.isO());
    assertTrue(solve().isAutoSolved());
    assertFalse(onBar(HINT));
    stop();
  }

  @Test
  public void blockAndPairHintsNameAndSpanTheirLines() {
    open();
    // Ben has neither dog nor parrot, the 6-year-old neither ferret nor goldfish: Ben is not 6.
    tapCell("A1B1");
    tapCell("A1B4");
    tapCell("C1B2");
    tapCell("C1B3");
    menu(HINT);
    assertEquals(AppCore.i18nf("RowsHint"), message());
    assertHighlights("A1B1", "A1B4", "C1B1", "C1B4");
    restart();
    // The dog's owner is neither Ben nor Gina, and Cora and Femi are not 6: the dog's owner is not 6.
    tapCell("A1B1");
    tapCell("A4B1");
    tapCell("A2C1");
    tapCell("A3C1");
    menu(HINT);
    assertEquals(AppCore.i18nf("ColumnsHint"), message());
    assertHighlights("A1B1", "A4B1", "A1C1", "A4C1");
    restart();
    // Ben and Cora both have ferret or goldfish, so Femi has neither.
    tapCell("A1B1");
    tapCell("A1B4");
    tapCell("A2B1");
    tapCell("A2B4");
    menu(HINT);
    assertEquals(AppCore.i18nf("OrangeRowsHint"), message());
    assertHighlights("A2B1", "A2B4", "A1B1", "A1B4");
    stop();
  }

  /** Each orange highlight covers the whole line from one cell to another. */
  private static void assertHighlights(String... ends) {
    List<Rect> highlights = field(grid(), "altHighlights");
    assertEquals(ends.length / 2, highlights.size());
    for (int i = 0; i < ends.length; i++)
      assertTrue(ends[i], highlights.get(i / 2).contains(cell(ends[i]).loc));
  }

  private static void restart() {
    menu(RESTART);
    tapConfirm(true);
  }

  @Test
  public void undoLeavesTheZoomWhileItsCellIsInView() {
    open();
    PuzzleGrid grid = grid();
    pinch(grid, 10);
    float zoom = DesktopAppTest.<Float>field(grid, "zoom");
    assertEquals(2, zoom, 0.01);
    // Zoomed in on the centre, the grid still shows Cora's ferret.
    tapCell("A2B2");
    assertTrue(cell("A2B2").isX());
    menu(UNDO);
    assertTrue(cell("A2B2").isClear());
    assertEquals(zoom, DesktopAppTest.<Float>field(grid, "zoom"), 0);
    stop();
  }

  @Test
  public void eraseErrorsForgetsTheLastTappedCell() {
    open();
    tapToO("A1B3");
    // Two wrong marks: an X on a true cell, then an O with its X's.
    tapCell("A1C4");
    tapToO("A2C1");
    tapToO("A2B2");
    menu(ERASE);
    assertTrue(cell("A2C1").isClear());
    // Tapping the O again just clears it, with the X's it set around it left in place.
    tapCell("A2B2");
    assertTrue(cell("A2B2").isClear());
    assertTrue(cell("A1B2").isX());
    assertTrue(cell("A1B3").isO());
    stop();
  }

  @Test
  public void finishShowsCompletionAndStatus() throws Exception {
    open();
    Puzzle puzzle = solve().getPuzzle();
    for (int i = 0; i < 8; i++)
      tapToO(puzzle.trueCell(i));
    assertEquals(AppCore.i18nf("CheckAnswers"), message());
    tap(field(find(PuzzleClues.class).get(0), "msgLabel"));
    DialogCompletion dialog = (DialogCompletion) App.getActiveDialog();
    assertTrue(DesktopAppTest.<Long>field(dialog, "timeTaken") < puzzle.averageTime());
    assertEquals(0, (int) DesktopAppTest.<Integer>field(dialog, "hintCount"));
    assertTrue(DesktopAppTest.<Actor>field(dialog, "star").hasParent());
    menu(HIDE);
    assertFalse(dialog.isVisible());
    menu(HIDE);
    assertTrue(dialog.isVisible());

    key(Keys.BACK);
    assertTrue(App.getCurrentView() instanceof CategoryMenu);
    ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(WORK, "start-1-01.sta")));
    assertEquals(2, in.read());
    assertEquals(DesktopAppTest.<Long>field(dialog, "timeTaken") * 1000, in.readLong(), 999);
    in.close();
    // A finish within the average time earns the medal icon.
    assertEquals(Image.STATE_MEDAL_EASY.getImage(), icon());
    stop();
  }

  @Test
  public void leavingAndComingBackRestoresThePuzzle() throws Exception {
    open();
    tapToO("A1B3");
    tapCell("A2B1");
    tap(find(ClueLabel.class).get(1));
    menu(ERASE);
    key(Keys.BACK);
    Thread.sleep(500);
    key(Keys.BACK);
    assertTrue(App.getCurrentView() instanceof CategoryMenu);
    assertEquals(Image.STATE_IN_PROGRESS_EASY.getImage(), icon());

    openPuzzle(0, 0);
    assertRestored();
    // Again after App is created anew: it comes back to the puzzle.
    stop();
    start(480, 800);
    assertRestored();
    menu(UNDO);
    assertTrue(cell("A2B1").isClear());
    menu(UNDO);
    assertTrue(cell("A1B3").isX());
    assertTrue(cell("A1B1").isClear());
    stop();
  }

  private static void assertRestored() {
    assertTrue(cell("A1B3").isO());
    assertTrue(cell("A1B1").isX());
    assertTrue(cell("A2B1").isX());
    assertTrue(cell("A2B2").isClear());
    List<ClueLabel> clues = find(ClueLabel.class);
    assertTrue(clues.get(1).isCrossedOff() && !clues.get(0).isCrossedOff());
    assertEquals(1, (int) DesktopAppTest.<Integer>field(solve(), "hintCount"));
    assertEquals(3, grid().getUndoList().size());
    assertTrue(elapsed() >= 500);
  }

  @Test
  public void cluesCrossOffAndChangeTextSize() {
    open();
    ClueLabel clue = find(ClueLabel.class).get(2);
    tap(clue);
    assertTrue(clue.isCrossedOff());
    tap(clue);
    assertFalse(clue.isCrossedOff());

    // A message that came and went takes no room: clues that fit after a zoom need no scrolling.
    PuzzleClues clues = find(PuzzleClues.class).get(0);
    tapToO("A1B1");
    tapCell("A2B1");
    tapCell("A3B3");
    assertNull(message());
    int size = clue.getCurrentTextSize();
    pinch(clues, 1);
    assertTrue(clue.getCurrentTextSize() > size);
    float height = 0;
    for (ClueLabel label : find(ClueLabel.class))
      height += label.getPrefHeight();
    assertEquals(height < DesktopAppTest.<Float>field(clues, "height"), field(clues, "disableY"));
    // The size is kept for the next puzzle shown.
    size = clue.getCurrentTextSize();
    key(Keys.BACK);
    openPuzzle(0, 1);
    assertEquals(size, find(ClueLabel.class).get(2).getCurrentTextSize());
    stop();
  }

  /** Spreads two fingers on an actor's centre (or closes them, for negative steps) enough to zoom
   * it this many steps. */
  private static void pinch(final Actor actor, final int steps) {
    final float slop = DesktopAppTest.<Float>field(actor, "zoomSlop") * 1.5f * Math.signum(steps);
    final Vector2 centre = run(new Callable<Vector2>() {
      @Override
      public Vector2 call() {
        return App.getStage().stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
      }
    });
    run(new Runnable() {
      @Override
      public void run() {
        float x = centre.x, y = centre.y, d = Math.abs(slop * steps) / 2 + 10;
        App.getStage().touchDown((int) (x - d), (int) y, 0, Buttons.LEFT);
        App.getStage().touchDown((int) (x + d), (int) y, 1, Buttons.LEFT);
        // A first move that keeps the distance starts the pinch.
        App.getStage().touchDragged((int) (x - d), (int) y, 0);
        for (int i = 1; i <= Math.abs(steps); i++)
          App.getStage().touchDragged((int) (x + d + slop * i), (int) y, 1);
        App.getStage().touchUp((int) (x + d + slop * steps), (int) y, 1, Buttons.LEFT);
        App.getStage().touchUp((int) (x - d), (int) y, 0, Buttons.LEFT);
      }
    });
    settle();
  }

  /** Opens the first story of the starter pack on a fresh start. */
  private static void open() {
    clean();
    start(480, 800);
    key(Keys.BACK);
    openPuzzle(0, 0);
  }

  /** The status image of the first puzzle in the category menu. */
  private static Texture icon() {
    CategoryLabel row = find(CategoryLabel.class).get(0);
    com.badlogic.gdx.scenes.scene2d.ui.Image icon = find(row, com.badlogic.gdx.scenes.scene2d.ui.Image.class).get(0);
    return ((PuzzleIcon) icon.getDrawable()).getRegion().getTexture();
  }

  private static PuzzleSolve solve() {
    return find(PuzzleSolve.class).get(0);
  }

  private static PuzzleGrid grid() {
    return find(PuzzleGrid.class).get(0);
  }

  private static PuzzleCell cell(String id) {
    for (PuzzleCell cell : grid().getCells())
      if (cell.identifier.equals(id))
        return cell;
    throw new IllegalArgumentException(id);
  }

  /** Taps a cell where the grid draws it, at its zoom and pan. */
  private static void tapCell(String id) {
    PuzzleGrid grid = grid();
    Rect loc = cell(id).loc;
    float zoom = DesktopAppTest.<Float>field(grid, "zoom");
    float xTransform = Math.abs(DesktopAppTest.<Float>field(grid, "panX") - grid.getWidth() / 2 * zoom);
    float yTransform = Math.abs(DesktopAppTest.<Float>field(grid, "panY") - grid.getHeight() / 2 * zoom);
    tap(grid, (loc.x + loc.width / 2) * zoom - xTransform, (loc.y + loc.height / 2) * zoom - yTransform);
  }

  /** Taps a cell until it holds an O. */
  private static void tapToO(String... ids) {
    for (String id : ids)
      for (int i = 0; i < 2 && !cell(id).isO(); i++)
        tapCell(id);
  }

  /** Taps an item of the action bar, or picks it from the overflow menu. */
  private static void menu(int tag) {
    ActionBar bar = App.getActionBar();
    for (Object item : DesktopAppTest.<List<?>>field(bar, "icons"))
      if (DesktopAppTest.<Integer>field(item, "tag") == tag) {
        Rect loc = field(item, "loc");
        tap(bar, loc.x + loc.width / 2, loc.y + loc.height / 2);
        return;
      }
    key(Keys.MENU);
    for (DialogMenuButton button : find(DialogMenuButton.class))
      if (DesktopAppTest.<Integer>field(field(button, "item"), "tag") == tag) {
        tap(button);
        return;
      }
    fail("no menu item " + tag);
  }

  private static boolean onBar(int tag) {
    for (Object item : DesktopAppTest.<List<?>>field(App.getActionBar(), "items"))
      if (DesktopAppTest.<Integer>field(item, "tag") == tag)
        return true;
    return false;
  }

  /** The message shown above the clues, or null. */
  private static String message() {
    MessageLabel label = field(find(PuzzleClues.class).get(0), "msgLabel");
    return label.hasParent() ? lines(label, "brokenText") : null;
  }

  /** A widget's wrapped text lines, joined again. */
  private static String lines(Object widget, String name) {
    StringBuilder text = new StringBuilder();
    for (String line : DesktopAppTest.<List<String>>field(widget, name))
      text.append(text.length() > 0 ? " " : "").append(line.trim());
    return text.toString();
  }

  /** Play time so far, in milliseconds. */
  private static long elapsed() {
    final PuzzleSolve solve = solve();
    return run(new Callable<Long>() {
      @Override
      public Long call() {
        solve.pauseTimer();
        long time = DesktopAppTest.<Long>field(solve, "elapsedTime");
        solve.startTimer();
        return time;
      }
    });
  }
}
