/*
 * Connects the game to Google Play in-app billing through IabHelper. Construction starts setup; a
 * successful setup runs an inventory query. The query result unlocks owned packs and publishes
 * store prices to Packs. buy launches the purchase flow, and the activity must forward its result
 * to purchaseCallback so IabHelper can call onIabPurchaseFinished, which unlocks the bought pack.
 * Game-state changes are posted to the libGDX render thread, while the query is posted through the
 * Handler this object creates. The setup flag gates buying and restoring, and every caught
 * exception clears it.
 */
package com.ellaria.logic.android;

import android.content.Intent;
import android.os.Handler;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.ArrayMap;
import com.ellaria.core.AppConstants;
import com.ellaria.core.DialogInfo;
import com.ellaria.core.Pack;
import com.ellaria.core.Util;
import com.ellaria.iap.IAPInterface;
import com.ellaria.logic.App;
import com.ellaria.logic.Packs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoogleManager
    implements IabHelper.OnIabSetupFinishedListener,
               IabHelper.QueryInventoryFinishedListener,
               IabHelper.OnIabPurchaseFinishedListener,
               IAPInterface {
  GoogleManager(IAPLauncher sourceActivity) {
    this.sourceActivity = sourceActivity;
    setup = false;

    // Each piece of ENCRYPTED_GOOGLE_IAP_KEY is decrypted with Util.decrypt and the results are
    // joined in array order to form the key handed to IabHelper.
    String key = "";
    for (int i = 0; i < AppConstants.ENCRYPTED_GOOGLE_IAP_KEY.length; ++i) {
      key += Util.decrypt(AppConstants.ENCRYPTED_GOOGLE_IAP_KEY[i]);
    }

    try {
      // With no activity, or one that is finishing, no helper is created and setup stays false, so
      // buy and restorePurchasedProducts do nothing.
      if (sourceActivity != null && !sourceActivity.isFinishing()) {
        iap = new IabHelper(sourceActivity, key);
        if (iap != null) {
          iap.startSetup(this);
        }
      }
    } catch (Exception ex) {
      exceptionHandler(ex);
    }
  }

  @Override
  public void onIabSetupFinished(IabResult result) {
    try {
      if (result != null && result.isSuccess() && iap != null) {
        // Must be set before restorePurchasedProducts runs, because that method checks this flag
        // before querying.
        setup = true;

        // Sets the IAP manager 'listener' for when the products are received
        restorePurchasedProducts();
      }
    } catch (Exception ex) {
      exceptionHandler(ex);
    }
  }

  @Override
  public void onQueryInventoryFinished(final IabResult result,
                                       final Inventory inv) {
    HashMap<String, String> map = new HashMap<String, String>();
    try {
      if (result != null && inv != null && result.isSuccess()) {
        ArrayList<String> owned = (ArrayList<String>)inv.getAllOwnedSkus();
        for (int i = 0; i < owned.size(); ++i) {
          // Keys are the index as text, so two owned SKUs log as {"0": first, "1": second}.
          map.put(i + "", owned.get(i));
        }

        for (int i = 0; i < owned.size(); ++i) {
          // Passing false unlocks restored packs without opening the pack menu.
          enableUpdate(owned.get(i), false);
        }

        Gdx.app.postRunnable(new Runnable() {
          @Override
          public void run() {
            List<String> iapkeys = Packs.get().iapKeys();
            ArrayMap<String, String> iapkeyPrices =
                new ArrayMap<String, String>(iapkeys.size());
            for (int i = 0, n = iapkeys.size(); i < n; ++i) {
              String sku = iapkeys.get(i);
              // Only SKUs that the store returned details for get a price; other packs are left
              // out of the map.
              if (inv.hasDetails(sku)) {
                iapkeyPrices.put(sku, inv.getSkuDetails(sku).getPrice());
              }
            }

            Packs.setPrices(iapkeyPrices);
          }
        });
      }
      // Logged whether or not the query succeeded; on failure the map is empty.
      App.logEvent("customIAPLog", map);
    } catch (Exception ex) {
      App.logEvent("customIAPLogException", map);
      exceptionHandler(ex);
    }
  }

  public void buy(int id) {
    try {
      // The network check comes first and shows an apology dialog instead of starting a purchase.
      if (!sourceActivity.isNetworkAvailable()) {
        DialogInfo dialog = new DialogInfo("I'm sorry, I cannot connect to "
                                    + "Google Play at this time to complete "
                                    + "your purchase. Please try again when "
                                    + "you have network connectivity.");
        dialog.show();
      } else if (setup &&
          iap != null &&
          !iap.operationInProgress() &&
          sourceActivity != null &&
          !sourceActivity.isFinishing()) {

        Pack purchasePack = Packs.get(id);
        if (purchasePack == null) {
          App.logEvent("IAPMissingPack", "id", Integer.toString(id));
        } else {
          // The pack id doubles as the request code for the purchase flow.
          iap.launchPurchaseFlow(sourceActivity, Packs.get(id).iapkey(), id, this);
          App.logEvent("customIAPBuy");
        }
      }
    } catch (Exception ex) {
      exceptionHandler(ex);
    }
  }

  public void purchaseCallback(int requestCode, int resultCode, Intent data) {
    try {
      // IabHelper matches the request code and, for its own flow, calls onIabPurchaseFinished.
      iap.handleActivityResult(requestCode, resultCode, data);
    } catch (Exception ex) {
      exceptionHandler(ex);
    }
  }

  @Override
  public void onIabPurchaseFinished(IabResult result, Purchase info) {
    try {
      if (result != null && info != null && result.isSuccess()) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sku", info.getSku());
        App.logEvent("purchase", params);

        // Passing true opens the pack menu for a fresh purchase, unlike the silent unlock after a
        // restore.
        enableUpdate(info.getSku(), true);
      }
    } catch (Exception ex) {
      exceptionHandler(ex);
    }
  }

  public void cleanup() {
    if (setup) {
      synchronized (iap.lock) {
        iap.dispose();
      }
    }
  }

  private void enableUpdate(final String sku, final boolean showPackMenu) {
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        HashMap<String, String> map = new HashMap<String, String>();
        int id = Packs.get().idFromIAPKey(sku);
        map.put("idStarted", Integer.toString(id));
        // An id of -1 means the SKU maps to no pack; nothing is enabled, but the event is still
        // logged with idStarted and idEnded equal.
        if (id != -1) {
          App.enablePuzzlePack(id, showPackMenu);
          if (showPackMenu) {
            // Asks for a frame so the opened menu is drawn when rendering is not continuous.
            Gdx.graphics.requestRendering();
          }
        }

        map.put("idEnded", Integer.toString(id));
        App.logEvent("customIAPEnablePack", map);
      }
    });
  }

  private void exceptionHandler(Exception ex) {
    HashMap<String, String> map = new HashMap<String, String>();

    String text = ex.toString() + "\n\n";
    StackTraceElement[] trace = ex.getStackTrace();
    // Keeps at most the first 10 frames, each as Class.method(File:line), stored under keys l0 to
    // l9 and also appended to the error text.
    for (int i = 0; i < Math.min(trace.length, 10); ++i) {
      String tmp = trace[i].getClassName() + "." +
                   trace[i].getMethodName() + "(" +
                   trace[i].getFileName() + ":" +
                   trace[i].getLineNumber() + ")\n";
      text += tmp;
      map.put("l" + i, tmp);
    }

    // Once cleared, buy and restorePurchasedProducts stay inert for the rest of this object's
    // life, because nothing here sets the flag back to true.
    setup = false;

    App.logEvent("customIAPException", map);
    App.logError("googlePlayException", text, ex.getClass().getName());
  }

  @Override
  public boolean manualProductsRestore() {
    // Returns false; restoring here runs automatically from onIabSetupFinished instead.
    return false;
  }

  @Override
  public void restorePurchasedProducts() {
    if (setup &&
        iap != null &&
        !iap.operationInProgress() &&
        sourceActivity != null &&
        !sourceActivity.isFinishing()) {
        // The pack SKU list is read on the render thread, then the query is handed back to the
        // Handler's thread.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                final List<String> skuList = Packs.get().iapKeys();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The true argument asks for SKU details, which onQueryInventoryFinished
                        // needs to fill in prices.
                        iap.queryInventoryAsync(true, skuList, GoogleManager.this);
                    }
                });

            }
      });
    }
  }

  private final Handler handler = new Handler();
  private IAPLauncher sourceActivity;
  private boolean setup;
  private IabHelper iap;
}
