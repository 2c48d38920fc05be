/*
 * Connects the Amazon in-app purchasing SDK to the game's packs: purchase requests go out through
 * PurchasingManager, and results come back as observer callbacks. Once the SDK reports it is
 * ready, the full purchase history is requested from the beginning, along with prices for every
 * known IAP key. Entitled receipts from either a restore or a fresh purchase become pack unlocks
 * through enableUpdate, and returned prices are handed to Packs. Each change to Packs or App is
 * posted with Gdx.app.postRunnable so that it runs on the render thread.
 */
package com.ellaria.logic.android;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.ArrayMap;
import com.ellaria.core.DialogInfo;
import com.ellaria.iap.IAPInterface;
import com.ellaria.logic.App;
import com.ellaria.logic.Packs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonManager extends BasePurchasingObserver implements IAPInterface {
    private IAPLauncher sourceActivity;
    
    public AmazonManager(IAPLauncher sourceActivity) {
        super(sourceActivity);
        this.sourceActivity = sourceActivity;
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        restorePurchasedProducts();

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The key collection is copied into a HashSet because initiateItemDataRequest
                // takes a Set.
                Set<String> iapkeys = new HashSet<String>(Packs.get().iapKeys());
                PurchasingManager.initiateItemDataRequest(iapkeys);
            }
        });
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response != null && response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
            Receipt receipts[] = response.getReceipts().toArray(new Receipt[0]);
            for (int i = 0; i < receipts.length; ++i) {
                // Restored entitlements unlock packs without opening the pack menu; other item
                // types are skipped.
                if (receipts[i].getItemType() == Item.ItemType.ENTITLED) {
                    enableUpdate(receipts[i].getSku(), false);
                }
            }
        }
    }

    @Override
    public void buy(int id) {
        // Without a network, only an apology dialog is shown and no request is made.
        if (!sourceActivity.isNetworkAvailable()) {
            DialogInfo dialog = new DialogInfo("I'm sorry, I cannot connect to the Amazon App Store at this time to complete your purchase. Please try again when you have network connectivity.");
            dialog.show();

        } else {
            PurchasingManager.initiatePurchaseRequest(Packs.get(id).iapkey());
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (response != null) {
            // An already-owned item triggers a full purchase-history refresh, and that response
            // then unlocks the item through onPurchaseUpdatesResponse without the pack menu.
            if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
                App.logEvent("purchaseRepeat");
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
                
            } else if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL &&
                            response.getReceipt().getItemType() == Item.ItemType.ENTITLED) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sku", response.getReceipt().getSku());
                App.logEvent("purchase", params);
                
                // A fresh purchase unlocks the pack and asks for the pack menu to be shown.
                enableUpdate(response.getReceipt().getSku(), true);
            }
        }
    }

    private void enableUpdate(final String sku, final boolean showPackMenu) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                int id = Packs.get().idFromIAPKey(sku);
                // SKUs that match no pack give -1 and are ignored.
                if (id != -1) {
                    App.enablePuzzlePack(id, showPackMenu);
                    if (showPackMenu) {
                        // Requests a frame so the newly opened menu gets drawn.
                        Gdx.graphics.requestRendering();
                    }
                }
            }
        });
    }

    @Override
    public boolean manualProductsRestore() {
        // Restores are not manual here because onSdkAvailable already requests the full purchase
        // history.
        return false;
    }

    @Override
    public void restorePurchasedProducts() {
        // ensure receipts up-to-date with server
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response) {
        if (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL) {
            Map<String, Item> items = response.getItemData();
            Set<String> iapkeys = items.keySet();
            // Sized to the item count; for example, two returned items give two sku-to-price
            // entries, which are passed to Packs.setPrices on the render thread.
            final ArrayMap<String, String> iapkeyPrices = new ArrayMap<String, String>(items.size());
            for (String sku : iapkeys) {
                iapkeyPrices.put(sku, items.get(sku).getPrice());
            }
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Packs.setPrices(iapkeyPrices);
                }
            });
        }
    }
}
