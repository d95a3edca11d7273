/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): Timeline. */
package com.google.android.exoplayer2;

public abstract class ad {
    /** isEmpty */
    public abstract boolean a();

    /** getWindow */
    public abstract b_2 a(int windowIndex, b_2 window, long defaultPositionProjectionUs);

    /** Timeline.Window */
    public static final class b_2 {
        /** isSeekable */
        public boolean d;
    }
}
