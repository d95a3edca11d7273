/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): ExoPlayer. */
package com.google.android.exoplayer2;

public interface h_2 {
    /** release */
    void f();
    /** setPlayWhenReady */
    void a(boolean playWhenReady);
    /** seekTo */
    void a(long positionMs);
    /** createMessage */
    PlayerMessage a(x target);
    /** addListener */
    void a(v.a_2 listener);
    /** prepare */
    void a(com.google.android.exoplayer2.source.k mediaSource, boolean resetPosition, boolean resetState);
    /** getPlaybackState */
    int e();
    /** getCurrentTimeline */
    ad o();
    /** getCurrentWindowIndex */
    int g();
    /** getDuration */
    long h();
    /** getCurrentPosition */
    long i();
}
