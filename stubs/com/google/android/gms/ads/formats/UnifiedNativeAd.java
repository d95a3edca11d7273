// Stand-in for the Google Mobile Ads SDK's unified native ad: a plain placeholder's texts and image.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/**
 * Returns fixed placeholder values, unlike a served ad: set texts, no icon, price or rating, one
 * grey image, and never any video.
 */
public class UnifiedNativeAd extends NativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public String getHeadline() {
        return "Ad · AdMob";
    }

    public String getBody() {
        return "";
    }

    public String getCallToAction() {
        return "Open";
    }

    public Image getIcon() {
        return null;
    }

    public List<Image> getImages() {
        return Collections.<Image>singletonList(new Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(0xFFE0E0E0);
            }
        });
    }

    public String getPrice() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public VideoController getVideoController() {
        return new VideoController();
    }

    public void destroy() {}
}
