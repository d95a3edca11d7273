package com.google.android.exoplayer2;

/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): Renderer. */
public interface x {
}
