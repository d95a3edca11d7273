// Stand-in for Meta Audience Network: the look of a native ad template.
package com.facebook.ads;

import android.content.Context;

public class NativeAdViewAttributes {
    int backgroundColor = 0xFFE0E0E0;

    public NativeAdViewAttributes(Context context) {}

    public NativeAdViewAttributes setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }
}
