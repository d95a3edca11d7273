// Stand-in for Meta Audience Network: why an ad failed to load.
package com.facebook.ads;

import java.util.regex.Pattern;

public class AdError {
    private static final Pattern PLACEMENT_ID = Pattern.compile("\\d+_\\d+");
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /** Null when this stand-in can serve the placement (Audience Network form APPID_PLACEMENT). */
    static AdError check(String placementId) {
        return placementId != null && PLACEMENT_ID.matcher(placementId).matches() ? null
                : new AdError(1001, "No fill");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
