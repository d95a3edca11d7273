/*
 * Full-screen activity that shows one banner chosen by a BannerMediator from a comma-separated
 * order passed in the starting Intent, with a close control and, when a no-ads product is
 * configured, a link to the purchase screen. The activity lifecycle is forwarded to the mediator:
 * loading starts in onStart, banners pause and resume with the activity, a pending banner not yet
 * shown is destroyed in onStop, and everything is torn down in onDestroy. The caller gets
 * RESULT_OK only once a banner has loaded.
 */
package com.renvezo.radiobox.ads;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.PurchaseActivity;
import com.naij.radio.R;

public class InterstitialActivity extends AppCompatActivity implements View.OnClickListener {
    private Application app;
    private BannerMediator bannerManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application) getApplication();

        // Config value 1 selects activity_interstitial; any other value selects
        // activity_interstitial2.
        int layout = (int) app.getConfigLong("BANNER_INTERSTITIAL_TYPE", null) == 1 ?
                R.layout.activity_interstitial : R.layout.activity_interstitial2;
        setContentView(layout);

        final ViewGroup container = (ViewGroup) findViewById(R.id.container);
        String bannerOrderStr = getIntent()
                .getStringExtra("com.renvezo.radiobox.ads.InterstitialActivity.KEY_BANNER_ORDER");
        // A missing extra yields an empty order; "a,b" yields {"a", "b"}.
        String[] bannerOrder = bannerOrderStr != null ? bannerOrderStr.split(",") : new String[] { };
        bannerManager = new BannerMediator(this, bannerOrder, container) {
            @Override
            public void onAdLoaded(AdBanner banner) {
                super.onAdLoaded(banner);
                ((ProgressBar) findViewById(R.id.progress)).setVisibility(View.GONE);
                setResult(RESULT_OK, getIntent());
            }
        };

        // The skipped type is applied only on first creation, not when the activity is recreated
        // from saved state; fromKey throws if the extra matches no known ad type.
        if (savedInstanceState == null) {
            String skipBannerTypeStr = getIntent()
                    .getStringExtra("com.renvezo.radiobox.ads.InterstitialActivity.KEY_SKIP_BANNER_TYPE");
            if (!TextUtils.isEmpty(skipBannerTypeStr))
                bannerManager.lastBannerType = AdBanner.AdType.fromKey(skipBannerTypeStr);
        }

        findViewById(R.id.close).setOnClickListener(this);

        TextView infoText = (TextView) findViewById(R.id.remove);
        if (infoText != null) {
            // The remove-ads link is hidden when no no-ads SKU is configured; plain text views get
            // an underline so they read as a link, while buttons keep their own style.
            if (TextUtils.isEmpty(app.getConfigString("PRODUCT_NOAD_SKU", null)))
                infoText.setVisibility(View.GONE);
            else {
                infoText.setOnClickListener(this);
                if (!(infoText instanceof Button))
                    infoText.setPaintFlags(infoText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }

        if (savedInstanceState == null) {
            app.tracker.set("&cd", "interstitial");
            app.tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bannerManager.showLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerManager.resumeBanners();
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerManager.pauseBanners();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a banner still waiting to be shown is destroyed here; the current one stays
        // attached until onDestroy.
        if (bannerManager.pendingBanner != null && bannerManager.pendingBanner != bannerManager.currentBanner) {
            bannerManager.pendingBanner.destroy();
            bannerManager.pendingBanner = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bannerManager.destroyBanner();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close:
                finish();
                break;
            case R.id.remove:
                startActivity(new Intent(this, PurchaseActivity.class));
                break;
        }
    }
}
