package com.amazon.inapp.purchasing;

// Stand-in for the Amazon In-App Purchasing SDK v1: a catalogue item and its price.

public class Item {
  private final String price;

  public enum ItemType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
  }

  Item(String price) {
    this.price = price;
  }

  public String getPrice() {
    return price;
  }
}
