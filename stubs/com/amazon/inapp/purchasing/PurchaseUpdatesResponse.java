package com.amazon.inapp.purchasing;

// Stand-in for the Amazon In-App Purchasing SDK v1: the receipts the player holds.

import java.util.Set;

public class PurchaseUpdatesResponse {
  private final PurchaseUpdatesRequestStatus status;
  private final Set<Receipt> receipts;

  public enum PurchaseUpdatesRequestStatus {
    SUCCESSFUL, FAILED
  }

  PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts) {
    this.status = status;
    this.receipts = receipts;
  }

  public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
    return status;
  }

  public Set<Receipt> getReceipts() {
    return receipts;
  }
}
