/*
 * Shows a Taboola recommendation widget as a banner. The constructor splits its data into
 * publisher and placement. Each load fetches a fresh widget and adds it, hidden, to the container
 * set by attachTo, and the widget callbacks then show it and tell the BannerListener. Callbacks
 * for any widget other than the latest one are not passed on, so a reload ignores results from an
 * earlier fetch.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.taboola.android.Taboola;

/**
 * Taboola recommendation widget. Its config data is "publisher,placement"; other data throws
 * IllegalArgumentException, which the mediator treats as an unusable entry.
 */
public final class TaboolaAd implements AdBanner, Taboola.WidgetListener {
    private final Context context;
    private final String placementId;
    private final String publisher;
    private final String placement;
    private ViewGroup container;
    private BannerListener listener;
    private View widget;

    public TaboolaAd(Context context, String placementId, String data) {
        // For example, "pub,place" gives publisher "pub" and placement "place", while "pub" or
        // "a,b,c" throws; "pub," also throws because split drops the trailing empty part.
        String[] parts = data.split(",");
        if (parts.length != 2)
            throw new IllegalArgumentException("Taboola data is publisher,placement: " + data);
        this.context = context;
        this.placementId = placementId;
        publisher = parts[0];
        placement = parts[1];
    }

    @Override
    public void load() {
        // The widget is fetched into the container from attachTo and stays hidden until loaded.
        removeWidget();
        // Each load makes a new widget after the earlier one has been taken out of its parent, so
        // repeated loads do not stack widgets.
        widget = Taboola.fetchWidget(context, publisher, placement, this);
        widget.setVisibility(View.GONE);
        // Without a container, the widget is still fetched but is not added to any view.
        if (container != null)
            container.addView(widget);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
        // The listener is cleared first, so callbacks that arrive after destroy report nothing.
        listener = null;
        removeWidget();
    }

    @Override
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachTo(ViewGroup container) {
        this.container = container;
    }

    @Override
    public String getUnitId() {
        return placementId;
    }

    @Override
    public void onWidgetLoaded(View widget) {
        // The reported widget is made visible even when it is not the current one; only the
        // listener call is limited to the current widget.
        widget.setVisibility(View.VISIBLE);
        if (listener != null && widget == this.widget)
            listener.onAdLoaded(this);
    }

    @Override
    public void onWidgetFailed(View widget, String error) {
        // Failures carry code -1 and the widget's error text.
        if (listener != null && widget == this.widget)
            listener.onAdFailedToLoad(this, -1, error);
    }

    private void removeWidget() {
        if (widget != null && widget.getParent() != null)
            ((ViewGroup) widget.getParent()).removeView(widget);
    }
}
