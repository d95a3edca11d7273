/*
 * Plays a stream with the platform MediaPlayer, running setDataSource, the blocking prepare and
 * start inside an AsyncTask so the calling thread is not held up. The task reports LOADING before
 * it starts and afterwards either takes over the started player and reports PLAYING, or reports
 * ERROR when it got none. stop cancels the task and releases the player; a player the task
 * finishes after cancellation is released in onCancelled instead of being installed. prepareTask
 * is cleared only by stop, so pause stops both a pending preparation and a playing stream, and
 * resume always starts a new task from the last URL.
 */
package com.renvezo.radiobox.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

final public class MediaPlayerImpl implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Player {

    /**
     * Set only by onPostExecute once a started player is handed over; null while preparing.
     */
    private MediaPlayer player = null;
    private PrepareTask prepareTask;

    private String url;
    private PlaybackListener listener;

    @Override
    public final void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public final void play(String url) {
        stop();
        this.url = url;
        prepareTask = new PrepareTask();
        prepareTask.execute(url);
    }

    @Override
    public final void stop() {
        if (prepareTask != null) {
            // cancel(false) does not interrupt the worker; prepare notices the flag at its next
            // isCancelled check, and a player it still returns is released by onCancelled.
            prepareTask.cancel(false);
            prepareTask = null;
        }
        if (player != null) {
            // release is wrapped so a failing release still clears the field.
            try {
                player.release();
            } catch (Throwable e) {
                Log.w("MediaPlayerImpl", e);
            }
            player = null;
        }
    }

    @Override
    public final void pause() {
        // prepareTask remains set after a successful preparation, so this branch also stops a
        // playing stream; after stop, or before any play, pause does nothing.
        if (prepareTask != null) {
            stop();
            if (listener != null)
                listener.onStateChanged(PlaybackState.STOPPED, 0, 0);
        }
    }

    @Override
    public final void resume() {
        // Reuses the last URL given to play; before the first play nothing happens.
        if (!TextUtils.isEmpty(url)) {
            stop();
            prepareTask = new PrepareTask();
            prepareTask.execute(url);
        }
    }

    @Override
    public final void seekTo(long timeMs) {
    }

    @Override
    public final void setVolume(float volume) {
        if (player != null) {
            try {
                player.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                Log.w("MediaPlayerImpl", e);
            }
        }
    }

    // EventListener

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.v("MediaPlayerImpl", "onError");
        mediaPlayer.release();
        if (listener != null)
            listener.onStateChanged(PlaybackState.ERROR, 0, 0);
        return false;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        Log.v("MediaPlayerImpl", "onCompletion");
        mediaPlayer.release();
        if (listener != null)
            listener.onStateChanged(PlaybackState.ENDED, 0, 0);
    }

    // private

    final class PrepareTask extends AsyncTask<String, Integer, MediaPlayer> {

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            if (listener != null)
                listener.onStateChanged(PlaybackState.LOADING, 0, 0);
        }

        @Override
        protected final MediaPlayer doInBackground(String... params) {
            return prepare(params);
        }

        @Override
        protected final void onCancelled(MediaPlayer player) {
            super.onCancelled(player);
            if (player != null) {
                player.release();
            }
        }

        @Override
        protected final void onPostExecute(MediaPlayer player) {
            super.onPostExecute(player);
            if (player != null) {
                MediaPlayerImpl.this.player = player;
                MediaPlayerImpl.this.player.setOnCompletionListener(MediaPlayerImpl.this);
                MediaPlayerImpl.this.player.setOnErrorListener(MediaPlayerImpl.this);
                MediaPlayerImpl.this.player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        Log.v("MediaPlayerImpl", "onInfo: " + what + ", " + extra);
                        return false;
                    }
                });
                MediaPlayerImpl.this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        Log.v("MediaPlayerImpl", "onPrepared");
                    }
                });
                MediaPlayerImpl.this.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        Log.v("MediaPlayerImpl", "onSeekComplete");
                    }
                });
                MediaPlayerImpl.this.player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                        Log.v("MediaPlayerImpl", "onVideoSizeChanged: " + width + ", " + height);
                    }
                });
                // prepare already started the player, so PLAYING is reported right after the
                // listeners are attached.
                if (listener != null)
                    listener.onStateChanged(PlaybackState.PLAYING, 0, 0);
            }
            else {
                if (listener != null)
                    listener.onStateChanged(PlaybackState.ERROR, 0, 0);
            }
        }

        // Prepares and starts the player; it is released unless it is returned
        private MediaPlayer prepare(String... params) {
            // Each isCancelled check between the blocking steps lets a stop end the work early;
            // example: a cancel during prepare() is seen once it returns, start is skipped and the
            // player is released below.
            if (isCancelled())
                return null;

            final String url = params[0];
            MediaPlayer player = new MediaPlayer();
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(url);
                if (!isCancelled()) {
                    player.prepare();
                    if (!isCancelled()) {
                        player.start();
                        if (!isCancelled())
                            return player;
                    }
                }
            } catch (IOException e) {
                // An IOException from setDataSource or prepare is only logged, then falls through
                // to the release below, and the null result makes onPostExecute report ERROR.
                Log.w("MediaPlayerImpl", e);
            } catch (Throwable e) {
                // Other failures release the player before the exception leaves doInBackground.
                player.release();
                throw e;
            }
            player.release();
            return null;
        }
    }
}
