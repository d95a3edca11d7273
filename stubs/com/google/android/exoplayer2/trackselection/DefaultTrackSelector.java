/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): DefaultTrackSelector. */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
