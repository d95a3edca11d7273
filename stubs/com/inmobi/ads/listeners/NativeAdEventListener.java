// Stand-in for the InMobi SDK: native ad events.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;

public abstract class NativeAdEventListener {
    public void onAdLoadSucceeded(InMobiNative nativeAd) {}

    public void onAdLoadFailed(InMobiNative nativeAd, InMobiAdRequestStatus status) {}
}
