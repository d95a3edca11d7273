package com.google.android.exoplayer2.trackselection;

/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): DefaultTrackSelector. */
public class DefaultTrackSelector {
}
