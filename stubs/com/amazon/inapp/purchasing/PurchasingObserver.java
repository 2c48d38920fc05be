package com.amazon.inapp.purchasing;

// Stand-in for the Amazon In-App Purchasing SDK v1: the observer that receives the store's answers.

public interface PurchasingObserver {
  void onSdkAvailable(boolean isSandboxMode);

  void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);

  void onPurchaseResponse(PurchaseResponse response);

  void onItemDataResponse(ItemDataResponse response);
}
