/*
 * Plays one stream URL at a time through a player from the ExoPlayer library built by
 * createPlayer, and turns that player's callbacks into PlaybackListener state and progress calls.
 * play and resume drop any current instance and build a fresh one, which resets retryCount. State
 * callbacks, player errors and load errors then arrive on this object, because createPlayer
 * registers it both with the player and with the media source. A player error with error.a equal
 * to 2 rebuilds the instance once per play or resume, guarded by retrying, while load errors that
 * arrive during state 2 are counted until the limit forces a stop.
 */
package com.renvezo.radiobox.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.b.p;
import com.google.android.exoplayer2.d_2;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.h.r;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.i.ab;
import com.google.android.exoplayer2.i_2;
import com.google.android.exoplayer2.source.c.j;
import com.google.android.exoplayer2.source.k;
import com.google.android.exoplayer2.source.l;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.v;
import com.google.android.exoplayer2.x;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class ExoPlayerImpl implements Player, l, v.a_2 {
    String applicationName = "SampleTuner";
    /**
     * Read by createPlayer on every build: DASH selects the DASH source factory and any other
     * value the progressive one, so a change applies from the next play or resume.
     */
    int sourceType = SourceType.PROGRESSIVE;

    private final Context context;

    private h_2 player;
    /**
     * Replaced on every createPlayer; setVolume addresses whichever instance the current player
     * was built with.
     */
    private p audioRenderer;

    private String url;
    private PlaybackListener listener;

    /**
     * Reset to 0 by createPlayer and by any state callback whose state is not 2, so only an
     * unbroken run of load errors while in state 2 reaches the limit of 25.
     */
    private int retryCount;

    /**
     * True only for an instance built by the error retry; play and resume clear it, so each of
     * them allows one retry.
     */
    private boolean retrying;

    public ExoPlayerImpl(Context context) {
        this.context = context;
    }

    @Override
    public final void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public final void play(String url) {
        // The previous instance gets its f() call before the field is overwritten.
        stop();
        this.url = url;
        retrying = false;
        player = createPlayer(this.url);
    }

    @Override
    public final void stop() {
        if (player != null) {
            player.f();
            player = null;
        }
    }

    @Override
    public final void pause() {
        // When the window is not ready yet, the instance is dropped instead, and a later resume
        // builds a new one from url.
        if (player != null)
            if (isWindowReady()) {
                player.a(false);
            }
            else {
                stop();
                if (listener != null)
                    listener.onStateChanged(PlaybackState.STOPPED, 0, 0);
            }
    }

    @Override
    public final void resume() {
        // Reuses the instance when its window is ready; otherwise, including after pause or an
        // error dropped it, a fresh one is built from the last URL, and nothing happens if play
        // was never called.
        if (player != null && isWindowReady()) {
            player.a(true);
        } else if (!TextUtils.isEmpty(url)) {
            stop();
            retrying = false;
            player = createPlayer(this.url);
        }
    }

    @Override
    public final void seekTo(long timeMs) {
        if (player != null && isWindowReady()) {
            player.a(timeMs);
        }
    }

    @Override
    public final void setVolume(float volume) {
        if (player != null) {
            // Goes to audioRenderer of the current instance with type 2 and the volume; with no
            // player the call is ignored and the volume is not kept for the next instance.
            player.a(audioRenderer)
                    .a(2)
                    .a(volume)
                    .a();
        }
    }

    // EventListener

    // Player state changed
    @Override
    public final void a(boolean playWhenReady, int playbackState) {
        Log.v("ExoPlayerImpl", "onPlayerStateChanged: " + playWhenReady + " / " + playbackState);

        // Position and duration stay 0 when getProgress returns null, for example before the
        // window is ready or while the duration holds the sentinel value.
        long position = 0;
        long duration = 0;
        if (listener != null && player != null) {
            Pair<Long, Long> progress = getProgress();
            if (progress != null) {
                position = progress.first;
                duration = progress.second;
            }
        }

        // A false playWhenReady wins over every state, so a player in state 3 with playWhenReady
        // false is reported as PAUSED, not PLAYING; states other than 2, 3 and 4 produce no call.
        if (!playWhenReady) {
            if (listener != null)
                listener.onStateChanged(PlaybackState.PAUSED, position, duration);
        }
        else {
            switch (playbackState) {
                case 2:
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.LOADING, position, duration);
                    break;
                case 3:
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.PLAYING, position, duration);
                    break;
                case 4:
                    if (listener != null)
                        listener.onStateChanged(PlaybackState.ENDED, position, duration);
                    break;
            }
        }
        // Example: 10 load errors in state 2, then a callback with state 3, leaves retryCount at
        // 0, so the next run again gets the full 25.
        if (playbackState != 2)
            retryCount = 0;
    }

    @Override
    public final void a() {
    }

    @Override
    public final void a(ad timeline) {
        // Progress goes out only when a listener and a player both exist and getProgress yields a
        // pair; d() below does the same.
        if (listener != null && player != null) {
            Pair<Long, Long> progress = getProgress();
            if (progress != null)
                listener.onProgress(progress.first, progress.second);
        }
    }

    @Override
    public final void b() {
    }

    @Override
    public final void c() {
    }

    @Override
    public final void e() {
    }

    // Player error: retries once with a fresh player, otherwise reports the error
    @Override
    public final void a(g_2 error) {
        Log.v("ExoPlayerImpl", "onPlayerError: " + error);
        // The retry needs error.a equal to 2, a live player and no earlier retry since the last
        // play or resume; every other case goes straight to ERROR.
        if (error.a == 2
                && player != null
                && !retrying) {
            com.google.android.exoplayer2.i.a_2.b(error.a == 2);
            Log.e("ExoPlayerImpl", "onPlayerError: retry", (RuntimeException) error.c);
            // The listener sees the current load error count before the rebuild, which
            // createPlayer then resets to 0.
            if (listener != null)
                listener.onBufferUpdate(retryCount);
            stop();
            // Set after stop and before createPlayer, so a second such error from the rebuilt
            // instance falls through to ERROR.
            retrying = true;
            player = createPlayer(url);
            return;
        }
        if (listener != null)
            listener.onStateChanged(PlaybackState.ERROR, 0, 0);
    }

    @Override
    public final void d() {
        if (listener != null && player != null) {
            Pair<Long, Long> progress = getProgress();
            if (progress != null)
                listener.onProgress(progress.first, progress.second);
        }
    }

    // source event listener

    @Override
    public final void a(int windowIndex, k.a_2 mediaPeriodId) {
    }

    @Override
    public final void b(int windowIndex, k.a_2 mediaPeriodId) {
    }

    @Override
    public final void c(
            int windowIndex,
            k.a_2 mediaPeriodId) {}

    @Override
    public final void d(
            int windowIndex,
            k.a_2 mediaPeriodId) {}

    @Override
    public final void e(
            int windowIndex,
            k.a_2 mediaPeriodId) {}

    // Load error: counted while buffering, gives up after 25 attempts
    @Override
    public final void a(
            int windowIndex,
            k.a_2 mediaPeriodId,
            IOException error) {
        Log.v("ExoPlayerImpl", "onLoadError: " + error);

        // Load errors posted after stop are ignored.
        if (player == null) {
            return;
        }

        // Only errors while the player reports state 2 are counted; in other states they are only
        // logged.
        if (player.e() == 2) {
            // Worked case: errors one to 25 report counts 0 to 24 and raise retryCount to 25, so
            // the 26th error in the run stops playback and reports ERROR.
            if (retryCount >= 25) {
                stop();
                if (listener != null)
                    listener.onStateChanged(PlaybackState.ERROR, 0, 0);
            } else {
                if (listener != null)
                    listener.onBufferUpdate(retryCount);
                retryCount++;
            }
        }
    }

    @Override
    public final void f(
            int windowIndex,
            k.a_2 mediaPeriodId) {}

    @Override
    public final void g(
            int windowIndex,
            k.a_2 mediaPeriodId) {}

    // private

    private h_2 createPlayer(String url) {
        Log.v("ExoPlayerImpl", "_createPlayer: " + url);
        Uri mediaUri = Uri.parse(url);

        // The no-argument Handler binds to the calling thread's Looper, so createPlayer must run
        // on a thread that has one, and media source events are delivered there.
        Handler mainHandler = new Handler();

        audioRenderer = new p(context, com.google.android.exoplayer2.e.c.a, mainHandler);
        x[] renderers = new x[1];
        renderers[0] = audioRenderer;
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        com.google.android.exoplayer2.h.l allocator = new com.google.android.exoplayer2.h.l((byte) 0);
        h_2 exoPlayer = i_2.a(renderers, trackSelector, new d_2.a_2().a(allocator).a().b());
        // pause and resume later call a(false) and a(true) on this same setting; each new instance
        // starts with true.
        exoPlayer.a(true);
        // Registering this object routes the state, error and other player callbacks to the
        // methods above.
        exoPlayer.a(this);

        // MediaSource
        com.google.android.exoplayer2.source.k mediaSource;
        String userAgent = ab.a(context, applicationName);
        OkHttpClient httpClient = createHttpClient();
        com.google.android.exoplayer2.d.a.b_2 dataSourceFactory =
                new com.google.android.exoplayer2.d.a.b_2(httpClient, userAgent);
        if (sourceType == SourceType.DASH) {
            mediaSource = new j.a_2(dataSourceFactory)
                    .a(new r(25))
                    .a(mediaUri);
        } else {
            // Progressive stream
            mediaSource = new com.google.android.exoplayer2.source.i.a_2(dataSourceFactory)
                    .a(new r(25))
                    .a(mediaUri);
        }
        // Registers this object for source events, including the load errors counted above, posted
        // through mainHandler.
        mediaSource.a(mainHandler, this);

        // Prepare the player with the source.
        exoPlayer.a(mediaSource, true, true);

        // Each new instance starts its own count of load errors.
        retryCount = 0;

        return exoPlayer;
    }

    /**
     * A new client is built for each player, with an 8 second connect timeout and 16 second read
     * and write timeouts.
     */
    private OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(8000, TimeUnit.MILLISECONDS)
                .readTimeout(16000, TimeUnit.MILLISECONDS)
                .writeTimeout(16000, TimeUnit.MILLISECONDS)
                .build();
    }

    private final ad.b_2 window = new ad.b_2();
    /**
     * Callers must ensure player is not null; the shared window is filled in place for the index
     * from g(), and false is returned while the timeline's a() is true.
     */
    private boolean isWindowReady() {
        ad timeline = player.o();
        if (!timeline.a()) {
            timeline.a(player.g(), window, 0);
            return window.d;
        }
        return false;
    }

    /**
     * Pairs the position from i() with the duration from h(); yields null when the window is not
     * ready or the duration equals -9223372036854775807, so that value never reaches the listener.
     */
    private Pair<Long, Long> getProgress() {
        boolean timelineReady = isWindowReady();
        long duration = player.h();
        return timelineReady && duration != -9223372036854775807L ?
                Pair.create(player.i(), duration) : null;
    }

    public static final class SourceType {
        protected SourceType() {}

        public static final int PROGRESSIVE = 1;
        public static final int DASH = 2;
        private static final int[] VALUES = {PROGRESSIVE, DASH};
    }
}
