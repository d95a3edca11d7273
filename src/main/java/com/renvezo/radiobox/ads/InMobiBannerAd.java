/*
 * Adapts an InMobi banner view, created from a numeric placement id, to the AdBanner contract. The
 * view is hidden, with animations off, until the SDK reports success; it is then shown and the
 * listener is notified. Failures are reported with code -1 and the SDK status message. pause and
 * resume also switch the SDK's auto refresh off and on.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

public final class InMobiBannerAd extends BannerAdEventListener implements AdBanner {
    private final String placementId;
    private final InMobiBanner bannerView;
    @SuppressWarnings("FieldCanBeLocal")
    private BannerListener listener;

    public InMobiBannerAd(Context context, String placementId, long adUnitId) {
        this.placementId = placementId;

        bannerView = new InMobiBanner(context, adUnitId);
        bannerView.setListener(this);
        bannerView.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);

        bannerView.setVisibility(View.GONE);
    }

    @Override
    public void load() {
        bannerView.load();
    }

    @Override
    public void pause() {
        bannerView.setEnableAutoRefresh(false);
        bannerView.pause();
    }

    @Override
    public void resume() {
        bannerView.setEnableAutoRefresh(true);
        bannerView.resume();
    }

    @Override
    public void destroy() {
        ViewGroup parent = (ViewGroup) bannerView.getParent();
        if (parent != null)
            parent.removeView(bannerView);

        // Refresh is stopped and the view paused before the SDK listener is cleared. The cast
        // selects the BannerAdEventListener overload of setListener for the null argument.
        bannerView.setEnableAutoRefresh(false);
        bannerView.pause();
        bannerView.setListener((BannerAdEventListener) null);
    }

    @Override
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachTo(ViewGroup container) {
        DisplayMetrics displayMetrics = container.getContext().getResources().getDisplayMetrics();
        // The slot is a fixed 300x250dp; e.g. density 3 gives 900x750 px, truncated to whole
        // pixels.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, displayMetrics);
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, displayMetrics);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) width, (int) height);
        container.addView(bannerView, layoutParams);
    }

    @Override
    public String getUnitId() {
        return placementId;
    }

    @Override
    public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
        // The superclass handler runs first, before the view becomes visible and the listener is
        // told.
        super.onAdLoadSucceeded(inMobiBanner);

        bannerView.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.onAdLoaded(this);
    }

    @Override
    public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
        super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);

        if (listener != null)
            listener.onAdFailedToLoad(this, -1, inMobiAdRequestStatus.getMessage());
    }
}
