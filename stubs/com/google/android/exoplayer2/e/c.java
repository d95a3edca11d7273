package com.google.android.exoplayer2.e;

/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): MediaCodecSelector. */
public class c {
    /** DEFAULT */
    public static final c a = new c();
}
