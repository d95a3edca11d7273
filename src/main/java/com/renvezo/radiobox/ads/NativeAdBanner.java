/*
 * Loads a Google unified native ad through an AdLoader and renders it into the container passed to
 * attachTo, reporting success or failure to the BannerListener. attachTo only records the
 * container; the view is inflated from ad_unified, filled from the ad's assets, width-capped and
 * added to the container when the SDK delivers an ad in onUnifiedNativeAdLoaded. Each new ad first
 * clears the previous ad and its view, and destroy does the same clearing, so at most one ad view
 * is attached by this object at a time. pause and resume do nothing.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.naij.radio.R;

import java.util.List;

public final class NativeAdBanner extends AdListener implements AdBanner, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    private final Context context;
    private final String unitId;
    private final AdLoader adLoader;
    private BannerListener listener;
    private ViewGroup container;
    private UnifiedNativeAd nativeAd;
    private UnifiedNativeAdView adView;

    public NativeAdBanner(Context context, String unitId, String adUnitId) {
        this.context = context;
        this.unitId = unitId;
        // The loader is built once with this object as both the native-ad callback and the failure
        // listener, so every load reuses it.
        this.adLoader = new AdLoader.Builder(context, adUnitId).
                forUnifiedNativeAd(this).withAdListener(this).
                withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
    }

    @Override
    public final void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public final String getUnitId() {
        return unitId;
    }

    @Override
    public final void attachTo(ViewGroup container) {
        this.container = container;
    }

    @Override
    public final void load() {
        // A load requested while the loader is still busy is ignored rather than queued.
        if (!adLoader.isLoading())
            adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public final void destroy() {
        clearAd();
    }

    @Override
    public final void pause() {
    }

    @Override
    public final void resume() {
    }

    @Override
    public final void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
        // attachTo must run before an ad arrives; otherwise the delivered ad is reported as
        // failure -1 and is neither kept nor shown.
        if (container == null) {
            if (listener != null)
                listener.onAdFailedToLoad(this, -1, "container not set");
            return;
        }

        // Removes and destroys any previously shown ad before building the new view, so a reload
        // replaces rather than stacks views.
        clearAd();

        //---inflate view---
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        UnifiedNativeAdView view = null;
        // Each missing inflater, view or asset slot is logged to Crashlytics and skipped rather
        // than aborting, so a layout lacking one slot still shows the rest.
        if (layoutInflater == null)
            Crashlytics.logException(new Exception("UnifiedNativeAdView: layoutInflater == null"));
        else {
            view = (UnifiedNativeAdView) layoutInflater.
                    inflate(R.layout.ad_unified, container, false);
            if (view == null)
                Crashlytics.logException(new Exception("UnifiedNativeAdView: view == null"));
            else {
                // Registers the layout's child views as asset views, which the getters below read
                // back before filling each one.
                view.setHeadlineView(view.findViewById(R.id.headline));
                view.setBodyView(view.findViewById(R.id.body));
                view.setCallToActionView(view.findViewById(R.id.call_to_action));
                view.setIconView(view.findViewById(R.id.logo));
                view.setPriceView(view.findViewById(R.id.price));
                view.setStarRatingView(view.findViewById(R.id.stars));
                view.setImageView(view.findViewById(R.id.image));
                MediaView mediaView = (MediaView) view.findViewById(R.id.media);

                TextView headlineView = (TextView) view.getHeadlineView();
                if (headlineView == null)
                    Crashlytics.logException(new Exception("UnifiedNativeAdView: headlineView == null"));
                else
                    headlineView.setText(nativeAd.getHeadline());

                TextView bodyView = (TextView) view.getBodyView();
                if (bodyView == null)
                    Crashlytics.logException(new Exception("UnifiedNativeAdView: bodyView == null"));
                else
                    bodyView.setText(nativeAd.getBody());

                TextView callToActionView = (TextView) view.getCallToActionView();
                if (callToActionView == null)
                    Crashlytics.logException(new Exception("UnifiedNativeAdView: callToActionView == null"));
                else
                    callToActionView.setText(nativeAd.getCallToAction());

                ImageView iconView = (ImageView) view.getIconView();
                if (iconView == null)
                    Crashlytics.logException(new Exception("UnifiedNativeAdView: iconView == null"));
                else {
                    NativeAd.Image logo = nativeAd.getIcon();
                    if (logo != null)
                        iconView.setImageDrawable(logo.getDrawable());
                    else
                        iconView.setImageDrawable(null);
                }

                ImageView imageView = (ImageView) view.getImageView();
                if (imageView == null)
                    Crashlytics.logException(new Exception("UnifiedNativeAdView: imageView == null"));
                else {
                    // Video ads show the MediaView and hide the image view; other ads hide the
                    // MediaView and show the first image, or hide the image view when the image
                    // list is empty. If the video controller or the MediaView is missing, neither
                    // branch runs and both views keep their layout state.
                    VideoController videoController = nativeAd.getVideoController();
                    if (videoController == null)
                        Crashlytics.logException(new Exception("UnifiedNativeAdView: nativeAd.getVideoController() == null"));
                    else if (mediaView  == null)
                        Crashlytics.logException(new Exception("UnifiedNativeAdView: mediaView == null"));
                    else if (videoController.hasVideoContent()) {
                        //video
                        imageView.setVisibility(View.GONE);
                        view.setMediaView(mediaView);
                    } else {
                        //image
                        mediaView.setVisibility(View.GONE);
                        List<NativeAd.Image> imageList = nativeAd.getImages();
                        if (imageList == null)
                            Crashlytics.logException(new Exception("UnifiedNativeAdView: nativeAd.getImages() == null"));
                        else if (!imageList.isEmpty()) {
                            NativeAd.Image image = imageList.get(0);
                            if (image == null)
                                Crashlytics.logException(new Exception("UnifiedNativeAdView: images.get(0) == null"));
                            else {
                                imageView.setImageDrawable(image.getDrawable());
                                imageView.setVisibility(View.VISIBLE);
                            }
                        } else
                            imageView.setVisibility(View.GONE);
                    }
                }

                TextView priceView = (TextView) view.getPriceView();
                if (priceView == null)
                    Crashlytics.logException(new Exception("UnifiedNativeAdView: priceView == null"));
                else {
                    // The price row is hidden when the ad has no price.
                    String price = nativeAd.getPrice();
                    if (price != null) {
                        priceView.setVisibility(View.VISIBLE);
                        priceView.setText(price);
                    } else
                        priceView.setVisibility(View.GONE);
                }

                RatingBar starRatingView = (RatingBar) view.getStarRatingView();
                if (starRatingView == null)
                    Crashlytics.logException(new Exception("UnifiedNativeAdView: starRatingView == null"));
                else {
                    Double starRating = nativeAd.getStarRating();
                    // A rating of 4.0 is shown, while 3.4 or no rating at all hides the bar.
                    if (starRating != null && starRating >= 3.5) {
                        starRatingView.setRating(starRating.floatValue());
                        starRatingView.setVisibility(View.VISIBLE);
                    } else
                        starRatingView.setVisibility(View.GONE);
                }

                // Binds the ad to the view only after every asset view has been filled.
                view.setNativeAd(nativeAd);
            }
        }
        // adView is null here when inflation failed, which is reported as error -2 without keeping
        // the ad.
        this.adView = view;
        //---inflate view---

        if (adView == null) {
            if (listener != null)
                listener.onAdFailedToLoad(this, -2, "can't create view");
            return;
        }

        //---adjust width---
        ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
        ViewGroup parent = (ViewGroup) container.getParent(); //it's parent and not parent's parent
        if (parent != null) {
            // The cap is computed from the container's parent width minus the container's left and
            // right margins; the container's layout params must be FrameLayout params or null.
            // Without a parent no cap is applied.
            int parentWidth = parent.getMeasuredWidth();
            int adContainerWidth;
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) container.getLayoutParams();
            if (p != null)
                adContainerWidth = parentWidth - (p.leftMargin + p.rightMargin);
            else
                adContainerWidth = parentWidth;
            int MAX_WIDTH = 360;
            int MAX_WIDTH_PX = (int) TypedValue.applyDimension
                    (TypedValue.COMPLEX_UNIT_DIP, MAX_WIDTH, context.getResources().getDisplayMetrics());

            // With density 2.0 the 360dp cap is 720px: a 1080px parent with 16px margins gives
            // 1048px, so the ad is set to 720px wide; a parent narrower than the cap, or one not
            // yet measured (width 0), leaves the width unchanged.
            if (adContainerWidth > MAX_WIDTH_PX) {
                if (layoutParams == null)
                    layoutParams = new ViewGroup.LayoutParams(MAX_WIDTH_PX, ViewGroup.LayoutParams.WRAP_CONTENT);
                else {
                    layoutParams.width = MAX_WIDTH_PX;
                }
            }
        }
        //---adjust width---

        container.addView(adView, layoutParams);
        // The ad is kept only after its view is attached, so clearAd later destroys the ad now on
        // screen.
        this.nativeAd = nativeAd;
        if (listener != null)
            listener.onAdLoaded(this);
    }

    /**
     * SDK load failures arrive here and are relayed with no message, unlike the -1 and -2 codes
     * raised locally.
     */
    @Override
    public final void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if (listener != null)
            listener.onAdFailedToLoad(this, errorCode, null);
    }

    private void clearAd() {
        // For a video ad the MediaView is unregistered by setting it to null and rebinding the ad
        // before the ad is destroyed.
        if (nativeAd != null && adView != null && nativeAd.getVideoController() != null
                && nativeAd.getVideoController().hasVideoContent()) { //video
            adView.setMediaView(null);
            adView.setNativeAd(nativeAd);
        }
        // Fields are nulled after use, so clearAd can run repeatedly, for example from destroy
        // after a fresh load, without acting twice.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null)
                parent.removeView(adView);
            adView = null;
        }
    }
}
