/*
 * Loads an InMobi native ad and builds its view from the ad_inmobi2 layout when the ad arrives.
 * attachTo only records the container. onAdLoadSucceeded removes any earlier view, fills in title,
 * description, call to action, icon and rating, sizes the primary media view to the available
 * width and adds the result. Without a recorded container, a successful load is reported as a
 * failure with code -1. pause and resume are forwarded to the SDK, and destroy removes the view,
 * clears the SDK listener and destroys the ad.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.listeners.NativeAdEventListener;
import com.naij.radio.R;
import com.squareup.picasso.Picasso;

public final class InMobiNativeAd extends NativeAdEventListener implements AdBanner {
    private final Context context;
    private final String placementId;
    private final InMobiNative nativeAd;
    private ViewGroup container;
    @SuppressWarnings("FieldCanBeLocal")
    private BannerListener listener;

    public InMobiNativeAd(Context context, String placementId, long adUnitId) {
        this.context = context;
        this.placementId = placementId;

        // This object is handed to the SDK as its event listener here, so callbacks are wired
        // before load is called.
        nativeAd = new InMobiNative(context, adUnitId, this);
    }

    @Override
    public void load() {
        nativeAd.load();
    }

    @Override
    public void pause() {
        nativeAd.pause();
    }

    @Override
    public void resume() {
        nativeAd.resume();
    }

    @Override
    public void destroy() {
        removeAdView();

        nativeAd.setListener(null);
        nativeAd.destroy();
    }

    @Override
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachTo(ViewGroup container) {
        this.container = container;
    }

    @Override
    public String getUnitId() {
        return placementId;
    }

    @Override
    public void onAdLoadSucceeded(final InMobiNative inMobiNative) {
        super.onAdLoadSucceeded(inMobiNative);

        if (container == null) {
            if (listener != null)
                listener.onAdFailedToLoad(this, -1, "container not set");
            return;
        }

        removeAdView();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with the container only for layout parameters; it is added once the primary
        // view is in place.
        View adView = inflater.inflate(R.layout.ad_inmobi2, container, false);

        ((TextView) adView.findViewById(R.id.headline)).setText(inMobiNative.getAdTitle());
        ((TextView) adView.findViewById(R.id.body)).setText(inMobiNative.getAdDescription());

        final TextView ctaText = (TextView) adView.findViewById(R.id.call_to_action);
        ctaText.setText(inMobiNative.getAdCtaText());
        ctaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks go through the SDK, which reports the click and opens the landing page.
                inMobiNative.reportAdClickAndOpenLandingPage();
            }
        });

        ImageView logo = (ImageView) adView.findViewById(R.id.logo);
        // Picasso loads the icon asynchronously, so the logo can appear after the ad is reported
        // loaded.
        Picasso.with(context)
                .load(inMobiNative.getAdIconUrl())
                .into(logo);

        RatingBar stars = (RatingBar) adView.findViewById(R.id.stars);
        float rating = inMobiNative.getAdRating();
        // Ratings below 3.5 hide the stars; e.g. 3.4 is hidden and 4.0 is shown.
        if (rating >= 3.5)
            stars.setRating(rating);
        else
            stars.setVisibility(View.GONE);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 300dp is kept only when the container has no parent.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                displayMetrics);

        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            // Otherwise the width is the parent's measured width minus the container margins,
            // capped at 360dp. E.g. a 1080 px parent, 48 px of margins, density 3: min(1032, 1080)
            // = 1032. A narrow parent can give less than 300dp.
            int maxW = parent.getMeasuredWidth();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
            if (layoutParams != null)
                maxW -= layoutParams.leftMargin + layoutParams.rightMargin;
            int maxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360,
                    displayMetrics);
            width = Math.min(maxW, maxSize);
        }

        ViewGroup adContent = (ViewGroup) adView.findViewById(R.id.adContent);
        // The media view gets the ad width minus the ad view's horizontal padding; e.g. 1032 px
        // with 24 px on each side gives 984 px.
        int imageW = width - (adView.getPaddingLeft() + adView.getPaddingRight());
        adContent.addView(inMobiNative.getPrimaryViewOfWidth(context, adContent, container, imageW));

        // Kept so that removeAdView can detach it on the next load or on destroy.
        this.adView = adView;
        container.addView(this.adView);

        if (listener != null)
            listener.onAdLoaded(this);
    }

    @Override
    public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
        super.onAdLoadFailed(inMobiNative, inMobiAdRequestStatus);

        // The SDK status supplies only a message here, so -1 stands in as the error code.
        if (listener != null)
            listener.onAdFailedToLoad(this, -1, inMobiAdRequestStatus.getMessage());
    }

    private void removeAdView() {
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null)
                parent.removeView(adView);
        }
    }

    private View adView;
}
