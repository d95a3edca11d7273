/*
 * Shows a locally inflated banner that opens a configured URL when tapped. No network request is
 * made: load() makes the view visible and reports success at once, so the mediator sees it as
 * loaded during the load call itself. The view is inflated with the container's layout parameters
 * but is added only in attachTo, and destroy only detaches it.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.naij.radio.R;

public final class CitatisBannerAd implements AdBanner, View.OnClickListener {
    private final String placementId;
    private final Context context;
    private final ViewGroup bannerView;
    @SuppressWarnings("FieldCanBeLocal")
    private BannerListener listener;
    private final String url;

    public CitatisBannerAd(Context context, String placementId, String url, ViewGroup container) {
        this.placementId = placementId;
        this.context = context;
        this.url = url;

        // attachToRoot is false so that attachTo adds the view; it stays hidden until load.
        bannerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.citatis_banner, container, false);
        bannerView.setOnClickListener(this);
        bannerView.setVisibility(View.GONE);
    }

    @Override
    public void load() {
        bannerView.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.onAdLoaded(this);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
        ViewGroup parent = (ViewGroup) bannerView.getParent();
        if (parent != null)
            parent.removeView(bannerView);
    }

    @Override
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachTo(ViewGroup container) {
        container.addView(bannerView);
    }

    @Override
    public String getUnitId() {
        return placementId;
    }

    @Override
    public void onClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The browser is started only if some activity resolves the intent, so a URL that nothing
        // can open is ignored.
        if (browserIntent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(browserIntent);
    }
}
