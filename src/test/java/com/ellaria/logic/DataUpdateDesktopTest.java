/*
 * Runs the whole app in a window against local servers that serve a copy of the bundled data,
 * which the tests rewrite on disk between steps. The first test opens Help on a phone-sized
 * screen. It then serves a higher data version with a message and new help text, and forces an
 * update check on the render thread. It expects the working data to be replaced, the message to
 * appear in an info dialog, and the Help page beneath it to show the new text. The second test
 * serves two appVersion values and expects the first-run info dialog for the lower one and a
 * confirm dialog asking to update for the higher.
 */
package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.ellaria.core.DialogConfirm;
import com.ellaria.core.DialogInfo;
import com.ellaria.core.Prefs;
import com.ellaria.richtext.LightLabel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pack host on the desktop: a data update reaches the open Help page, and the app version nag. */
public class DataUpdateDesktopTest extends DesktopAppTest {
  /** The stand-in host's data folder, a copy of the bundled one beside the working folder. */
  private static final File SERVED = new File(WORK.getParentFile(), "served-data");
  /**
   * The copy has to exist and the servers must be running before any test writes into SERVED.
   */
  @BeforeClass
  public static void serveACopy() throws Exception {
    startServers(SERVED);
  }

  /**
   * Writes straight into the served folder; the tests rely on later requests from the app reading
   * the file as it is now on disk.
   */
  private static void serve(String name, String text) throws Exception {
    Files.write(new File(SERVED, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** The words shown on the current view. */
  private static String shownText() {
    StringBuilder text = new StringBuilder();
    for (LightLabel label : find(App.getCurrentView(), LightLabel.class))
      text.append(field(label, "sb").toString()).append(' ');
    // Each label's text is read from its private sb field; whitespace runs are collapsed so
    // contains() checks hold even where the text wraps.
    return text.toString().replaceAll("\\s+", " ");
  }

  /**
   * A Callable because waitUntil evaluates it on the render thread, where the active dialog may be
   * read.
   */
  private static Callable<Boolean> dialogShown(final Class<?> type) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return type.isInstance(App.getActiveDialog());
      }
    };
  }

  private static String dialogText() {
    // Joins the dialog's wrapped lines with spaces, then collapses runs of spaces and trims, so a
    // message wrapped over several lines compares equal to its one-line form.
    return String.join(" ", DesktopAppTest.<List<String>>field(App.getActiveDialog(), "wrappedMessage")).replaceAll(" +", " ").trim();
  }

  @Test
  public void updateSwapsDataRefreshesTheHelpPageAndShowsItsMessage() throws Exception {
    // Version 1 is served before the start, so the startup check finds nothing newer.
    serve("dataVersion.json", "{\"version\": 1, \"updateMessage\": \"\"}");
    clean();
    // At density 1 this is a phone screen: Help is its own page.
    start(480, 800, 160);
    // BACK closes the first-run dialog, so the action bar can be reached.
    key(Keys.BACK);
    tapItem(App.i18nf("Guide"));
    assertTrue(App.getCurrentView() instanceof RichTextView);
    assertTrue(shownText().contains("How to Play"));

    serve("dataVersion.json", "{\"version\": 2, \"updateMessage\": \"New stories are here.\"}");
    serve("help.txt", "<STYLE 0><SIZE 30>Rules renewed");
    run(new Runnable() {
      @Override
      public void run() {
        // Clears the stored time of the last check; the test relies on this to make the check run
        // now.
        Prefs.writeLong("updateCheckTime", 0);
        new Updater().checkForUpdates();
      }
    });
    waitUntil(dialogShown(DialogInfo.class));
    // The working copy of the version file now holds the served version 2.
    assertTrue(new String(Files.readAllBytes(new File(WORK, "data/dataVersion.json").toPath()), StandardCharsets.UTF_8).contains("\"version\": 2"));
    assertEquals("New stories are here.", dialogText());
    // Closing the message uncovers the Help page, which must already show the new help.txt.
    key(Keys.BACK);
    assertTrue(shownText().contains("Rules renewed"));
    stop();
  }

  @Test
  public void newerAppVersionOnTheHostAsksToUpdate() throws Exception {
    serve("dataVersion.json", "{\"version\": 1, \"updateMessage\": \"\", \"appVersion\": \"1.12.207\"}");
    clean();
    // The nag would replace the first run's greeting.
    start(480, 800);
    // No dialog change is awaited here, so the test sleeps to give the startup version check time
    // to answer before it asserts that the greeting is still shown.
    Thread.sleep(1000);
    settle();
    assertTrue(App.getActiveDialog() instanceof DialogInfo);
    stop();

    serve("dataVersion.json", "{\"version\": 1, \"updateMessage\": \"\", \"appVersion\": \"1.12.208\"}");
    // Deleting preferences and data makes this start a first run again, with a fresh startup
    // check.
    clean();
    start(480, 800);
    waitUntil(dialogShown(DialogConfirm.class));
    assertEquals("A new version of Logic Puzzles is available. Update now?", dialogText());
    stop();
  }
}
