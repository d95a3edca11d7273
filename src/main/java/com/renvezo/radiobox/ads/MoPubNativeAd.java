/*
 * Shows a MoPub native ad as a banner: load asks the MoPubNative built in the constructor for an
 * ad, and the network callbacks report the outcome to the BannerListener. attachTo must be called
 * before a load succeeds, because onNativeLoad needs the container to build and add the view;
 * without one, the load is reported as a failure. Each success replaces the previous ad view and
 * NativeAd, and destroy removes the view before releasing the request object.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;

/**
 * MoPub native ad rendered into the container from attachTo. The view is built only when a load
 * succeeds.
 */
public final class MoPubNativeAd implements AdBanner, MoPubNative.MoPubNativeNetworkListener {
    private final Context context;
    private final String placementId;
    /**
     * Created once with this object as its network listener, so every load result arrives in
     * onNativeLoad or onNativeFail.
     */
    private final MoPubNative moPubNative;
    private ViewGroup container;
    private BannerListener listener;
    private NativeAd nativeAd;
    private View adView;

    public MoPubNativeAd(Context context, String placementId, String adUnitId) {
        this.context = context;
        this.placementId = placementId;
        moPubNative = new MoPubNative(context, adUnitId, this);
    }

    @Override
    public void load() {
        moPubNative.makeRequest();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
        removeAdView();
        moPubNative.destroy();
    }

    @Override
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachTo(ViewGroup container) {
        this.container = container;
    }

    @Override
    public String getUnitId() {
        return placementId;
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        // The ad was fetched but is not shown; the listener gets code -1 as a failure.
        if (container == null) {
            if (listener != null)
                listener.onAdFailedToLoad(this, -1, "container not set");
            return;
        }
        // Detaches and destroys the ad from an earlier load, so only one ad view sits in the
        // container.
        removeAdView();
        this.nativeAd = nativeAd;
        adView = nativeAd.createAdView(context, container);
        container.addView(adView);
        if (listener != null)
            listener.onAdLoaded(this);
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        // The error's enum position serves as the numeric code and its name as the message.
        if (listener != null)
            listener.onAdFailedToLoad(this, errorCode.ordinal(), errorCode.name());
    }

    private void removeAdView() {
        // Removal goes through the view's actual parent, so it works whatever group currently
        // holds the view.
        if (adView != null && adView.getParent() != null)
            ((ViewGroup) adView.getParent()).removeView(adView);
        if (nativeAd != null)
            nativeAd.destroy();
    }
}
