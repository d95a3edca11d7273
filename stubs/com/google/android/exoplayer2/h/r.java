/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): DefaultLoadErrorHandlingPolicy. */
package com.google.android.exoplayer2.h;

public class r {
    public r(int minimumLoadableRetryCount) {
    }
}
