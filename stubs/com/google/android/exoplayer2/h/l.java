package com.google.android.exoplayer2.h;

/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): DefaultAllocator. */
public class l {
    public l(byte unused) {
    }
}
