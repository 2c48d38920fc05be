package com.ellaria.logic;

import static org.junit.Assume.assumeTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl.LwjglNativesLoader;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;
import com.ellaria.core.ActionBar;
import com.ellaria.core.DialogConfirm;
import com.ellaria.core.DialogMenuButton;
import com.ellaria.core.Rect;
import com.ellaria.logic.desktop.DesktopLauncher;
import com.ellaria.standin.StandInServers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/**
 * Base of the renderer tests: runs the real App in the LWJGL backend as DesktopLauncher starts
 * it, in the test's working folder, and drives it through its stage. libGDX 1.5.5 ships its
 * desktop natives (LWJGL, OpenAL, FreeType) for x86 only, so these tests assume an x86 JVM.
 */
public abstract class DesktopAppTest {
  protected static final File WORK = new File("").getAbsoluteFile();
  protected static StandInServers servers;
  private static TestApplication application;

  private static class TestApplication extends LwjglApplication {
    TestApplication(App app, LwjglApplicationConfiguration config) {
      super(app, config);
    }

    void join() throws InterruptedException {
      mainLoopThread.join(20000);
    }
  }

  @BeforeClass
  public static void assumeX86() {
    String arch = System.getProperty("os.arch");
    assumeTrue("libGDX 1.5.5 has desktop natives for x86 only", arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x86") || arch.equals("i386"));
  }

  /**
   * Starts the stand-in servers on the port the build's settings name, with the bundled data or,
   * where a folder is given, a copy of it there.
   */
  protected static void startServers(File served) throws Exception {
    File data = new File(DesktopAppTest.class.getResource("/data/manifest.json").toURI()).getParentFile();
    if (served != null) {
      copy(data, served);
      data = served;
    }
    servers = new StandInServers(18765, data);
  }

  @AfterClass
  public static void closeServers() throws IOException {
    if (servers != null)
      servers.close();
    servers = null;
  }

  protected static void copy(File from, File to) throws IOException {
    if (from.isDirectory()) {
      to.mkdirs();
      for (File f : from.listFiles())
        copy(f, new File(to, f.getName()));
    } else {
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Deletes the saves, downloaded data and preferences of earlier runs. */
  protected static void clean() {
    File[] files = WORK.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      delete(files[i]);
  }

  protected static void delete(File f) {
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++)
      delete(children[i]);
    f.delete();
  }

  /** Starts App in a window of this size and waits until create() has run. */
  protected static void start(int width, int height) {
    start(width, height, -1);
  }

  /** The same with a screen of this many dots per inch (160 is density 1, -1 the screen's own). */
  protected static void start(int width, int height, int dpi) {
    stop();
    DesktopLauncher.setConstants();
    LwjglApplicationConfiguration config = DesktopLauncher.config(new String[] {"" + width, "" + height});
    config.forceExit = false;
    config.overrideDensity = dpi;
    // Preferences live under the user's home; this points them into the working folder.
    config.preferencesDirectory = new File(System.getProperty("user.home")).getAbsoluteFile().toPath().relativize(new File(WORK, ".prefs").toPath()) + "/";
    // LwjglGraphics sets the viewport of a stale Gdx.gl before its new display has a context.
    Gdx.gl = Gdx.gl20 = null;
    // LwjglGraphics skips setting a mode of the last window's size, which LWJGL's Display reset
    // to the desktop's on destroy: every second window would fill the screen.
    LwjglNativesLoader.load();
    try {
      Display.setDisplayMode(new DisplayMode(width, height));
    } catch (LWJGLException e) {
      throw new RuntimeException(e);
    }
    application = new TestApplication(new App(), config);
    settle();
  }

  @AfterClass
  public static void stop() {
    if (application != null) {
      application.exit();
      try {
        application.join();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      application = null;
    }
  }

  /** Runs the call on the render thread and returns its result. */
  protected static <T> T run(Callable<T> call) {
    FutureTask<T> task = new FutureTask<T>(call);
    Gdx.app.postRunnable(task);
    try {
      return task.get(30, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected static void run(final Runnable runnable) {
    run(new Callable<Object>() {
      @Override
      public Object call() {
        runnable.run();
        return null;
      }
    });
  }

  /** Renders frames until no actor on the stage has an action left. */
  protected static void settle() {
    for (int i = 0; i < 200; i++) {
      boolean busy = run(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          Gdx.graphics.requestRendering();
          return hasActions(App.getStage().getRoot());
        }
      });
      if (!busy && i > 2)
        return;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** Renders frames until the condition, asked on the render thread, holds (15 s at most). */
  protected static void waitUntil(Callable<Boolean> condition) throws InterruptedException {
    for (int i = 0; i < 150 && !run(condition); i++)
      Thread.sleep(100);
    settle();
  }

  private static boolean hasActions(Actor actor) {
    if (actor.getActions().size > 0)
      return true;
    if (actor instanceof Group)
      for (Actor child : ((Group) actor).getChildren())
        if (hasActions(child))
          return true;
    return false;
  }

  /** Taps at a screen position (origin top left), as a finger would. */
  protected static void tap(final float x, final float y) {
    run(new Runnable() {
      @Override
      public void run() {
        App.getStage().touchDown((int) x, (int) y, 0, Buttons.LEFT);
        App.getStage().touchUp((int) x, (int) y, 0, Buttons.LEFT);
      }
    });
    settle();
  }

  /** Taps the centre of an actor on the stage. */
  protected static void tap(Actor actor) {
    tap(actor, actor.getWidth() / 2, actor.getHeight() / 2);
  }

  /** Taps an actor at a point in its own coordinates, measured from its top left corner as the
   * project's widgets draw. */
  protected static void tap(final Actor actor, final float x, final float yFromTop) {
    Vector2 p = run(new Callable<Vector2>() {
      @Override
      public Vector2 call() {
        return App.getStage().stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(x, actor.getHeight() - yFromTop)));
      }
    });
    tap(p.x, p.y);
  }

  /** Taps a tab of the category menu, on the top bar of a small screen or the side bar. */
  protected static void tapTab(TabSet.Tab tab) {
    TabWidget widget = find(TabWidget.class).get(0);
    int slot = TabSet.indexOf(tab);
    if (widget instanceof TabTop) {
      int slots = TabSet.Tab.BUYMORE.enabled ? 3 : 2;
      tap(widget, (slot + 0.5f) * widget.getWidth() / slots, widget.getHeight() / 2);
    } else {
      float buttonHeight = DesktopAppTest.<Float>field(widget, "buttonHeight");
      tap(widget, widget.getWidth() / 2, (slot + 0.5f) * buttonHeight);
    }
  }

  /** Taps OK or Cancel on the confirm dialog that is showing. */
  protected static void tapConfirm(boolean ok) {
    DialogConfirm dialog = find(DialogConfirm.class).get(0);
    Rect button = field(dialog, ok ? "okButton" : "cancelButton");
    tap(dialog, button.x + button.width / 2, button.y + button.height / 2);
  }

  /** Taps the action bar's item with this label: its icon, or else its row in the overflow menu
   * that the MENU key opens. */
  protected static void tapItem(final String label) {
    final ActionBar bar = App.getActionBar();
    Rect loc = run(new Callable<Rect>() {
      @Override
      public Rect call() {
        for (Object item : DesktopAppTest.<List<?>>field(bar, "icons"))
          if (label.equals(field(item, "text")))
            return field(item, "loc");
        return null;
      }
    });
    if (loc != null) {
      tap(bar, loc.x + loc.width / 2, loc.y + loc.height / 2);
      return;
    }
    key(Keys.MENU);
    for (DialogMenuButton button : find(DialogMenuButton.class))
      if (label.equals(field(field(button, "item"), "text"))) {
        tap(button);
        return;
      }
    throw new IllegalArgumentException(label);
  }

  /** Makes this pack the one played and shows its menu. */
  protected static void playPack(final int id) {
    run(new Runnable() {
      @Override
      public void run() {
        App.setPuzzlePack(id, true);
        App.refreshCategoryMenu();
      }
    });
    settle();
  }

  /** Opens a puzzle from the category menu by tapping its icon in the row of its category (or
   * its story, in a pack of individual stories), both counted from 0. */
  protected static void openPuzzle(int row, int icon) {
    CategoryLabel label = find(CategoryLabel.class).get(row);
    tap(find(label, com.badlogic.gdx.scenes.scene2d.ui.Image.class).get(icon));
  }

  /** A field of an object, private ones and those of its superclasses included. */
  @SuppressWarnings("unchecked")
  protected static <T> T field(Object object, String name) {
    for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(object);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
    throw new IllegalArgumentException(name);
  }

  protected static void key(final int keycode) {
    run(new Runnable() {
      @Override
      public void run() {
        App.getStage().keyDown(keycode);
        App.getStage().keyUp(keycode);
      }
    });
    settle();
  }

  /** Every actor of this type on the stage, in drawing order. */
  protected static <T extends Actor> List<T> find(Class<T> type) {
    return find(App.getStage().getRoot(), type);
  }

  /** Every actor of this type in the actor's tree, in drawing order. */
  protected static <T extends Actor> List<T> find(final Actor root, final Class<T> type) {
    return run(new Callable<List<T>>() {
      @Override
      public List<T> call() {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
      }
    });
  }

  @SuppressWarnings("unchecked")
  private static <T extends Actor> void collect(Actor actor, Class<T> type, List<T> found) {
    if (type.isInstance(actor))
      found.add((T) actor);
    if (actor instanceof Group) {
      Array<Actor> children = ((Group) actor).getChildren();
      for (int i = 0; i < children.size; i++)
        collect(children.get(i), type, found);
    }
  }

  /** The texts of every label on the stage. */
  protected static List<String> labelTexts() {
    List<String> texts = new ArrayList<String>();
    for (Label label : find(Label.class))
      texts.add(label.getText().toString());
    return texts;
  }
}
