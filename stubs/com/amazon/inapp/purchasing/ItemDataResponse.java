package com.amazon.inapp.purchasing;

// Stand-in for the Amazon In-App Purchasing SDK v1: catalogue data for the requested SKUs.

import java.util.Map;

public class ItemDataResponse {
  private final ItemDataRequestStatus status;
  private final Map<String, Item> itemData;

  public enum ItemDataRequestStatus {
    SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
  }

  ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData) {
    this.status = status;
    this.itemData = itemData;
  }

  public ItemDataRequestStatus getItemDataRequestStatus() {
    return status;
  }

  /** The available SKUs only. */
  public Map<String, Item> getItemData() {
    return itemData;
  }
}
