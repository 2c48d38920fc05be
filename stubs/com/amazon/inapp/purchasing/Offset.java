package com.amazon.inapp.purchasing;

// Stand-in for the Amazon In-App Purchasing SDK v1: where a purchase-updates request starts in the
// receipt history.

public enum Offset {
  BEGINNING
}
