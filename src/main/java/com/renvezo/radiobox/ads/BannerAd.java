/*
 * Declares an ad placement that can load, show and hide, and reports load, failure and click
 * events to a listener.
 */
package com.renvezo.radiobox.ads;

public interface BannerAd {
    String getPlacementId();

    void show();
    void hide();
    void load();

    void setListener(BannerListener listener);
    interface BannerListener {
        void onBannerLoaded();
        void onBannerFailed(int error, String message);
        void onBannerClicked();
    }
}
