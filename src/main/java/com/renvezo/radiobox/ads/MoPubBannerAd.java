/*
 * Wraps a MoPub banner view behind the AdBanner contract. The view is hidden until the SDK reports
 * a banner; it is then shown and the listener is notified. Failures pass the MoPub error's integer
 * code and enum name. pause and resume only toggle auto refresh, and destroy detaches the view,
 * disables refresh, clears the SDK listener and destroys the view.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public final class MoPubBannerAd implements AdBanner, MoPubView.BannerAdListener {
    private final String placementId;
    private final MoPubView mopubView;
    @SuppressWarnings("FieldCanBeLocal")
    private BannerListener listener;

    public MoPubBannerAd(Context context, String placementId, String adUnitId) {
        this.placementId = placementId;
        mopubView = new MoPubView(context);
        // The unit id is set on the view in the constructor, before any load is started.
        mopubView.setAdUnitId(adUnitId);
        mopubView.setBannerAdListener(this);
        mopubView.setVisibility(View.GONE);
    }

    @Override
    public void load() {
        mopubView.loadAd();
    }

    @Override
    public void pause() {
        mopubView.setAutorefreshEnabled(false);
    }

    @Override
    public void resume() {
        mopubView.setAutorefreshEnabled(true);
    }

    @Override
    public void destroy() {
        ViewGroup parent = (ViewGroup) mopubView.getParent();
        if (parent != null)
            parent.removeView(mopubView);

        mopubView.setAutorefreshEnabled(false);
        // The listener is cleared before destroy so that late SDK callbacks no longer reach this
        // object or the mediator.
        mopubView.setBannerAdListener(null);
        mopubView.destroy();
    }

    @Override
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachTo(ViewGroup container) {
        container.addView(mopubView);
    }

    @Override
    public String getUnitId() {
        return placementId;
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        mopubView.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.onAdLoaded(this);
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        if (listener != null)
            listener.onAdFailedToLoad(this, moPubErrorCode.getIntCode(), moPubErrorCode.name());
    }

    /**
     * Clicks, expansions and collapses are not passed on to the listener.
     */
    @Override
    public void onBannerClicked(MoPubView moPubView) {

    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {

    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {

    }
}
