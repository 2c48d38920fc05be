/*
 * Contract for in-app purchases: buying an item by index and restoring earlier purchases.
 */
package com.ellaria.iap;

public interface IAPInterface {

    void buy(final int purchaseIndex);

    void restorePurchasedProducts();

    boolean manualProductsRestore();

}
