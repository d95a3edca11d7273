/*
 * Wraps the Play BillingClient for the no-ads product, whose SKU is read from the app config key
 * PRODUCT_NOAD_SKU. startSetup connects and reports through the setup listener. After that,
 * queryPurchases checks owned purchases and launchPurchaseFlow starts a new one, and a matching
 * SKU sets the app's no-ad flag. Purchase outcomes reach the listener passed to the constructor.
 */
package com.renvezo.radiobox.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.renvezo.radiobox.Application;

import java.util.List;

/**
 * Play billing for the no-ads product (PRODUCT_NOAD_SKU): owning it turns ads off.
 */
public final class BillingHelper implements BillingClientStateListener, PurchasesUpdatedListener {
    private final Application app;
    private final BillingCallbacks.OnPurchaseFinishedListener purchaseListener;
    private final BillingClient client;
    /**
     * Replaced on each startSetup call, so only the latest listener hears onBillingSetupFinished.
     */
    private BillingCallbacks.OnSetupFinishedListener setupListener;

    public BillingHelper(Context context, BillingCallbacks.OnPurchaseFinishedListener purchaseListener) {
        app = (Application) context.getApplicationContext();
        this.purchaseListener = purchaseListener;
        // This object is the purchases listener, so completed purchase flows come back through
        // onPurchasesUpdated.
        client = BillingClient.newBuilder(context).setListener(this).build();
    }

    public void startSetup(BillingCallbacks.OnSetupFinishedListener listener) {
        setupListener = listener;
        client.startConnection(this);
    }

    /** Turns ads off when sku, or the no-ads product when sku is null, has been bought. */
    public void queryPurchases(String sku) {
        Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.INAPP);
        // A non-OK response leaves the no-ad flag unchanged and reports nothing.
        if (result.getResponseCode() == BillingClient.BillingResponse.OK)
            applyPurchases(result.getPurchasesList(), sku != null ? sku : noAdSku());
    }

    /** Buys the no-ads product. */
    public void launchPurchaseFlow(Activity activity) {
        int responseCode = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setSku(noAdSku()).setType(BillingClient.SkuType.INAPP).build());
        // A flow that fails to start is reported as a purchase result with no purchases, so the
        // listener still receives the response code.
        if (responseCode != BillingClient.BillingResponse.OK)
            onPurchasesUpdated(responseCode, null);
    }

    public void dispose() {
        client.endConnection();
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        if (setupListener != null)
            setupListener.onSetupFinished(new BillingResult(responseCode));
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // The listener receives OK when the no-ads product is among the purchases, and otherwise
        // the original response code.
        boolean bought = responseCode == BillingClient.BillingResponse.OK
                && applyPurchases(purchases, noAdSku());
        if (purchaseListener != null)
            purchaseListener.onPurchaseFinished(new BillingResult(bought
                    ? BillingClient.BillingResponse.OK : responseCode));
    }

    private String noAdSku() {
        return app.getConfigString("PRODUCT_NOAD_SKU", null);
    }

    private boolean applyPurchases(List<Purchase> purchases, String sku) {
        // A null list counts as no purchase. A null config SKU never matches, since equals(null)
        // is false.
        if (purchases != null)
            for (Purchase purchase : purchases)
                if (purchase.getSku().equals(sku)) {
                    // Stops at the first match; the flag is only ever set to true here.
                    app.setNoAd(true);
                    return true;
                }
        return false;
    }
}
