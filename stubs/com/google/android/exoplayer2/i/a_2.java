/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): Assertions. */
package com.google.android.exoplayer2.i;

public final class a_2 {
    /** checkState */
    public static void b(boolean expression) {
        if (!expression)
            throw new IllegalStateException();
    }
}
