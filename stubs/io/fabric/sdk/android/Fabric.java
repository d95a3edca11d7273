// Stand-in for Fabric (the host of Crashlytics, a service): starting the kits only logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        Log.v("Fabric", "with " + kits.length + " kit(s)");
    }
}
