package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.ellaria.core.DialogWait;
import com.ellaria.core.Prefs;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cloud account on the desktop against the stand-in servers: sign in, sync, erase, layout. */
public class CloudAccountDesktopTest extends DesktopAppTest {
  @BeforeClass
  public static void serveBundledData() throws Exception {
    startServers(null);
  }

  private static Callable<Boolean> synced(final int saves) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !CloudStorage.updateInProgress() && servers.objects("Saves").size() == saves;
      }
    };
  }

  private static String pref(final String key) {
    return run(new Callable<String>() {
      @Override
      public String call() {
        return Prefs.readString(key, "");
      }
    });
  }

  private static Actor content(AccountStatus status) {
    return status.getChildren().get(status.getChildren().size > 1 ? 1 : 0);
  }

  @Test
  public void signInShowsAccountPushesSavesAndEraseRecordsClearsThem() throws Exception {
    clean();
    start(1024, 768);
    key(Keys.BACK);
    // A crossed clue is saved on the way back to the menu.
    openPuzzle(0, 0);
    tap(find(ClueLabel.class).get(0));
    key(Keys.BACK);
    File saved = new File(WORK, "start-1-01.sta");
    assertTrue(saved.exists());

    tapTab(TabSet.Tab.ACCOUNT);
    AccountStatus setup = find(AccountStatus.class).get(0);
    tap(content(setup));
    waitUntil(synced(1));
    assertTrue(find(DialogWait.class).isEmpty());
    assertEquals("true", pref("cloudEnabled"));
    assertEquals("start-1-01", servers.objects("Saves").get(0).getString("Filename"));
    // After the sync the Cloud tab holds a new view that shows the account.
    AccountStatus account = find(AccountStatus.class).get(0);
    assertNotSame(setup, account);
    assertEquals(1, account.getChildren().size);
    assertTrue(content(account).getClass().getName().endsWith("$ActiveAccount"));
    assertEquals(pref(CloudStorage.lastCloudSync), field(content(account), "lastSync"));

    tapItem(App.i18nf("EraseRecords"));
    tapConfirm(true);
    assertFalse(saved.exists());
    waitUntil(synced(0));
    assertEquals(0, servers.objects("Saves").size());
    stop();
  }

  @Test
  public void setupFitsAPhonePanelAndClosesItsSpinnerWithoutSignIn() {
    clean();
    // At density 1 this is a phone screen: the Cloud account opens from the action bar.
    start(480, 800, 160);
    key(Keys.BACK);
    tapItem(App.i18nf("CloudAccount"));
    AccountStatus status = find(AccountStatus.class).get(0);
    assertEquals(3, status.getChildren().size);
    float height = 0;
    for (Actor child : status.getChildren())
      height += child.getHeight();
    assertEquals(status.getHeight(), height, 1);
    assertTrue(status.getChildren().get(2).getY() > -1);

    // Without a Facebook sign-in the spinner closes and the setup stays.
    App.setFacebookHandler(null);
    tap(content(status));
    assertTrue(find(DialogWait.class).isEmpty());
    assertEquals("false", pref("cloudEnabled"));
    assertEquals(3, status.getChildren().size);
    stop();
  }
}
