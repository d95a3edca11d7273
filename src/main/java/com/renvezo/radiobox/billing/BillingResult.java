package com.renvezo.radiobox.billing;

import com.android.billingclient.api.BillingClient;

/**
 * Outcome of a billing step, from the Play billing response code.
 */
public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public boolean isSuccess() {
        return responseCode == BillingClient.BillingResponse.OK;
    }
}
