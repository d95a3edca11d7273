/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): DashMediaSource. */
package com.google.android.exoplayer2.source.c;

import com.google.android.exoplayer2.d.a.b_2;

public final class j {
    /** Factory: the stand-in reads a DASH source's URL the way it reads a progressive one. */
    public static final class a_2 extends com.google.android.exoplayer2.source.i.a_2 {
        public a_2(b_2 dataSourceFactory) {
            super(dataSourceFactory);
        }
    }
}
