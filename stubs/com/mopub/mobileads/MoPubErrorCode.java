// Stand-in for the MoPub SDK: why an ad failed to load.
package com.mopub.mobileads;

import java.util.regex.Pattern;

public enum MoPubErrorCode {
    NO_FILL(1);

    private static final Pattern AD_UNIT_ID = Pattern.compile("[0-9a-f]{32}");
    private final int intCode;

    MoPubErrorCode(int intCode) {
        this.intCode = intCode;
    }

    /** Null when this stand-in can serve the ad unit: MoPub ids are 32 hex digits. */
    public static MoPubErrorCode check(String adUnitId) {
        return adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches() ? null : NO_FILL;
    }

    public int getIntCode() {
        return intCode;
    }
}
