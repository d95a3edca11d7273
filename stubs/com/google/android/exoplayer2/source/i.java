/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): ExtractorMediaSource (progressive). */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.d.a.b_2;
import com.google.android.exoplayer2.h.r;

public final class i {
    /** Factory */
    public static class a_2 {
        private final b_2 dataSourceFactory;

        public a_2(b_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** setLoadErrorHandlingPolicy */
        public a_2 a(r policy) {
            return this;
        }

        /** createMediaSource */
        public com.google.android.exoplayer2.source.k a(Uri uri) {
            return new com.google.android.exoplayer2.source.k(uri, dataSourceFactory);
        }
    }
}
