/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): DefaultAllocator. */
package com.google.android.exoplayer2.h;

public class l {
    public l(byte unused) {
    }
}
