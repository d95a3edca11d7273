// Stand-in for the InMobi SDK's native ad: a plain placeholder's texts and primary view.
package com.inmobi.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.ads.listeners.NativeAdEventListener;

import standin.AdPlaceholder;

public class InMobiNative {
    private final long placementId;
    private NativeAdEventListener listener;

    public InMobiNative(Context context, long placementId, NativeAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setListener(NativeAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        final InMobiAdRequestStatus failure = InMobiAdRequestStatus.check(placementId);
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (failure == null)
                    listener.onAdLoadSucceeded(InMobiNative.this);
                else
                    listener.onAdLoadFailed(InMobiNative.this, failure);
            }
        });
    }

    /**
     * Lifecycle calls do nothing here, unlike the SDK's.
     */
    public void pause() {}

    public void resume() {}

    public void destroy() {}

    /**
     * Fixed here; the SDK returns the loaded ad's title.
     */
    public String getAdTitle() {
        return "Ad · InMobi";
    }

    public String getAdDescription() {
        return "";
    }

    public String getAdCtaText() {
        return "Open";
    }

    /** Stand-in ads have no icon, so nothing is fetched. */
    public String getAdIconUrl() {
        return null;
    }

    public float getAdRating() {
        return 0;
    }

    public View getPrimaryViewOfWidth(Context context, View convertView, ViewGroup parent, int width) {
        View view = AdPlaceholder.create(context, "InMobi");
        view.getLayoutParams().width = width;
        return view;
    }

    /**
     * No click is reported or landing page opened here, unlike the SDK.
     */
    public void reportAdClickAndOpenLandingPage() {}
}
