// Stand-in for the Google Mobile Ads SDK's banner view: a loaded ad is a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdPlaceholder;

/**
 * Fetches nothing: a unit id of the form ca-app-pub-digits/digits gets a placeholder view and
 * onAdLoaded, the size is only checked for being set, and pause and resume are empty.
 */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        final boolean usable = AdRequest.isUsable(adUnitId);
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (usable) {
                    removeAllViews();
                    addView(AdPlaceholder.create(getContext(), "AdMob"));
                }
                if (adListener == null)
                    return;
                if (usable)
                    adListener.onAdLoaded();
                else
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        removeAllViews();
    }
}
