/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): MediaCodecAudioRenderer. */
package com.google.android.exoplayer2.b;

import android.content.Context;
import android.os.Handler;

public class p implements com.google.android.exoplayer2.x {
    public p(Context context, com.google.android.exoplayer2.e.c selector, Handler handler) {
    }
}
