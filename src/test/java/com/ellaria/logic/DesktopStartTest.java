package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.ellaria.core.AppConstants;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The desktop start: category menu with the starter pack, Help and More, and a restart. */
public class DesktopStartTest extends DesktopAppTest {

  @Test
  public void startShowsStarterPackThenHelpAndMore() {
    clean();
    start(480, 800);
    // A first run greets the player with the basics.
    assertNotNull(App.getActiveDialog());
    key(Keys.BACK);
    assertTrue(App.getCurrentView() instanceof CategoryMenu);
    assertEquals(AppConstants.INITIAL_PUZZLE_PACK, Packs.current().id());
    List<String> texts = labelTexts();
    PuzzleList puzzles = App.getPuzzleList();
    int[] ids = puzzles.categoryIDs();
    assertEquals(ids.length, find(CategoryLabel.class).size());
    for (int id : ids)
      assertTrue(texts.contains(puzzles.title(id)));

    tapTab(TabSet.Tab.HELP);
    assertEquals(1, find(RichTextView.class).size());
    tapTab(TabSet.Tab.MORE);
    assertEquals(1, find(RichTextView.class).size());
    stop();
  }

  @Test
  public void restartRestoresViewAndPack() {
    clean();
    start(480, 800);
    key(Keys.BACK);
    // Pack 1 is the weekly volume; it is played from the Purchased tab.
    run(new Runnable() {
      @Override
      public void run() {
        App.setPuzzlePack(1, true);
      }
    });
    tapTab(TabSet.Tab.HELP);
    stop();

    start(480, 800);
    assertEquals(1, (int) run(new Callable<Integer>() {
      @Override
      public Integer call() {
        return Packs.current().id();
      }
    }));
    assertEquals(1, find(RichTextView.class).size());
    assertEquals(null, App.getActiveDialog());
    stop();
  }
}
