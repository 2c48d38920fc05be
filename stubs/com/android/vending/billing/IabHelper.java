package com.android.vending.billing;

// Stand-in for the Google Play in-app billing helper: an unpaid store. Nothing is owned and every
// purchase fails, except SKUs a test marked owned with setOwned; only SKUs a test gave a price with
// setPrice have details. Setup and inventory answers reach their listeners later on the main
// looper. A purchase opens a purchase activity (action ACTION_PURCHASE) and finishes when its
// result is handed to handleActivityResult.

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
  public static final String ACTION_PURCHASE = "com.android.vending.billing.stub.PURCHASE";

  private static final Set<String> owned = new HashSet<String>();
  private static final Map<String, String> prices = new HashMap<String, String>();

  /** Guards the helper's state; callers hold it while disposing. */
  public final Object lock = new Object();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private int operations = 0;
  private boolean disposed = false;
  private int purchaseRequestCode;
  private String purchaseSku;
  private OnIabPurchaseFinishedListener purchaseListener;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inv);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  /** The key only checks signatures of real store purchases; the stand-in makes none. */
  public IabHelper(Context ctx, String base64PublicKey) {
  }

  /** Test hook: the test account owns this SKU, and buying it succeeds. */
  public static synchronized void setOwned(String sku) {
    owned.add(sku);
  }

  /** Test hook: the store lists this SKU at this price. */
  public static synchronized void setPrice(String sku, String price) {
    prices.put(sku, price);
  }

  /** Test hook: back to nothing owned and no prices. */
  public static synchronized void reset() {
    owned.clear();
    prices.clear();
  }

  private static synchronized boolean isOwned(String sku) {
    return owned.contains(sku);
  }

  public void startSetup(final OnIabSetupFinishedListener listener) {
    post(new Runnable() {
      @Override
      public void run() {
        listener.onIabSetupFinished(new IabResult(true));
      }
    });
  }

  public boolean operationInProgress() {
    synchronized (lock) {
      return operations > 0;
    }
  }

  public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                  final QueryInventoryFinishedListener listener) {
    synchronized (lock) {
      ++operations;
    }
    post(new Runnable() {
      @Override
      public void run() {
        Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
          inv.ownedSkus.addAll(owned);
          if (querySkuDetails) {
            Set<String> skus = new LinkedHashSet<String>(owned);
            if (moreSkus != null) {
              skus.addAll(moreSkus);
            }
            for (String sku : skus) {
              if (prices.containsKey(sku)) {
                inv.details.put(sku, new SkuDetails(prices.get(sku)));
              }
            }
          }
        }
        synchronized (lock) {
          --operations;
        }
        listener.onQueryInventoryFinished(new IabResult(true), inv);
      }
    });
  }

  public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                 OnIabPurchaseFinishedListener listener) {
    synchronized (lock) {
      ++operations;
      purchaseRequestCode = requestCode;
      purchaseSku = sku;
      purchaseListener = listener;
    }
    act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
  }

  /**
   * Finishes the purchase flow whose request code this is: it succeeds only for an owned SKU with
   * RESULT_OK. Returns false for any other activity result.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    OnIabPurchaseFinishedListener listener;
    String sku;
    synchronized (lock) {
      if (purchaseListener == null || requestCode != purchaseRequestCode) {
        return false;
      }
      listener = purchaseListener;
      sku = purchaseSku;
      purchaseListener = null;
      --operations;
    }
    if (resultCode == Activity.RESULT_OK && isOwned(sku)) {
      listener.onIabPurchaseFinished(new IabResult(true), new Purchase(sku));
    } else {
      listener.onIabPurchaseFinished(new IabResult(false), null);
    }
    return true;
  }

  /** A disposed helper calls no listener again. */
  public void dispose() {
    synchronized (lock) {
      disposed = true;
      purchaseListener = null;
      operations = 0;
    }
  }

  private void post(final Runnable answer) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (lock) {
          if (disposed) {
            return;
          }
        }
        answer.run();
      }
    });
  }
}
