package com.ellaria.logic.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.ellaria.core.AppConstants;
import com.ellaria.core.BuildTarget;
import com.ellaria.logic.App;
import com.facebook.Session;

/**
 * Hands the store and Facebook handlers for this activity to App, and routes activity results to
 * them. Subclasses set AppConstants before calling onCreate.
 */
public class IAPLauncher extends AndroidApplication {
  private GoogleManager googleManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The store follows the build target; other targets have no in-app purchases.
    if (BuildTarget.GOOGLE == AppConstants.BUILD_TARGET) {
      googleManager = new GoogleManager(this);
      App.setIAPHandler(googleManager);
    } else if (BuildTarget.AMAZON == AppConstants.BUILD_TARGET) {
      AmazonManager amazonManager = new AmazonManager(this);
      PurchasingManager.registerObserver(amazonManager);
      App.setIAPHandler(amazonManager);
    }
    App.setFacebookHandler(new FacebookManager(this));
  }

  public boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A purchase's request code is its pack id; the helpers ignore results that are not theirs.
    if (googleManager != null) {
      googleManager.purchaseCallback(requestCode, resultCode, data);
    }
    if (Session.getActiveSession() != null) {
      Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    if (googleManager != null) {
      googleManager.cleanup();
    }
    super.onDestroy();
  }
}
