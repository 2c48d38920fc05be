package com.ellaria.logic.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IabHelper;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.ellaria.core.AppConstants;
import com.ellaria.core.AppCore;
import com.ellaria.core.BuildTarget;
import com.ellaria.core.DialogInfo;
import com.ellaria.core.FontPool;
import com.ellaria.core.Pack;
import com.ellaria.logic.App;
import com.ellaria.logic.LogicI18n;
import com.ellaria.logic.Packs;
import com.ellaria.social.FacebookFriendsInviteCallback;
import com.ellaria.social.FacebookGetUserInfoCallback;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The Android start under Robolectric: AndroidLauncher as Android starts it, and the store, invite
 * and analytics handlers it hands to App, answered by the stand-ins in stubs/. The GL thread never
 * renders here, so App.create() does not run: loadPacks() loads what it loads for the packs, and
 * settle() runs the work the handlers post to the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidLauncherTest.DeviceEGL.class,
        instrumentedPackages = "com.badlogic.gdx.backends.android.AndroidGraphics")
public class AndroidLauncherTest {
  /** In assets/data/manifest.json, pack 2 is sold and pack 3 is unlocked by an invite. */
  private static final int SOLD_PACK = 2;
  private static final int INVITE_PACK = 3;

  /**
   * Stands in for the device's EGL. AndroidGraphics.checkGL20 asks EGL for a GLES 2.0 config, and
   * EGL's classes load natives Robolectric has none of. Robolectric never loads javax.* classes
   * into its sandbox, so EGLContext.getEGL() and the EGLImpl it makes can't be shadowed; the shadow
   * answers libGDX's question instead, as a GLES 2.0 device does.
   */
  @Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
  public static class DeviceEGL {
    @Implementation
    protected boolean checkGL20() {
      return true;
    }
  }

  private ActivityController<AndroidLauncher> launcher;

  @Before
  public void fresh() {
    // AndroidApplication loads libGDX's natives in its static block; nothing here needs them.
    GdxNativesLoader.disableNativesLoading = true;
    // Statics outlive a test in Robolectric's sandbox; a new process would start without them.
    App.setIAPHandler(null);
    App.setFacebookHandler(null);
    App.setFlurryHandler(null);
    IabHelper.reset();
    PurchasingManager.reset();
    WebDialog.setSendInvites(false);
    Session.setLoginError(null);
    FlurryAgent.events.clear();
    FlurryAgent.errors.clear();
  }

  /**
   * Starts AndroidLauncher, then loads what App.create() would for the packs: its texts
   * (createI18n) and the pack list (forced, as the list outlives a test here).
   */
  private void start() throws Exception {
    launcher = Robolectric.buildActivity(AndroidLauncher.class).setup();
    Field i18n = AppCore.class.getDeclaredField("i18n");
    i18n.setAccessible(true);
    i18n.set(null, new LogicI18n());
    Packs.init(true);
    settle();
  }

  /**
   * Runs what the stand-ins posted to the main looper and the handlers posted to the GL thread
   * (Gdx.app.postRunnable), until both are empty.
   */
  private static void settle() {
    Array<Runnable> queued = new Array<Runnable>();
    do {
      shadowOf(Looper.getMainLooper()).idle();
      Array<Runnable> runnables = ((AndroidApplication) Gdx.app).getRunnables();
      synchronized (runnables) {
        queued.clear();
        queued.addAll(runnables);
        runnables.clear();
      }
      for (Runnable runnable : queued) {
        runnable.run();
      }
    } while (queued.size > 0);
  }

