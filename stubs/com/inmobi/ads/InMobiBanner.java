// Stand-in for the InMobi SDK's banner view: a loaded ad is a plain placeholder.
package com.inmobi.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import standin.AdPlaceholder;

/**
 * Shows a placeholder, not a network ad, when the SDK is initialised and the placement id reaches
 * 1000000000; animation, auto-refresh, pause and resume are empty.
 */
public class InMobiBanner extends FrameLayout {
    public enum AnimationType { ANIMATION_OFF }

    private final long placementId;
    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setAnimationType(AnimationType animationType) {}

    public void setEnableAutoRefresh(boolean enabled) {}

    public void load() {
        final InMobiAdRequestStatus failure = InMobiAdRequestStatus.check(placementId);
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    removeAllViews();
                    addView(AdPlaceholder.create(getContext(), "InMobi"));
                }
                if (listener == null)
                    return;
                if (failure == null)
                    listener.onAdLoadSucceeded(InMobiBanner.this);
                else
                    listener.onAdLoadFailed(InMobiBanner.this, failure);
            }
        });
    }

    public void pause() {}

    public void resume() {}
}
