// Stand-in for the Google Mobile Ads SDK: an ad request and its error codes.
package com.google.android.gms.ads;

import java.util.regex.Pattern;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private AdRequest() {}

    /** A unit id this stand-in can serve has the Mobile Ads form ca-app-pub-NNN/NNN. */
    static boolean isUsable(String adUnitId) {
        return adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches();
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
