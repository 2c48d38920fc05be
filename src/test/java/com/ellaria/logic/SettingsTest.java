package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.ellaria.core.ActionBar;
import com.ellaria.core.DialogConfirm;
import com.ellaria.core.DialogMenu;
import com.ellaria.core.Rect;
import com.ellaria.core.SoundPool;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Settings: sound, colour scheme, landscape grid side, erase records and the exit confirm. */
public class SettingsTest extends DesktopAppTest {

  private static Object pref(final String key) {
    return run(new Callable<Object>() {
      @Override
      public Object call() {
        return Gdx.app.getPreferences(com.ellaria.core.AppConstants.APP_NAME).get().get(key);
      }
    });
  }

  private static Object icon(String label) {
    for (Object item : DesktopAppTest.<List<?>>field(App.getActionBar(), "items"))
      if (label.equals(field(item, "text")))
        return field(item, "icon");
    return null;
  }

  @Test
  public void soundColourSchemeEraseRecordsAndExit() throws Exception {
    clean();
    start(480, 800);
    key(Keys.BACK);
    openPuzzle(0, 0);
    PuzzleSolve solve = (PuzzleSolve) App.getCurrentView();
    String on = App.i18nf("Sound") + " (" + App.i18nf("Currently") + " " + App.i18nf("On") + ")";
    String off = App.i18nf("Sound") + " (" + App.i18nf("Currently") + " " + App.i18nf("Off") + ")";
    assertEquals(Image.NAVBAR_SOUND_ON_ICON_DEPRESSED, icon(on));
    tapItem(on);
    assertEquals(Image.NAVBAR_SOUND_OFF_ICON_DEPRESSED, icon(off));
    assertEquals("false", String.valueOf(pref("soundEnabled")));

    // The colour switcher opens from its button; its last scheme is the night one.
    SkinSwitcher switcher = find(solve, SkinSwitcher.class).get(0);
    int actionBarColour = AppColors.ACTION_BAR_BG;
    tap(switcher.getButton());
    Thread.sleep(1000);
    settle();
    List<HorizontalGroup> schemes = find(switcher, HorizontalGroup.class);
    tap(schemes.get(3));
    assertEquals(AppColorScheme.NIGHTMODE, AppColorScheme.getColorScheme());
    assertEquals("3", String.valueOf(pref("colorScheme")));
    assertNotEquals(actionBarColour, AppColors.ACTION_BAR_BG);

    // A crossed clue is saved on the way back to the menu; Erase records deletes it.
    tap(find(solve, ClueLabel.class).get(0));
    File saved = new File(WORK, solve.getPuzzleID() + ".sta");
    key(Keys.BACK);
    assertTrue(saved.exists());
    tapItem(App.i18nf("EraseRecords"));
    tapConfirm(true);
    assertFalse(saved.exists());

    // BACK on the menu asks to exit; Cancel keeps the app running.
    key(Keys.BACK);
    assertEquals(1, find(DialogConfirm.class).size());
    tapConfirm(false);
    assertTrue(find(DialogConfirm.class).isEmpty());
    assertTrue(App.getCurrentView() instanceof CategoryMenu);
    assertFalse(((App) Gdx.app.getApplicationListener()).isFinishing());
    stop();
  }

  @Test
  public void landscapeSwitcherMovesTheGrid() {
    clean();
    start(800, 480);
    key(Keys.BACK);
    openPuzzle(0, 0);
    final PuzzleGrid grid = find(PuzzleGrid.class).get(0);
    Callable<Float> gridX = new Callable<Float>() {
      @Override
      public Float call() {
        return grid.localToStageCoordinates(new Vector2()).x;
      }
    };
    // The grid starts on the left.
    assertEquals(0, run(gridX), 1);
    // The arrow sits at the edge of the clues next to the grid.
    LandscapeSwitcher arrow = find(LandscapeSwitcher.class).get(0);
    tap(arrow, arrow.getImageX() + arrow.getImageWidth() / 2, arrow.getHeight() - arrow.getImageY() - arrow.getImageHeight() / 2);
    assertEquals("false", String.valueOf(pref("isLandscapeGridLeft")));
    assertEquals(800 - grid.getWidth(), run(gridX), 1);
    stop();
  }

  @Test
  public void actionBarHitAreasOnDenseScreen() {
    clean();
    // Density 2: the menu's icons get extra space, which the hit areas must scale too.
    start(1280, 960, 320);
    key(Keys.BACK);
    ActionBar bar = App.getActionBar();
    assertEquals(10f, (Float) field(bar, "extraIconSpace"), 0);
    // Just inside the overflow button's area, nearer its image than the sound icon's.
    Rect overflow = field(bar, "overflowButton");
    tap(bar, overflow.x + 5, overflow.height / 2);
    assertEquals(1, find(DialogMenu.class).size());
    assertEquals(true, SoundPool.isSoundEnabled());
    stop();
  }
}
