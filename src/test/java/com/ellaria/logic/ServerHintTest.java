/*
 * Starts the test servers once for the class, enables and plays pack 2, and asks for a hint twice
 * on its first puzzle. The first hint comes from the server: one highlight on the named cell,
 * which is left clear. After the servers close, the second request shows the fallback message and
 * fills a random cell from the solution. message() builds a Callable that joins the message
 * label's wrapped lines, and shows() turns it into a condition for waitUntil.
 */
package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.ellaria.core.Rect;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** A pack with server hints and no answers: the hint server's answer, then its fallback when it is gone. */
public class ServerHintTest extends DesktopAppTest {
  @BeforeClass
  public static void serveBundledData() throws Exception {
    // This runs once before the test, so the servers answer the first hint request; the test
    // closes them itself later.
    startServers(null);
  }

  /** The message shown above the clues, or "". */
  private static Callable<String> message(final PuzzleClues clues) {
    return new Callable<String>() {
      @Override
      public String call() {
        MessageLabel label = field(clues, "msgLabel");
        StringBuilder text = new StringBuilder();
        for (String line : DesktopAppTest.<List<String>>field(label, "brokenText"))
          text.append(text.length() > 0 ? " " : "").append(line.trim());
        // A label without a parent gives "", so a message that was removed never matches a wanted
        // text.
        return label.hasParent() ? text.toString() : "";
      }
    };
  }

  private static Callable<Boolean> shows(final PuzzleClues clues, final String text) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // This is true only on an exact match of the joined text.
        return message(clues).call().equals(text);
      }
    };
  }

  @Test
  public void hintComesFromTheServerThenFallsBackToARandomCell() throws Exception {
    clean();
    start(480, 800);
    key(Keys.BACK);
    run(new Runnable() {
      @Override
      public void run() {
        // Pack 2 is enabled through run() before playPack(2) opens it.
        App.enablePuzzlePack(2, false);
      }
    });
    playPack(2);
    openPuzzle(0, 0);
    PuzzleSolve solve = (PuzzleSolve) App.getCurrentView();
    assertEquals("town-1-01", solve.getPuzzleID());
    PuzzleGrid grid = find(solve, PuzzleGrid.class).get(0);
    PuzzleClues clues = find(solve, PuzzleClues.class).get(0);

    // The server names Daisy's fish; its cell is highlighted and left for the player to mark.
    tapItem(App.i18nf("GetHint"));
    // The hint arrives asynchronously, so the test waits for its message before reading it again
    // through run().
    waitUntil(shows(clues, "Daisy goes with bream."));
    assertEquals("Daisy goes with bream.", run(message(clues)));
    List<Rect> highlights = field(grid, "highlights");
    assertEquals(1, highlights.size());
    // Cell 0 is checked to be A1B1, the cell the server's hint should highlight.
    assertEquals("A1B1", grid.getCells()[0].identifier);
    assertEquals(grid.getCells()[0].loc, highlights.get(0));
    assertTrue(grid.getCells()[0].isClear());

    // With the servers closed, the next request cannot reach them and takes the fallback path.
    servers.close();
    String fallback = "Error contacting hint server. Random hint given. (Is your internet on?)";
    tapItem(App.i18nf("GetHint"));
    waitUntil(shows(clues, fallback));
    assertEquals(fallback, run(message(clues)));
    // A random clear cell gets its value from the solution, and is highlighted.
    PuzzleCell hinted = grid.getCells()[DesktopAppTest.<Integer>field(grid, "lastCellSelected")];
    assertTrue(hinted.isO() || hinted.isX());
    // The cell is O exactly when it is in the puzzle's true list, and X otherwise.
    assertEquals(solve.getPuzzle().cellInTrueList(hinted.identifier), hinted.isO());
    assertTrue(DesktopAppTest.<List<Rect>>field(grid, "highlights").contains(hinted.loc));
    stop();
  }
}
