/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): Renderer. */
package com.google.android.exoplayer2;

public interface x {
}
