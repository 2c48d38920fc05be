package com.amazon.inapp.purchasing;

// Stand-in for the Amazon In-App Purchasing SDK v1: proof that the player holds a SKU.

public class Receipt {
  private final String sku;
  private final Item.ItemType itemType;

  Receipt(String sku, Item.ItemType itemType) {
    this.sku = sku;
    this.itemType = itemType;
  }

  public String getSku() {
    return sku;
  }

  public Item.ItemType getItemType() {
    return itemType;
  }
}
