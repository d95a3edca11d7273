/*
 * Walks an ordered list of ad keys and shows, in a shared container, the first ad that loads. Each
 * key names an ad type, and its value in the application config supplies the unit id or data for
 * that network. loadNextBanner builds and starts the next usable banner, which reports back
 * through onAdLoaded or onAdFailedToLoad. A failure resumes the walk after the failed banner's
 * key, and running out of keys ends it with AdBanner.NO_AD. pendingBanner holds the banner most
 * recently started and currentBanner the one last reported loaded, and the lifecycle methods
 * forward pause, resume and destroy to both.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.Defaults;
import com.google.android.gms.analytics.HitBuilders;
import com.inmobi.sdk.InMobiSdk;

public class BannerMediator implements AdBanner.BannerListener {
    /**
     * Ad keys in priority order; findNextBanner resolves each to an AdType and searches for the
     * entry after a given key.
     */
    private final String[] bannerKeys;
    public final Application application;
    private final ViewGroup container;
    private final Context context;
    /**
     * Banner most recently started by loadNextBanner; once it loads, it can be the same object as
     * currentBanner.
     */
    AdBanner pendingBanner;
    /**
     * Banner that last reported loaded; onAdLoaded destroys the previous one when a different
     * banner replaces it.
     */
    public AdBanner currentBanner;
    /**
     * When set, findNextBanner skips one entry of this type and then clears the field, so that
     * type is passed over only once.
     */
    public AdBanner.AdType lastBannerType;
    /**
     * Gates the IM_NATIVE and IM_BANNER entries in loadNextBanner; it is true only when the
     * constructor initialised the InMobi SDK.
     */
    private final boolean inMobiEnabled;

    public BannerMediator(Context context, String[] bannerKeys, ViewGroup container) {
        this.context = context;
        this.bannerKeys = bannerKeys;
        this.container = container;

        application = (Application) context.getApplicationContext();
        // InMobi is initialised only on API 15 and above with a non-empty account id; otherwise
        // inMobiEnabled stays false and InMobi entries are skipped.
        String inMobiAccountId = application.getConfigString(
                "INMOBI_ACCOUNT_ID", Defaults.DEFAULT_VALUE);
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                && !TextUtils.isEmpty(inMobiAccountId)) {
            InMobiSdk.init(context, inMobiAccountId);
            inMobiEnabled = true;
        }
        else
            inMobiEnabled = false;
    }

    @Override
    public void onAdLoaded(AdBanner banner) {
        // A repeated load from the banner already current does not destroy it; any other previous
        // banner is torn down before it is replaced.
        if (currentBanner != null && currentBanner != banner)
            currentBanner.destroy();
        currentBanner = banner;

        String key = banner.getUnitId();
        Log.v("MediationBanner", "_onBannerLoaded: " + key);

        // The container is shown for any real banner and hidden when the unit id matches the NONE
        // key.
        if (AdBanner.AdType.NONE.key.equals(key))
            container.setVisibility(View.GONE);
        else
            container.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAdFailedToLoad(AdBanner banner, int error, String message) {
        // The failed banner is destroyed unless it is the one on screen, which stays visible while
        // later candidates load.
        if (banner != currentBanner)
            banner.destroy();
        // The walk resumes after the failed banner's own key, not from the start of the list.
        loadNextBanner(banner.getUnitId(), error, message);
    }

    public final void showLoading() {
        // Does nothing once a banner is current; otherwise the NONE key starts the walk from the
        // first list entry, and the message only goes to the log.
        if (currentBanner == null)
            loadNextBanner(AdBanner.AdType.NONE.key, 0, "loading...");
    }

    public final void resumeBanners() {
        if (currentBanner != null)
            currentBanner.resume();
        if (pendingBanner != null)
            pendingBanner.resume();
    }

    public final void pauseBanners() {
        if (currentBanner != null)
            currentBanner.pause();
        if (pendingBanner != null)
            pendingBanner.pause();
    }

    public final void destroyBanner() {
        if (currentBanner != null)
            currentBanner.destroy();
        // After a successful load pendingBanner is the same object as currentBanner, so this check
        // keeps one banner from being destroyed twice.
        if (pendingBanner != null && pendingBanner != currentBanner)
            pendingBanner.destroy();
    }

    /**
     * Skipped candidates do not recurse: a key with an empty config value, a type whose API level
     * is too low, and a banner that fails to construct each move key forward and loop again. Only
     * a constructed banner ends the loop, by being loaded; if it fails later, the walk comes back
     * here through onAdFailedToLoad.
     */
    public final void loadNextBanner(final String bannerKey, final int error, final String message) {
        String key = bannerKey;
        int lastError = error;
        String lastMessage = message;
        for ( ; ; ) {
            Log.v("MediationBanner", "_onBannerFailed: " + key + " (" + lastError + ": "
                    + lastMessage + ")");

            Pair<AdBanner.AdType, String> banner = findNextBanner(key);
            // With the list exhausted, the walk ends by passing AdBanner.NO_AD to onAdLoaded
            // instead of a failure.
            if (banner == null) {
                onAdLoaded(AdBanner.NO_AD);
                return;
            }

            AdBanner.AdType type = banner.first;
            String nextKey = banner.second;
            String data = application.getConfigString(nextKey, Defaults.DEFAULT_VALUE);
            // An entry without a config value is skipped; the 0 and "no value" only feed the next
            // log line.
            if (TextUtils.isEmpty(data)) {
                key = nextKey;
                lastError = 0;
                lastMessage = "no value";
                continue;
            }

            Log.v("MediationBanner", "_onBannerFailed: " + key
                    + "; next " + type + '/' + nextKey + '/' + data);

            // Any case that leaves this null, including a type with no case here, falls through to
            // the skip below.
            AdBanner newBanner = null;
            switch (type) {
                case AM_NATIVE2:
                    newBanner = new NativeAdBanner(context, nextKey, data);
                    break;
                case AM_BANNER:
                    newBanner = new AmBannerAd(context, nextKey, data);
                    break;
                case FB_NATIVE:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        newBanner = new FacebookNativeAd(context, nextKey, data);
                    break;
                case FB_BANNER:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        newBanner = new FacebookBannerAd(context, nextKey, data);
                    break;
                case TB_WIDGET:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        try {
                            // Errors of the two caught kinds are swallowed, leaving newBanner null
                            // so the walk moves to the next key.
                            newBanner = new TaboolaAd(context, nextKey, data);
                        }
                        catch (IllegalArgumentException | AndroidRuntimeException e) {
                            // try next banner
                        }
                    break;
                case CITATIS_BANNER:
                    newBanner = new CitatisBannerAd(context, nextKey, data, container);
                    // The Citatis entry is logged to analytics and to the tracker as soon as it is
                    // created, before it loads.
                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putString("content_type", "citatisBanner");
                    analyticsBundle.putString("item_id", data);
                    application.analytics.logEvent("select_content", analyticsBundle);

                    application.tracker.set("&cd", "interstitial");
                    application.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("click")
                            .setLabel("citatisBanner")
                            .set("item_id", data)
                            .build());
                    break;
                case MP_NATIVE:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        newBanner = new MoPubNativeAd(context, nextKey, data);
                    break;
                case MP_BANNER:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        newBanner = new MoPubBannerAd(context, nextKey, data);
                    break;
                case IM_NATIVE:
                    if (!inMobiEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        break;
                    try {
                        // The config value must parse as a positive long; zero, negative or
                        // non-numeric values skip this entry.
                        long inMobiAdId = Long.parseLong(data);
                        if (inMobiAdId > 0)
                            newBanner = new InMobiNativeAd(context, nextKey, inMobiAdId);
                    }
                    catch (NumberFormatException e) {
                        // bad data
                    }
                    break;
                case IM_BANNER:
                    if (!inMobiEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        break;
                    try {
                        long inMobiAdId = Long.parseLong(data);
                        if (inMobiAdId > 0)
                            newBanner = new InMobiBannerAd(context, nextKey, inMobiAdId);
                    }
                    catch (NumberFormatException e) {
                        // bad data
                    }
                    break;
            }
            if (newBanner == null) {
                key = nextKey;
                lastError = 0;
                lastMessage = "try next...";
                continue;
            }

            // Listener and container are set before load() because CitatisBannerAd reports loaded
            // from inside load() itself.
            newBanner.setListener(this);
            newBanner.attachTo(container);
            // Assigned before load(), so a banner that fails synchronously leaves the next one
            // pending.
            pendingBanner = newBanner;
            newBanner.load();
            break;
        }
    }

    /**
     * Returns the first known type after bannerKey in bannerKeys together with its key, or null
     * when none follows. E.g. keys [a, b, c] and bannerKey b start the search at c. A key not in
     * the list leaves index at the array length, so null is returned. Unknown keys make fromKey
     * throw and are logged and skipped.
     */
    private Pair<AdBanner.AdType, String> findNextBanner(String bannerKey) {
        int index;
        if (AdBanner.AdType.NONE.key.equals(bannerKey))
            index = -1;
        else
            for (index = 0; index < bannerKeys.length; index++)
                if (TextUtils.equals(bannerKeys[index], bannerKey))
                    break;
        AdBanner.AdType type = AdBanner.AdType.NONE;
        String nextKey = null;
        for (index++; index < bannerKeys.length; index++)
            try {
                type = AdBanner.AdType.fromKey(bannerKeys[index]);
                nextKey = bannerKeys[index];
                // A match clears lastBannerType and the search goes on; if the matching entry is
                // the last one, type and nextKey still hold it and it is returned.
                if (type == lastBannerType)
                    lastBannerType = null;
                else
                    break;
            }
            catch (IllegalArgumentException e) {
                // skip unknown
                Log.w("MediationBanner", e);
            }
        // type stays NONE when no entry follows bannerKey.
        if (type == AdBanner.AdType.NONE || TextUtils.isEmpty(nextKey)) {
            return null;
        }
        return new Pair<>(type, nextKey);
    }
}
