package com.google.android.exoplayer2.i;

/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): Assertions. */
public final class a_2 {
    /** checkState */
    public static void b(boolean expression) {
        if (!expression)
            throw new IllegalStateException();
    }
}
