/*
 * Starts billing setup when the screen is created and launches the purchase flow once setup
 * succeeds. A failed setup or any purchase outcome ends in one toast and closes the screen. The
 * helper is disposed in onDestroy.
 */
package com.renvezo.radiobox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.naij.radio.R;
import com.renvezo.radiobox.billing.BillingCallbacks;
import com.renvezo.radiobox.billing.BillingHelper;
import com.renvezo.radiobox.billing.BillingResult;

/**
 * Buys the no-ads product that PRODUCT_NOAD_SKU names; a completed purchase turns ads off.
 */
public class PurchaseActivity extends AppCompatActivity implements
        BillingCallbacks.OnSetupFinishedListener, BillingCallbacks.OnPurchaseFinishedListener {
    private BillingHelper billingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingHelper = new BillingHelper(this, this);
        billingHelper.startSetup(this);
    }

    @Override
    public void onDestroy() {
        billingHelper.dispose();
        super.onDestroy();
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        // A failed setup is routed through onPurchaseFinished, so the user sees the failure
        // message and the screen closes instead of staying empty.
        if (result.isSuccess())
            billingHelper.launchPurchaseFlow(this);
        else
            onPurchaseFinished(result);
    }

    @Override
    public void onPurchaseFinished(BillingResult result) {
        Toast.makeText(this, result.isSuccess() ? R.string.purchase_done : R.string.purchase_failed,
                Toast.LENGTH_LONG).show();
        finish();
    }
}
