/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): Player. */
package com.google.android.exoplayer2;

public interface v {
    /** Player.EventListener */
    interface a_2 {
        /** onPlayerStateChanged: 1 idle, 2 buffering, 3 ready, 4 ended */
        void a(boolean playWhenReady, int playbackState);
        void a();
        /** onTimelineChanged */
        void a(ad timeline);
        void b();
        void c();
        void e();
        /** onPlayerError */
        void a(g_2 error);
        /** onPositionDiscontinuity */
        void d();
    }
}
