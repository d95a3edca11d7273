// Stand-in for Meta Audience Network's native ad.
package com.facebook.ads;

import android.content.Context;

import standin.AdPlaceholder;

/**
 * Ids of the form digits_digits load and others get No fill; onMediaDownloaded never fires.
 */
public class NativeAd implements Ad {
    private final String placementId;
    private NativeAdListener adListener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final AdError error = AdError.check(placementId);
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null)
                    return;
                if (error == null)
                    adListener.onAdLoaded(NativeAd.this);
                else
                    adListener.onError(NativeAd.this, error);
            }
        });
    }

    public void unregisterView() {}

    public void destroy() {}
}
