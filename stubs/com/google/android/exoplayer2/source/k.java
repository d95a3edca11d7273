/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): MediaSource: the stream at uri, read through the data source factory. */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.d.a.b_2;

public class k {
    public final Uri uri;
    public final b_2 dataSourceFactory;
    public Handler eventHandler;
    public l eventListener;

    public k(Uri uri, b_2 dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** addEventListener */
    public void a(Handler handler, l listener) {
        eventHandler = handler;
        eventListener = listener;
    }

    /** MediaPeriodId */
    public static final class a_2 {
    }
}
