package com.amazon.inapp.purchasing;

// Stand-in for the Amazon In-App Purchasing SDK v1: an unpaid store. It holds no receipts and
// fails every purchase, except for SKUs a test marked owned with setOwned; only SKUs a test gave a
// price with setPrice are available. Answers reach the observer later on the main looper.

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager {
  private static PurchasingObserver observer;
  /** SKUs the test account may hold; a purchase of one succeeds once. */
  private static final Set<String> owned = new HashSet<String>();
  /** Owned SKUs already bought through a purchase request. */
  private static final Set<String> bought = new HashSet<String>();
  private static final Map<String, String> prices = new HashMap<String, String>();

  private PurchasingManager() {
  }

  /** Test hook: the test account holds this SKU. */
  public static synchronized void setOwned(String sku) {
    owned.add(sku);
  }

  /** Test hook: the catalogue offers this SKU at this price. */
  public static synchronized void setPrice(String sku, String price) {
    prices.put(sku, price);
  }

  /** Test hook: back to no observer, nothing owned and no prices. */
  public static synchronized void reset() {
    observer = null;
    owned.clear();
    bought.clear();
    prices.clear();
  }

  public static synchronized void registerObserver(PurchasingObserver purchasingObserver) {
    observer = purchasingObserver;
    final PurchasingObserver o = purchasingObserver;
    post(new Runnable() {
      @Override
      public void run() {
        // No real money moves here, so the store reports itself as a sandbox.
        o.onSdkAvailable(true);
      }
    });
  }

  public static synchronized void initiateItemDataRequest(Set<String> skus) {
    final Map<String, Item> items = new HashMap<String, Item>();
    for (String sku : skus) {
      if (prices.containsKey(sku)) {
        items.put(sku, new Item(prices.get(sku)));
      }
    }
    final ItemDataResponse.ItemDataRequestStatus status = items.size() == skus.size()
        ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
        : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
    final PurchasingObserver o = observer;
    post(new Runnable() {
      @Override
      public void run() {
        o.onItemDataResponse(new ItemDataResponse(status, items));
      }
    });
  }

  public static synchronized void initiatePurchaseRequest(String sku) {
    final PurchaseResponse response;
    if (bought.contains(sku)) {
      response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null);
    } else if (owned.contains(sku)) {
      bought.add(sku);
      response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
                                      new Receipt(sku, Item.ItemType.ENTITLED));
    } else {
      response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
    }
    final PurchasingObserver o = observer;
    post(new Runnable() {
      @Override
      public void run() {
        o.onPurchaseResponse(response);
      }
    });
  }

  /** Every receipt is sent whatever the offset: the stand-in keeps no history. */
  public static synchronized void initiatePurchaseUpdatesRequest(Offset offset) {
    final Set<Receipt> receipts = new HashSet<Receipt>();
    for (String sku : owned) {
      receipts.add(new Receipt(sku, Item.ItemType.ENTITLED));
    }
    final PurchasingObserver o = observer;
    post(new Runnable() {
      @Override
      public void run() {
        o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
            PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts));
      }
    });
  }

  /** Requests made before an observer is registered get no answer. */
  private static void post(Runnable answer) {
    if (observer != null) {
      new Handler(Looper.getMainLooper()).post(answer);
    }
  }
}
