package com.ellaria.logic.desktop;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.ellaria.core.AppConstants;
import com.ellaria.core.BuildTarget;
import com.ellaria.logic.App;
import com.ellaria.logic.BuildConfig;
import com.ellaria.standin.LocalFacebook;

/**
 * Desktop start: sets the AppConstants the Android launcher sets and runs App in a window. Run it
 * from a working folder of its own, since App keeps its saves and downloaded data there.
 */
public class DesktopLauncher {

  public static void main(String[] args) {
    setConstants();
    new LwjglApplication(new App(), config(args));
  }

  public static void setConstants() {
    AppConstants.BUILD_TARGET = BuildTarget.GOOGLE;
    AppConstants.FLURRY_ID = "YOUR_FLURRY_API_KEY";
    AppConstants.APP_VERSION = "1.12.207";
    AppConstants.DEBUG = false;
    AppConstants.INITIAL_PUZZLE_PACK = 0;
    AppConstants.ENCRYPTED_GOOGLE_IAP_KEY = BuildConfig.ENCRYPTED_GOOGLE_IAP_KEY;
    // The same name as res/values/strings.xml app_name on Android.
    AppConstants.APP_NAME = "Logic Puzzles";
    // The desktop has no Facebook SDK: the cloud account signs in the local player.
    App.setFacebookHandler(new LocalFacebook());
  }

  public static LwjglApplicationConfiguration config(String[] args) {
    LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
    config.title = AppConstants.APP_NAME;
    // Window size as "width height", portrait by default.
    config.width = args.length > 1 ? Integer.parseInt(args[0]) : 480;
    config.height = args.length > 1 ? Integer.parseInt(args[1]) : 800;
    return config;
  }
}
