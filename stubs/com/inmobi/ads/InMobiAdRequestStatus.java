// Stand-in for the InMobi SDK: the outcome of an ad request.
package com.inmobi.ads;

import com.inmobi.sdk.InMobiSdk;

public class InMobiAdRequestStatus {
    private final String message;

    InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    /** Null when this stand-in can serve the placement: the SDK is initialised and the id has 10+ digits. */
    static InMobiAdRequestStatus check(long placementId) {
        if (!InMobiSdk.isInitialized())
            return new InMobiAdRequestStatus("SDK not initialized");
        return placementId >= 1000000000L ? null : new InMobiAdRequestStatus("Invalid placement id");
    }

    public String getMessage() {
        return message;
    }
}
