// Stand-in for the InMobi SDK: its initialisation with an account id.
package com.inmobi.sdk;

import android.content.Context;
import android.text.TextUtils;

public final class InMobiSdk {
    private static boolean initialized;

    private InMobiSdk() {}

    public static void init(Context context, String accountId) {
        initialized = !TextUtils.isEmpty(accountId);
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
