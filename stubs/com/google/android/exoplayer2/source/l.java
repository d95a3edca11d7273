/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): MediaSourceEventListener. */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface l {
    void a(int windowIndex, k.a_2 mediaPeriodId);
    void b(int windowIndex, k.a_2 mediaPeriodId);
    void c(int windowIndex, k.a_2 mediaPeriodId);
    void d(int windowIndex, k.a_2 mediaPeriodId);
    void e(int windowIndex, k.a_2 mediaPeriodId);
    /** onLoadError */
    void a(int windowIndex, k.a_2 mediaPeriodId, IOException error);
    void f(int windowIndex, k.a_2 mediaPeriodId);
    void g(int windowIndex, k.a_2 mediaPeriodId);
}
