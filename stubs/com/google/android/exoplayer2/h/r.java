package com.google.android.exoplayer2.h;

/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): DefaultLoadErrorHandlingPolicy. */
public class r {
    public final int minimumLoadableRetryCount;

    public r(int minimumLoadableRetryCount) {
        this.minimumLoadableRetryCount = minimumLoadableRetryCount;
    }
}
