package com.amazon.inapp.purchasing;

// Stand-in for the Amazon In-App Purchasing SDK v1: base class of an app's purchasing observer.

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver {
  public BasePurchasingObserver(Context context) {
  }
}
