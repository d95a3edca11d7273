/*
 * Defines the contract every ad source in this package implements: a caller sets a listener,
 * attaches the banner to a container, calls load and then forwards pause, resume and destroy from
 * its own lifecycle. AdType maps unit-id strings to ad kinds by prefix, and NO_AD is a do-nothing
 * banner whose unit id is the NONE key.
 */
package com.renvezo.radiobox.ads;

import android.view.ViewGroup;

public interface AdBanner {
    enum AdType {
        NONE("NONE"),
        CITATIS_BANNER("CITATIS_BANNER"),
        AM_BANNER("AM_BANNER_UNIT_ID"),
        AM_NATIVE2("AM_NATIVE2_UNIT_ID"),
        FB_BANNER("FB_BANNER_PLACEMENT_ID"),
        FB_NATIVE("FB_NATIVE_PLACEMENT_ID"),
        MP_BANNER("MP_BANNER_UNIT_ID"),
        MP_NATIVE("MP_NATIVE_UNIT_ID"),
        IM_BANNER("IM_BANNER_PLACEMENT_ID"),
        IM_NATIVE("IM_NATIVE_PLACEMENT_ID"),
        TB_WIDGET("TB_WIDGET_PLACEMENT_ID");

        public final String key;

        AdType(String key) {
            this.key = key;
        }

        /**
         * Returns the first constant, in declaration order, whose key is a prefix of the given
         * string, so "AM_BANNER_UNIT_ID_2" resolves to AM_BANNER; a string matching no key throws
         * IllegalArgumentException and a null string throws NullPointerException.
         */
        public static AdType fromKey(String key) {
            for (AdType banner : values()) {
                if (key.startsWith(banner.key))
                    return banner;
            }
            throw new IllegalArgumentException("Unknown type " + key);
        }
    }

    interface BannerListener {
        void onAdLoaded(AdBanner banner);
        void onAdFailedToLoad(AdBanner banner, int errorCode, String error);
    }

    void setListener(BannerListener listener);
    String getUnitId();
    void attachTo(ViewGroup container);
    void load();
    void destroy();
    void pause();
    void resume();

    public static final NoAdBanner NO_AD = new NoAdBanner();

    final class NoAdBanner implements AdBanner {
        @Override
        public final void setListener(BannerListener listener) {}

        @Override
        public final String getUnitId() {
            return AdType.NONE.key;
        }

        @Override
        public final void attachTo(ViewGroup container) {}

        @Override
        public final void load() {}

        @Override
        public final void destroy() {}

        @Override
        public final void pause() {}

        @Override
        public final void resume() {}
    }
}
