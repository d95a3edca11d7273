/*
 * Exercises ad views and the no-ads purchase under Robolectric. InterstitialActivity is built
 * directly with a comma-separated order of remote-config key names and an optional type to skip,
 * and the tests check the single view that lands in its container. Station page tests first run
 * the full load and start the media session host, and tearDown stops that host. The purchase tests
 * use the test build's BillingClient: recordPurchase plants a purchase, and passing null clears it
 * afterwards.
 */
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
import com.renvezo.radiobox.MainActivity;
import com.renvezo.radiobox.MainActivityTest;
import com.renvezo.radiobox.MediaSessionHost;
import com.renvezo.radiobox.PurchaseActivity;
import com.renvezo.radiobox.StationPagesActivity;
import com.renvezo.radiobox.TestHost;
import com.renvezo.radiobox.WorkService;
import com.renvezo.radiobox.Worker;
import com.renvezo.radiobox.player.PlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Ads and the no-ads purchase, on the ids the app's remote-config defaults ship. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        MediaSessionHost.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * order lists remote-config keys in the order networks are tried; skipType names a type to
     * pass over. idle() lets the loads finish before the checks.
     */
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
        // Fails unless the container is visible and holds exactly one child.
        ViewGroup container = activity.findViewById(R.id.container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0);
    }

    /** The banner container of a station page opened on loaded data. */
    private ViewGroup stationBannerContainer() throws Exception {
        // Same preparation as StationPagesActivityTest's setUp: server, full load, then the media
        // session host, before station 101's page is built.
        TestHost.start();
        WorkService.start(app, Worker.createLoadFullIntent());
        TestHost.runServices();
        MediaSessionHost.start(PlaybackService.class);
        Intent intent = new Intent(app, StationPagesActivity.class)
                .putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", 101);
        StationPagesActivity activity = Robolectric.buildActivity(StationPagesActivity.class, intent).setup().get();
        idle();
        return activity.findViewById(R.id.bannerContainer);
    }

    @Test
    @Config(shadows = MediaSessionHost.Controller.class)
    public void stationPageShowsBannerOfFirstNetworkInStationOrder() throws Exception {
        ViewGroup container = stationBannerContainer();
        // The station page shows one banner, and its view is an AdView of the first network in the
        // station's ad order.
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    @Config(shadows = MediaSessionHost.Controller.class)
    public void noAdsStationPageLoadsNoBanner() throws Exception {
        // The no-ads flag is set before the page is built, so the container stays GONE and empty.
        app.setNoAd(true);
        ViewGroup container = stationBannerContainer();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void bannerComesFromFirstNetworkThatLoadsInOrder() {
        // InMobi can't use the shipped placement id "1"; Audience Network, next in order, loads.
        InterstitialActivity activity = interstitial(
                "IM_BANNER_PLACEMENT_ID,FB_BANNER_PLACEMENT_ID,AM_BANNER_UNIT_ID", null);
        View banner = banner(activity);
        assertTrue(banner instanceof com.facebook.ads.AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The progress view is hidden once a banner has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void nativeAdsRenderTheirViews() {
        // The first native ad keeps its text in a headline child, while the second ad's view is
        // itself a TextView, so the two casts differ.
        View ad = banner(interstitial("AM_NATIVE2_UNIT_ID", null));
        assertEquals("Ad · AdMob", ((android.widget.TextView) ad.findViewById(R.id.headline)).getText().toString());
        ad = banner(interstitial("FB_NATIVE_PLACEMENT_ID", null));
        assertEquals("Ad · Audience Network", ((android.widget.TextView) ad).getText().toString());
    }

    @Test
    public void exhaustedOrderHidesContainer() {
        // No key in this order yields a banner, so the container is hidden and left empty.
        InterstitialActivity activity = interstitial("IM_BANNER_PLACEMENT_ID,UNKNOWN,AM_BANNER_UNIT_ID_2", null);
        ViewGroup container = activity.findViewById(R.id.container);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void interstitialSkipsLastShownTypeClosesAndOpensPurchase() {
        // With a skip type given, the banner shown comes from the second key, not the first.
        InterstitialActivity activity = interstitial("AM_BANNER_UNIT_ID,FB_BANNER_PLACEMENT_ID", "AM_BANNER_UNIT_ID_2");
        assertTrue(banner(activity) instanceof com.facebook.ads.AdView);

        // The remove button starts PurchaseActivity, and close finishes the interstitial.
        activity.findViewById(R.id.remove).performClick();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseAgainstStoreEndsUnpaidAndAdsStay() {
        // Against the test build's store, the purchase flow finishes itself with the
        // purchase_failed toast and leaves ads on.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isNoAd());
    }

    /**
     * A fresh MainActivity is built on each call, so its options menu reflects the purchase state
     * at that moment.
     */
    private boolean purchaseItemShown() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.runServices();
        idle();
        return shadowOf(activity).getOptionsMenu().findItem(R.id.actionPurchase).isVisible();
    }

    @Test
    @Config(shadows = {MainActivityTest.SearchableShadow.class, MediaSessionHost.Controller.class})
    public void purchaseItemShowsUntilStartFindsARecordedPurchaseAndTurnsAdsOff() throws Exception {
        TestHost.start();
        MediaSessionHost.start(PlaybackService.class);
        assertTrue(purchaseItemShown());
        assertFalse(app.isNoAd());
        // Records a purchase of the no-ads SKU named in remote config, so the next start finds it,
        // hides the item and turns ads off.
        BillingClient.recordPurchase(app.getConfigString("PRODUCT_NOAD_SKU", null));
        try {
            assertFalse(purchaseItemShown());
            assertTrue(app.isNoAd());
        } finally {
            // Clears the recorded purchase even if an assertion fails, so later tests in the same
            // JVM see no purchase.
            BillingClient.recordPurchase(null);
        }
    }
}
