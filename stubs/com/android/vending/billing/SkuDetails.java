package com.android.vending.billing;

// Stand-in for the Google Play billing helper's listing of a SKU: its price.

public class SkuDetails {
  private final String price;

  SkuDetails(String price) {
    this.price = price;
  }

  public String getPrice() {
    return price;
  }
}
