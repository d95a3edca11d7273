// Stand-in for Meta Audience Network's banner view: a loaded ad is a plain placeholder.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdPlaceholder;

/**
 * A load succeeds only for ids of the form digits_digits and shows a placeholder; others get No
 * fill, and no network request is made.
 */
public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final AdError error = AdError.check(placementId);
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    removeAllViews();
                    addView(AdPlaceholder.create(getContext(), "Audience Network"));
                }
                if (adListener == null)
                    return;
                if (error == null)
                    adListener.onAdLoaded(AdView.this);
                else
                    adListener.onError(AdView.this, error);
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
