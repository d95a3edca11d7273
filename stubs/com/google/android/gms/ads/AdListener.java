// Stand-in for the Google Mobile Ads SDK: ad events of a banner or native ad loader.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}
}
