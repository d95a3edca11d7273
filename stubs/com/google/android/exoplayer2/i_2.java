/* Stand-in for ExoPlayer (the build ExoPlayerImpl calls under obfuscated names): ExoPlayerFactory.
 * Its player reads the source's stream on a loading thread at 128 kbit/s (standin.StreamReading),
 * and reports buffering, ready, ended and errors on the creating thread's looper. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.k;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.StreamReading;

/**
 * Ignores the renderers, track selector and load control it is given; its player streams the
 * source on a loader thread and reports to listeners on the creating thread's looper, moving idle
 * (1), buffering (2), ready (3), ended (4), or back to idle on error.
 */
public final class i_2 {
    /** newInstance */
    public static h_2 a(x[] renderers, DefaultTrackSelector trackSelector, d_2 loadControl) {
        return new StreamPlayer();
    }

    static final class StreamPlayer implements h_2 {
        static final long TIME_UNSET = -9223372036854775807L;

        private final Handler handler = new Handler(Looper.myLooper());
        private final List<v.a_2> listeners = new ArrayList<>();
        private volatile boolean playWhenReady;
        private volatile boolean released;
        private int state = 1;
        private boolean ready;
        private Thread loader;

        private final ad timeline = new ad() {
            @Override
            public boolean a() {
                return !ready;
            }

            @Override
            public b_2 a(int windowIndex, b_2 window, long position) {
                window.d = false; // a live stream: not seekable
                return window;
            }
        };

        @Override
        public void f() {
            released = true;
            handler.removeCallbacksAndMessages(null);
            if (loader != null)
                loader.interrupt();
        }

        @Override
        public void a(boolean playWhenReady) {
            if (this.playWhenReady == playWhenReady)
                return;
            this.playWhenReady = playWhenReady;
            if (state != 1)
                notifyState();
        }

        /**
         * Seeking is ignored, unlike the library, which moves the playback position.
         */
        @Override
        public void a(long positionMs) {
        }

        @Override
        public PlayerMessage a(x target) {
            return new PlayerMessage();
        }

        @Override
        public void a(v.a_2 listener) {
            listeners.add(listener);
        }

        @Override
        public void a(final k source, boolean resetPosition, boolean resetState) {
            setState(2);
            loader = new Thread(new Runnable() {
                @Override
                public void run() {
                    load(source);
                }
            }, "ExoPlayer:Loader");
            loader.start();
        }

        private void load(final k source) {
            try {
                new StreamReading() {
                    @Override
                    protected void started() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                ready = true;
                                for (v.a_2 listener : new ArrayList<>(listeners))
                                    listener.a(timeline);
                                setState(3);
                            }
                        });
                    }

                    @Override
                    protected boolean paused() {
                        return !playWhenReady;
                    }

                    @Override
                    protected boolean stopped() {
                        return released;
                    }
                }.read(source.dataSourceFactory.open(source.uri));
                post(new Runnable() {
                    @Override
                    public void run() {
                        setState(4);
                    }
                });
            } catch (InterruptedException e) {
                return;
            } catch (final IOException e) {
                if (source.eventHandler != null && source.eventListener != null)
                    source.eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!released)
                                source.eventListener.a(0, null, e);
                        }
                    });
                post(new Runnable() {
                    @Override
                    public void run() {
                        state = 1;
                        for (v.a_2 listener : new ArrayList<>(listeners))
                            listener.a(new g_2(g_2.TYPE_SOURCE, e));
                    }
                });
            }
        }

        private void post(Runnable runnable) {
            if (!released)
                handler.post(runnable);
        }

        private void setState(int state) {
            this.state = state;
            notifyState();
        }

        private void notifyState() {
            final boolean playWhenReady = this.playWhenReady;
            final int state = this.state;
            post(new Runnable() {
                @Override
                public void run() {
                    for (v.a_2 listener : new ArrayList<>(listeners))
                        listener.a(playWhenReady, state);
                }
            });
        }

        @Override
        public int e() {
            return state;
        }

        @Override
        public ad o() {
            return timeline;
        }

        @Override
        public int g() {
            return 0;
        }

        @Override
        public long h() {
            return TIME_UNSET;
        }

        /** Asked for only with a seekable window, which a live stream never has. */
        @Override
        public long i() {
            return 0;
        }
    }
}
