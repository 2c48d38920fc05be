package com.amazon.inapp.purchasing;

// Stand-in for the Amazon In-App Purchasing SDK v1: the answer to one purchase request.

public class PurchaseResponse {
  private final PurchaseRequestStatus status;
  private final Receipt receipt;

  public enum PurchaseRequestStatus {
    SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
  }

  PurchaseResponse(PurchaseRequestStatus status, Receipt receipt) {
    this.status = status;
    this.receipt = receipt;
  }

  public PurchaseRequestStatus getPurchaseRequestStatus() {
    return status;
  }

  /** Null unless the purchase succeeded. */
  public Receipt getReceipt() {
    return receipt;
  }
}
