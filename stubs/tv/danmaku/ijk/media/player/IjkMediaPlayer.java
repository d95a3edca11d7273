/* Stand-in for IjkPlayer's IjkMediaPlayer: prepareAsync opens the data source and reads its first
 * bytes on a thread (standin.StreamReading), start reads on at 128 kbit/s, and prepared,
 * error and completion are reported on the creating thread's looper. */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import standin.StreamReading;

/**
 * Playback is only imitated by pacing reads over an HTTP connection; unlike IjkPlayer, no audio is
 * decoded or played, so only timing and callbacks are reproduced.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    static final int MEDIA_ERROR_IO = -1004;

    private final Handler handler =
            new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private OnErrorListener onErrorListener;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private String dataSource;
    private volatile boolean started;
    private volatile boolean released;

    /**
     * Ignored here; the real player applies the stream type.
     */
    public void setAudioStreamType(int streamType) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /**
     * Options are dropped in this stub, unlike IjkPlayer, which passes them to its native player.
     */
    public void setOption(int category, String name, String value) {
    }

    public void setDataSource(String path) throws IOException {
        if (path == null)
            throw new IOException("no data source");
        dataSource = path;
    }

    /**
     * Volume is ignored here.
     */
    public void setVolume(float left, float right) {
    }

    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "IjkMediaPlayer").start();
    }

    private void read() {
        try {
            new StreamReading() {
                @Override
                protected void started() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (onPreparedListener != null)
                                onPreparedListener.onPrepared(IjkMediaPlayer.this);
                        }
                    });
                }

                @Override
                protected boolean paused() {
                    return !started;
                }

                @Override
                protected boolean stopped() {
                    return released;
                }
            }.read(dataSource);
            post(new Runnable() {
                @Override
                public void run() {
                    if (onCompletionListener != null)
                        onCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            });
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (onErrorListener != null)
                        onErrorListener.onError(IjkMediaPlayer.this, 1, MEDIA_ERROR_IO);
                }
            });
        }
    }

    private void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released)
                    runnable.run();
            }
        });
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void release() {
        released = true;
    }
}
