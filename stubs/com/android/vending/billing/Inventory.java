package com.android.vending.billing;

// Stand-in for the Google Play billing helper's inventory: owned SKUs and the details of listed
// SKUs.

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
  final ArrayList<String> ownedSkus = new ArrayList<String>();
  final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

  /** An ArrayList at run time. */
  public List<String> getAllOwnedSkus() {
    return new ArrayList<String>(ownedSkus);
  }

  public boolean hasDetails(String sku) {
    return details.containsKey(sku);
  }

  public SkuDetails getSkuDetails(String sku) {
    return details.get(sku);
  }
}
