/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): Util. */
package com.google.android.exoplayer2.i;

import android.content.Context;
import android.os.Build;

public final class ab {
    /** getUserAgent */
    public static String a(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayer";
    }
}
