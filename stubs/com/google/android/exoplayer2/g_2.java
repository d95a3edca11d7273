/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): ExoPlaybackException. */
package com.google.android.exoplayer2;

public final class g_2 extends Exception {
    public static final int TYPE_SOURCE = 0;
    /** type; 2 = unexpected */
    public final int a;
    /** cause */
    public final Throwable c;

    public g_2(int type, Throwable cause) {
        super(cause);
        a = type;
        c = cause;
    }
}
