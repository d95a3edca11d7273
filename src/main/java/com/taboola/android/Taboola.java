package com.taboola.android;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import standin.AdPlaceholder;

/**
 * The SDK's entry point. It holds the one TaboolaImpl, made on first use. Its ad part, fetchWidget,
 * is a plain stand-in for the SDK's recommendation widget.
 */
public final class Taboola {
    public static final String SDK_VERSION = "1.0";

    private static TaboolaImpl taboolaImpl;

    public static synchronized TaboolaImpl getTaboolaImpl() {
        if (taboolaImpl == null) {
            taboolaImpl = new TaboolaImpl();
        }
        return taboolaImpl;
    }

    /** Results of fetchWidget. */
    public interface WidgetListener {
        void onWidgetLoaded(View widget);

        void onWidgetFailed(View widget, String error);
    }

    /**
     * The ad part, a plain stand-in for the recommendation widget: a new widget view that shows a
     * placeholder once fetched. A publisher id other than lower-case letters, digits and dashes, or
     * an empty placement, fails.
     */
    public static View fetchWidget(Context context, String publisher, String placement,
                                   final WidgetListener listener) {
        final FrameLayout widget = new FrameLayout(context);
        final boolean usable = publisher.matches("[a-z0-9-]+") && !placement.isEmpty();
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (!usable) {
                    listener.onWidgetFailed(widget, "Unknown publisher or placement");
                    return;
                }
                widget.addView(AdPlaceholder.create(widget.getContext(), "Taboola"));
                listener.onWidgetLoaded(widget);
            }
        });
        return widget;
    }
}
