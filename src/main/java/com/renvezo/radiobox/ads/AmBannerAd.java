/*
 * Wraps a Google Mobile Ads AdView of medium-rectangle size as an AdBanner, registering itself as
 * the view's AdListener so SDK load results are relayed to the BannerListener. The view stays
 * hidden until a load succeeds, when onAdLoaded makes it visible.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class AmBannerAd extends AdListener implements AdBanner {

    private final String unitId;
    private final AdView adView;
    private BannerListener listener;

    /**
     * unitId is the name reported by getUnitId, while adUnitId is the id handed to the SDK.
     */
    public AmBannerAd(Context context, String unitId, String adUnitId) {
        this.unitId = unitId;
        adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdListener(this);
        adView.setVisibility(View.GONE);
    }

    @Override
    public final void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public final String getUnitId() {
        return unitId;
    }

    @Override
    public final void attachTo(ViewGroup container) {
        container.addView(adView);
    }

    @Override
    public final void load() {
        // Any exception thrown while starting the request is logged and reported as error code -1
        // with the exception message, instead of propagating to the caller.
        try {
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Throwable t) {
            Log.w("AmBanner", t);
            if (listener != null)
                listener.onAdFailedToLoad(this, -1, t.getMessage());
        }
    }

    @Override
    public final void destroy() {
        // Detaches the view from its container, then unhooks this listener before destroying the
        // AdView so later SDK callbacks no longer reach this object.
        ViewGroup parent = (ViewGroup) adView.getParent();
        if (parent != null)
            parent.removeView(adView);
        adView.setAdListener(null);
        adView.destroy();
    }

    @Override
    public final void pause() {
        adView.pause();
    }

    @Override
    public final void resume() {
        adView.resume();
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        adView.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.onAdLoaded(this);
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if (listener != null)
            listener.onAdFailedToLoad(this, errorCode, null);
    }
}
