/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): MediaCodecSelector. */
package com.google.android.exoplayer2.e;

public class c {
    /** DEFAULT */
    public static final c a = new c();
}
