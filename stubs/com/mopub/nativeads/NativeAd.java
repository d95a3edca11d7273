// Stand-in for the MoPub SDK's native ad: its view is a plain placeholder.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import standin.AdPlaceholder;

public class NativeAd {
    NativeAd() {}

    public View createAdView(Context context, ViewGroup parent) {
        return AdPlaceholder.create(context, "MoPub");
    }

    public void destroy() {}
}
