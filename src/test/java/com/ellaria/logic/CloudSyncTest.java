/*
 * Checks the cloud account end to end: a local save and an unlocked pack go up on connect, and
 * both come back after they are removed locally. The servers that HeadlessAppTest starts record
 * what was sent. connect() wraps CloudStorage.connect and polls until the callback has answered
 * and no update is running, so each assertion sees a finished sync cycle. A second test swaps in a
 * sign-in handler that either never starts or reports failure, checks that connect answers false,
 * then puts the default handler back.
 */
package com.ellaria.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Base64Coder;
import com.ellaria.social.FacebookFriendsInviteCallback;
import com.ellaria.social.FacebookGetUserInfoCallback;
import com.ellaria.social.FacebookInterface;
import com.ellaria.standin.LocalFacebook;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The cloud account: CloudStorage against the stand-in backend, signed in as the desktop's player. */
public class CloudSyncTest extends HeadlessAppTest {
  /**
   * A fixed modification time, so the Timestamp in the cloud record and on the restored file can
   * be compared exactly.
   */
  private static final long SAVED = 1700000000000L;

  /** Connects as a caller does and waits until the sync cycle has ended; returns the callback's answer. */
  private static boolean connect() throws Exception {
    // A one-element array because the anonymous callback can only write through an effectively
    // final variable; null means no answer yet.
    final Boolean[] answer = new Boolean[1];
    CloudStorage.connect(new CloudConnectCallback() {
      @Override
      public void callback(boolean successful) {
        answer[0] = successful;
      }
    }, false);
    // Both conditions are needed: the callback can fire before the cycle ends, and the assertions
    // read files that the cycle writes.
    waitFor("the connect callback and the end of the cycle", () -> answer[0] != null && !CloudStorage.updateInProgress());
    return answer[0];
  }

  private static boolean cloudLists(String packFile) {
    List<JSONObject> users = DesktopAppTest.servers.objects("UserInfo");
    // True only when exactly one UserInfo record exists and its Packs array names the file, so a
    // duplicate user record also fails.
    return users.size() == 1 && users.get(0).getJSONArray("Packs").toList().contains(packFile);
  }

  @Test
  public void pushesSavesAndUnlockedPacksThenPullsThemIntoAFreshFolder() throws Exception {
    FileHandle save = Gdx.files.local("town-1-01.sta");
    save.writeBytes(new byte[] {1, 2, 3}, false);
    save.file().setLastModified(SAVED);
    App.enablePuzzlePack(2, false);

    assertTrue(connect());
    // The pack list can reach the cloud after connect answers, so it is polled on its own.
    waitFor("the unlocked pack in the cloud record", () -> cloudLists("townmysteries.json"));
    List<JSONObject> saves = DesktopAppTest.servers.objects("Saves");
    assertEquals(1, saves.size());
    assertEquals("town-1-01", saves.get(0).getString("Filename"));
    assertEquals("1000", saves.get(0).getString("User"));
    assertEquals(SAVED, saves.get(0).getLong("Timestamp"));
    assertArrayEquals(new byte[] {1, 2, 3}, Base64Coder.decode(saves.get(0).getString("Data")));

    // the same player on a fresh device
    save.delete();
    // Deleting the save and unmarking the pack makes the next connect look like a first sign-in on
    // a new device.
    Packs.get(2).unmarkPurchased();
    assertTrue(connect());
    assertArrayEquals(new byte[] {1, 2, 3}, save.readBytes());
    assertEquals(SAVED, save.lastModified());
    assertTrue(Packs.get(2).isPurchased());
    // The restored save must not be uploaded again on the second connect.
    assertEquals("one save, not a second copy", 1, DesktopAppTest.servers.objects("Saves").size());
  }

  @Test
  public void aLoginThatIsNotStartedOrFailsReportsFailureToItsCaller() throws Exception {
    final boolean[] starts = {false};
    App.setFacebookHandler(new FacebookInterface() {
      @Override
      public boolean getUserInfo(FacebookGetUserInfoCallback callback, boolean notifyOnFailure) {
        // When started, the sign-in fails at once with no user data; when not started, getUserInfo
        // returns false and never calls back, and connect must report false either way.
        if (starts[0])
          callback.callback(false, null, null, null, null);
        return starts[0];
      }

      @Override
      public void inviteFriends(FacebookFriendsInviteCallback callback) {
      }
    });
    try {
      assertFalse("offline or another sign-in running", connect());
      starts[0] = true;
      assertFalse("the sign-in failed", connect());
    } finally {
      // Restored in finally so that a failed assertion cannot leave the failing handler for later
      // tests.
      App.setFacebookHandler(new LocalFacebook());
    }
    assertTrue("a later connect is not refused", connect());
  }
}
