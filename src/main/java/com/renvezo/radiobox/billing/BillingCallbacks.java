/*
 * Listener types through which BillingHelper delivers setup and purchase outcomes as BillingResult
 * values.
 */
package com.renvezo.radiobox.billing;

/**
 * Results that BillingHelper reports.
 */
public interface BillingCallbacks {
    interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result);
    }
}
