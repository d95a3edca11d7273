// Stand-in for Meta Audience Network: renders a native ad into a template view (a plain placeholder).
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import standin.AdPlaceholder;

public final class NativeAdView {
    private NativeAdView() {}

    public static View render(Context context, NativeAd nativeAd, NativeAdViewAttributes attributes) {
        TextView view = AdPlaceholder.create(context, "Audience Network");
        view.setBackgroundColor(attributes.backgroundColor);
        return view;
    }
}