  private static Object handler(String name) throws Exception {
    Field field = App.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  @Test
  public void startSetsConstantsAndHandsHandlersToApp() throws Exception {
    AppConstants.APP_NAME = "";
    launcher = Robolectric.buildActivity(AndroidLauncher.class).create();
    Activity activity = launcher.get();
    assertEquals(BuildTarget.GOOGLE, AppConstants.BUILD_TARGET);
    assertEquals("1.12.207", AppConstants.APP_VERSION);
    assertEquals(0, AppConstants.INITIAL_PUZZLE_PACK);
    assertEquals("Logic Puzzles", activity.getString(R.string.app_name));
    assertEquals("Logic Puzzles", AppConstants.APP_NAME);
    assertSame(activity, Gdx.app);
    assertTrue(Gdx.app.getApplicationListener() instanceof App);
    assertTrue(handler("iap") instanceof GoogleManager);
    assertTrue(handler("facebook") instanceof FacebookManager);

    // Analytics reach Flurry from onStart on.
    App.logEvent("beforeStart");
    launcher.start();
    App.logEvent("afterStart", "pack", "2");
    App.logError("someError", "message", "java.lang.Exception");
    assertEquals(Arrays.asList("afterStart"), FlurryAgent.events);
    assertEquals(Arrays.asList("someError"), FlurryAgent.errors);
  }

  @Test
  public void googlePurchaseUnlocksPackOnlyWhenTheTestOwnsIt() throws Exception {
    start();
    Pack pack = Packs.get(SOLD_PACK);
    assertFalse(pack.isPurchased());
    assertEquals("BUY", pack.getPrice());

    App.buyPuzzlePack(SOLD_PACK);
    finishPurchase();
    assertFalse(pack.isPurchased());

    IabHelper.setOwned(pack.iapkey());
    App.buyPuzzlePack(SOLD_PACK);
    finishPurchase();
    assertTrue(pack.isPurchased());
    assertTrue(FlurryAgent.events.contains("purchase"));
  }

  /** The player finishes the purchase activity the billing helper opened. */
  private void finishPurchase() {
    ShadowActivity activity = shadowOf(launcher.get());
    ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
    assertEquals(IabHelper.ACTION_PURCHASE, started.intent.getAction());
    activity.receiveResult(started.intent, Activity.RESULT_OK, null);
    settle();
  }

  @Test
  public void googleRestoreUnlocksOwnedPacksAndPricesReachThem() throws Exception {
    String sku = "com.example.logicpuzzles.pack2";
    IabHelper.setOwned(sku);
    IabHelper.setPrice(sku, "$1.99");
    start();
    assertTrue(Packs.get(SOLD_PACK).isPurchased());
    assertFalse(Packs.get(INVITE_PACK).isPurchased());
    assertEquals("$1.99", Packs.get(SOLD_PACK).getPrice());
  }

  @Test
  public void amazonTargetBuysAndRestoresThroughAmazonManager() throws Exception {
    start();
    Pack pack = Packs.get(SOLD_PACK);
    PurchasingManager.setPrice(pack.iapkey(), "$2.49");
    // AndroidLauncher.onCreate fixes the target to GOOGLE, so an Amazon build's join of the store,
    // IAPLauncher.onCreate, runs here on its own with the target set.
    AppConstants.BUILD_TARGET = BuildTarget.AMAZON;
    Robolectric.buildActivity(IAPLauncher.class).create();
    settle();
    assertFalse(pack.isPurchased());
    assertEquals("$2.49", pack.getPrice());

    App.buyPuzzlePack(SOLD_PACK);
    settle();
    assertFalse(pack.isPurchased());

    PurchasingManager.setOwned(pack.iapkey());
    App.buyPuzzlePack(SOLD_PACK);
    settle();
    assertTrue(pack.isPurchased());

    // Bought before (e.g. on another device): the store says so and its receipts restore the pack.
    pack.unmarkPurchased();
    App.buyPuzzlePack(SOLD_PACK);
    settle();
    assertTrue(pack.isPurchased());
    assertTrue(FlurryAgent.events.containsAll(Arrays.asList("purchase", "purchaseRepeat")));
    assertNull(shadowOf(launcher.get()).getNextStartedActivityForResult());
  }

  @Test
  public void inviteUnlocksFacebookPackOnlyWhenSent() throws Exception {
    start();
    Pack pack = Packs.get(INVITE_PACK);
    List<Boolean> answers = invite(pack);
    assertEquals(Arrays.asList(false), answers);
    assertFalse(pack.isPurchased());

    WebDialog.setSendInvites(true);
    answers = invite(pack);
    assertEquals(Arrays.asList(true), answers);
    assertTrue(pack.isPurchased());
  }

  /**
   * Invites as a tap on the locked pack does (PackTable, whose fonts need the renderer): a sent
   * invite unlocks the pack on the GL thread.
   */
  private static List<Boolean> invite(final Pack pack) {
    final List<Boolean> answers = new ArrayList<Boolean>();
    App.facebookInviteFriends(new FacebookFriendsInviteCallback() {
      @Override
      public void callback(boolean friendsInvited) {
        answers.add(friendsInvited);
        if (friendsInvited) {
          Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
              App.enablePuzzlePack(pack.id(), true);
            }
          });
        }
      }
    });
    settle();
    return answers;
  }

  private static List<String> signIn() {
    final List<String> answer = new ArrayList<String>();
    App.facebookGetUserInfo(new FacebookGetUserInfoCallback() {
      @Override
      public void callback(boolean success, String name, String id, String token, String expiry) {
        answer.addAll(Arrays.asList("" + success, name, id, token, expiry));
      }
    }, false);
    settle();
    return answer;
  }

  @Test
  public void signInGivesUtcExpiryAndAFailedLoginEndsTheRequest() throws Exception {
    start();
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
    try {
      List<String> answer = signIn();
      assertEquals("true", answer.get(0));
      assertEquals("Local Player", answer.get(1));
      SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      utc.setTimeZone(TimeZone.getTimeZone("UTC"));
      assertEquals(Session.getActiveSession().getExpirationDate(), utc.parse(answer.get(4)));
    } finally {
      TimeZone.setDefault(zone);
    }

    // A cancelled login answers failure, and leaves no request in the way of the next ones.
    Session.setLoginError(new FacebookOperationCanceledException());
    assertEquals(Arrays.asList("false", null, null, null, null), signIn());
    Pack pack = Packs.get(INVITE_PACK);
    assertEquals(Arrays.asList(false), invite(pack));
    Session.setLoginError(null);
    WebDialog.setSendInvites(true);
    assertEquals(Arrays.asList(true), invite(pack));
    assertTrue(pack.isPurchased());
  }

  @Test
  public void offlineInviteAndPurchaseTakeTheDialogBranch() throws Exception {
    start();
    ConnectivityManager cm =
        (ConnectivityManager) launcher.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = cm.getActiveNetworkInfo();
    shadowOf(cm).setActiveNetworkInfo(null);
    // The player's DialogInfo needs fonts, which need the renderer: building it fails here, and
    // that failure shows the branch was taken.
    Pack pack = Packs.get(INVITE_PACK);
    try {
      invite(pack);
      fail("no dialog");
    } catch (RuntimeException e) {
      assertTrue(builtDialog(e));
    }
    // Google's buy catches the failure and logs it with its stack lines and class; nothing is
    // bought.
    ShadowLog.clear();
    App.buyPuzzlePack(SOLD_PACK);
    assertNull(shadowOf(launcher.get()).getNextStartedActivityForResult());
    String log = "";
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
      log += item.msg + "\n";
    }
    assertTrue(log, log.startsWith("event customIAPException {"));
    assertTrue(log, log.contains("l0=" + FontPool.class.getName()));
    assertTrue(log, log.endsWith("(java.lang.NullPointerException)\n"));

    // Back online, the invite was left pending by nothing.
    shadowOf(cm).setActiveNetworkInfo(network);
    assertEquals(Arrays.asList(false), invite(pack));
  }

  private static boolean builtDialog(Throwable e) {
    for (StackTraceElement frame : e.getStackTrace()) {
      if (frame.getClassName().equals(DialogInfo.class.getName())) {
        return true;
      }
    }
    return false;
  }
}
