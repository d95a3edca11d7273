// Stand-in for the MoPub SDK's banner view: a loaded ad is a plain placeholder.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdPlaceholder;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        /**
         * Never called by this stub.
         */
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored here, so no banner ever refreshes; MoPub refreshes banners, and this call switches
     * that on or off.
     */
    public void setAutorefreshEnabled(boolean enabled) {}

    public void loadAd() {
        final MoPubErrorCode error = MoPubErrorCode.check(adUnitId);
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    removeAllViews();
                    addView(AdPlaceholder.create(getContext(), "MoPub"));
                }
                if (listener == null)
                    return;
                if (error == null)
                    listener.onBannerLoaded(MoPubView.this);
                else
                    listener.onBannerFailed(MoPubView.this, error);
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
