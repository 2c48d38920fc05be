/*
 * Android entry activity that fills the shared AppConstants, optionally turns on StrictMode, and
 * starts the libGDX App; it also ties a Flurry analytics session to the activity's start and stop.
 */
package com.ellaria.logic.android;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.ellaria.core.AppConstants;
import com.ellaria.core.BuildTarget;
import com.ellaria.logic.App;
import com.ellaria.logic.BuildConfig;
import com.flurry.android.FlurryAgent;

import java.util.Locale;

public class AndroidLauncher extends IAPLauncher {
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Uppercasing with Locale.US avoids locale-specific case rules, so the name resolves to
    // BuildTarget.GOOGLE on any device.
    AppConstants.BUILD_TARGET = BuildTarget.valueOf("google".toUpperCase(Locale.US));
    AppConstants.FLURRY_ID = "YOUR_FLURRY_API_KEY";
    AppConstants.APP_VERSION = "1.12.207";
    AppConstants.DEBUG = false;
    AppConstants.INITIAL_PUZZLE_PACK = 0;
    // The encrypted IAP key is copied only for the Google target.
    if (BuildTarget.GOOGLE == AppConstants.BUILD_TARGET) {
      AppConstants.ENCRYPTED_GOOGLE_IAP_KEY = BuildConfig.ENCRYPTED_GOOGLE_IAP_KEY;
    }
    
    Resources res = getResources();
    AppConstants.APP_NAME = res.getString(res.getIdentifier("app_name", "string", getPackageName()));

    // Constants are set before super.onCreate and initialize so that the App created below already
    // sees them.
    super.onCreate(savedInstanceState);

    // In debug builds on API 10 or later, network use on the main thread raises a dialog and VM
    // policy violations are logged.
    if (AppConstants.DEBUG && Build.VERSION.SDK_INT >= 10) {
      StrictMode.ThreadPolicy.Builder tBuilder = new StrictMode.ThreadPolicy.Builder();
      tBuilder.detectNetwork();
      tBuilder.penaltyDialog();
      StrictMode.setThreadPolicy(tBuilder.build());
      StrictMode.VmPolicy.Builder vBuilder = new StrictMode.VmPolicy.Builder();
      vBuilder.detectAll();
      vBuilder.penaltyLog();
      StrictMode.setVmPolicy(vBuilder.build());
    }

    AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
    initialize(new App(), cfg);
  }

  @Override
  public void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, AppConstants.FLURRY_ID);
    // The analytics handler is installed each time the activity starts, after the session opens.
    App.setFlurryHandler(new FlurryManager());
  }

  @Override
  public void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  @Override
  public void onLowMemory() {
    Gdx.app.log("info", "Android onLowMemory called");
  }

}
