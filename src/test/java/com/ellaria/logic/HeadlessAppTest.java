package com.ellaria.logic;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.ellaria.analytics.FlurryInterface;
import com.ellaria.core.AppConstants;
import com.ellaria.core.ImagePool;
import com.ellaria.logic.desktop.DesktopLauncher;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the native-free tests of the server jobs: the libGDX headless backend gives real files,
 * network and preferences, App's static parts run as DesktopLauncher sets them up, and the
 * stand-in servers answer on the port the build's settings name.
 */
public abstract class HeadlessAppTest {
  protected static File served;
  /** The analytics events App logged, by name. */
  protected static final List<String> events = new ArrayList<String>();
  private static HeadlessApplication application;

  @BeforeClass
  public static void startServers() throws Exception {
    GdxNativesLoader.disableNativesLoading = true;
    application = new HeadlessApplication(new ApplicationAdapter() {});
    DesktopLauncher.setConstants();
    // The headless backend keeps preferences under the user's home: a store of the tests' own.
    AppConstants.APP_NAME = "LogicPuzzlesHeadlessTest";
    App.setFlurryHandler(new FlurryInterface() {
      public void logError(String errorId, String message, String throwable) {
        logEvent(errorId);
      }

      public void logEvent(String eventName) {
        synchronized (events) {
          events.add(eventName);
        }
      }

      public void logEvent(String eventName, Map<String, String> map) {
        logEvent(eventName);
      }
    });
    // App.create makes the lock that every save file access takes.
    Field lock = App.class.getDeclaredField("fileSyncLocker");
    lock.setAccessible(true);
    lock.set(null, new Object());
    ImagePool.init();
    served = new File(DesktopAppTest.WORK.getParentFile(), "served");
    DesktopAppTest.startServers(served);
  }

  @AfterClass
  public static void stopServers() throws Exception {
    DesktopAppTest.closeServers();
    App.setFlurryHandler(null);
    application.exit();
  }

  /** Each test starts from an empty working folder, preferences and the bundled data. */
  @Before
  public void startFresh() throws Exception {
    DesktopAppTest.clean();
    Gdx.app.getPreferences(AppConstants.APP_NAME).clear();
    Gdx.app.getPreferences(AppConstants.APP_NAME).flush();
    synchronized (events) {
      events.clear();
    }
    DesktopAppTest.delete(served);
    DesktopAppTest.copy(new File(App.class.getResource("/data/manifest.json").toURI()).getParentFile(), served);
    Packs.init(true);
    Packs.setCurrent(AppConstants.INITIAL_PUZZLE_PACK);
  }

  /** Waits up to 20 seconds for the condition. */
  protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  protected static boolean logged(String event) {
    synchronized (events) {
      return events.contains(event);
    }
  }
}
