// Stand-in for the InMobi SDK: banner events.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

public abstract class BannerAdEventListener {
    public void onAdLoadSucceeded(InMobiBanner banner) {}

    public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {}
}
