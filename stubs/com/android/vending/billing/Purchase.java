package com.android.vending.billing;

// Stand-in for the Google Play billing helper's record of a finished purchase.

public class Purchase {
  private final String sku;

  Purchase(String sku) {
    this.sku = sku;
  }

  public String getSku() {
    return sku;
  }
}
