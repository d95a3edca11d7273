package com.renvezo.radiobox.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.naij.radio.R;
import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.PurchaseActivity;
import com.renvezo.radiobox.billing.BillingCallbacks;
import com.renvezo.radiobox.billing.BillingHelper;
import com.renvezo.radiobox.billing.BillingResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Ads and the no-ads purchase, on the ids the app's remote-config defaults ship. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InterstitialActivity interstitial(String order, String skipType) {
        Intent intent = new Intent(app, InterstitialActivity.class)
                .putExtra("com.renvezo.radiobox.ads.InterstitialActivity.KEY_BANNER_ORDER", order)
                .putExtra("com.renvezo.radiobox.ads.InterstitialActivity.KEY_SKIP_BANNER_TYPE", skipType);
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The one banner shown in the activity's container. */
    private static View banner(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0);
    }

    @Test
    public void bannerComesFromFirstNetworkThatLoadsInOrder() {
        // InMobi can't use the shipped placement id "1"; Audience Network, next in order, loads.
        InterstitialActivity activity = interstitial(
                "IM_BANNER_PLACEMENT_ID,FB_BANNER_PLACEMENT_ID,AM_BANNER_UNIT_ID", null);
        View banner = banner(activity);
        assertTrue(banner instanceof com.facebook.ads.AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void nativeAdsRenderTheirViews() {
        View ad = banner(interstitial("AM_NATIVE2_UNIT_ID", null));
        assertEquals("Ad · AdMob", ((android.widget.TextView) ad.findViewById(R.id.headline)).getText().toString());
        ad = banner(interstitial("FB_NATIVE_PLACEMENT_ID", null));
        assertEquals("Ad · Audience Network", ((android.widget.TextView) ad).getText().toString());
    }

    @Test
    public void exhaustedOrderHidesContainer() {
        InterstitialActivity activity = interstitial("IM_BANNER_PLACEMENT_ID,UNKNOWN,AM_BANNER_UNIT_ID_2", null);
        ViewGroup container = activity.findViewById(R.id.container);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void interstitialSkipsLastShownTypeClosesAndOpensPurchase() {
        InterstitialActivity activity = interstitial("AM_BANNER_UNIT_ID,FB_BANNER_PLACEMENT_ID", "AM_BANNER_UNIT_ID_2");
        assertTrue(banner(activity) instanceof com.facebook.ads.AdView);

        activity.findViewById(R.id.remove).performClick();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseAgainstStoreEndsUnpaidAndAdsStay() {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isNoAd());
    }

    @Test
    public void recordedPurchaseTurnsAdsOffAfterQuery() {
        BillingClient.recordPurchase(app.getConfigString("PRODUCT_NOAD_SKU", null));
        try {
            // As MainActivity does: query purchases once setup succeeds.
            final BillingHelper helper = new BillingHelper(app, null);
            helper.startSetup(new BillingCallbacks.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    if (result.isSuccess())
                        helper.queryPurchases(null);
                }
            });
            assertFalse(app.isNoAd());
            idle();
            assertTrue(app.isNoAd());
        } finally {
            BillingClient.recordPurchase(null);
        }
    }
}
