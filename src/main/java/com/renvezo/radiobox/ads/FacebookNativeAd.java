/*
 * Loads a Facebook native ad and renders it into the container with the SDK's template once the ad
 * arrives. attachTo only records the container, and the view is built in onAdLoaded, which first
 * removes any earlier rendered view so repeated loads don't stack. If no container was recorded, a
 * successful load is reported as a failure with code -1. destroy removes the view, unregisters it
 * from the ad, clears the SDK listener and destroys the ad.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;

public final class FacebookNativeAd implements AdBanner, NativeAdListener {
    private final Context context;
    private final String placementId;
    private final NativeAd nativeAd;
    /**
     * Set by attachTo; onAdLoaded needs it to place the rendered view.
     */
    private ViewGroup container;
    @SuppressWarnings("FieldCanBeLocal")
    private BannerListener listener;

    public FacebookNativeAd(Context context, String placementId, String adUnitId) {
        this.context = context;
        this.placementId = placementId;

        nativeAd = new NativeAd(context, adUnitId);
        nativeAd.setAdListener(this);
    }

    @Override
    public void load() {
        nativeAd.loadAd();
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

        nativeAd.setAdListener(null);
        nativeAd.destroy();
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
    public void onMediaDownloaded(Ad ad) {
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (listener != null)
            listener.onAdFailedToLoad(this, adError.getErrorCode(), adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (container == null) {
            if (listener != null)
                listener.onAdFailedToLoad(this, -1, "container not set");
            return;
        }

        removeAdView();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Defaults are full width and 300dp high. With a parent, the space is its measured size
        // minus the container margins. Width is capped at 500dp only when that space is wider, and
        // height is the smaller of the space and 500dp. E.g. density 2, a 1200x800 px parent and
        // no margins: the cap is 1000, so width is 1000 and height 800.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                displayMetrics);

        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            int maxW = parent.getMeasuredWidth();
            int maxH = parent.getMeasuredHeight();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
            if (layoutParams != null) {
                maxW -= layoutParams.leftMargin + layoutParams.rightMargin;
                maxH -= layoutParams.topMargin + layoutParams.bottomMargin;
            }
            int maxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500,
                    displayMetrics);
            if (maxW > maxSize)
                width = maxSize;
            if (maxH < maxSize)
                height = maxH;
            else
                height = maxSize;
        }

        NativeAdViewAttributes attribs = new NativeAdViewAttributes(context)
                .setBackgroundColor(Color.WHITE);
        // The rendered view is kept in nativeView so that removeAdView can detach it on the next
        // load or on destroy.
        nativeView = NativeAdView.render(context, nativeAd, attribs);

        ViewGroup.LayoutParams layoutParams = nativeView.getLayoutParams();
        if (layoutParams == null)
            layoutParams = new ViewGroup.LayoutParams(width, height);
        else {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        container.addView(nativeView, layoutParams);

        if (listener != null)
            listener.onAdLoaded(this);
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    private void removeAdView() {
        // The ad is unregistered from its view even when no view has been rendered yet.
        nativeAd.unregisterView();
        if (nativeView != null) {
            ViewGroup parent = (ViewGroup) nativeView.getParent();
            if (parent != null)
                parent.removeView(nativeView);
        }
    }

    /**
     * Last view rendered by onAdLoaded; null until the first successful load.
     */
    private View nativeView;
}
