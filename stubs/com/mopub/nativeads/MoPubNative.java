// Stand-in for the MoPub SDK's native ad request.
package com.mopub.nativeads;

import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;

import standin.AdPlaceholder;

public class MoPubNative {
    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);
        void onNativeFail(NativeErrorCode errorCode);
    }

    private final String adUnitId;
    private MoPubNativeNetworkListener listener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void makeRequest() {
        final MoPubErrorCode error = MoPubErrorCode.check(adUnitId);
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                // Any failure is reported as NETWORK_NO_FILL here, whereas MoPub reports the
                // actual cause.
                if (error == null)
                    listener.onNativeLoad(new NativeAd());
                else
                    listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
