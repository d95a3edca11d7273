/*
 * Wraps a Facebook Audience Network AdView of the RECTANGLE_HEIGHT_250 size behind the AdBanner
 * contract. The view is hidden until the SDK reports a load; it is then made visible before the
 * listener hears of it. SDK errors are forwarded with their code and message. pause and resume do
 * nothing, and destroy detaches the view, drops the SDK listener and destroys the view.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public final class FacebookBannerAd implements AdBanner, AdListener {
    private final String placementId;
    private final AdView adView;
    @SuppressWarnings("FieldCanBeLocal")
    private BannerListener listener;

    public FacebookBannerAd(Context context, String placementId, String adUnitKey) {
        this.placementId = placementId;
        adView = new AdView(context, adUnitKey, AdSize.RECTANGLE_HEIGHT_250);
        adView.setAdListener(this);
        adView.setVisibility(View.GONE);
    }

    @Override
    public void load() {
        adView.loadAd();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
        ViewGroup parent = (ViewGroup) adView.getParent();
        if (parent != null)
            parent.removeView(adView);

        // The SDK listener is cleared so that callbacks arriving after destroy no longer reach
        // this object or the mediator.
        adView.setAdListener(null);
        adView.removeAllViews();
        adView.destroy();
    }

    @Override
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachTo(ViewGroup container) {
        // The view is fixed at 300dp wide with wrapped height; e.g. density 2.0 gives 600 px.
        // Existing layout params are reused with only the width changed.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                container.getContext().getResources().getDisplayMetrics());

        ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
        if (layoutParams == null)
            layoutParams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        else
            layoutParams.width = width;

        container.addView(adView, layoutParams);
    }

    @Override
    public String getUnitId() {
        return placementId;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (listener != null)
            listener.onAdFailedToLoad(this, adError.getErrorCode(), adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        adView.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.onAdLoaded(this);
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }
}
