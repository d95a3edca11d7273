/*
 * Resolves a stream URL with one HTTP request on a background thread, accepting only a 301 or 302
 * answer and taking its Location header, then plays that address with an IjkMediaPlayer. The
 * outcome is posted back through a Handler on the thread that called play, where the request token
 * drops results of a replaced or stopped request and the paused flag keeps the resolved URL
 * without starting it. Once resolved, the URL stays in url, so pause releases the player and
 * resume builds a new one without another request.
 */
package com.renvezo.radiobox.player;

import android.accounts.NetworkErrorException;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

final public class IjkMediaPlayerImpl implements Player, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {

    private PlaybackListener listener;
    private IjkMediaPlayer player;

    private String url;
    /**
     * Applied to every player startPlayer builds, in the format category; setting the same name
     * twice keeps the last value, and changes reach only players built afterwards.
     */
    private Map<String, String> options = new HashMap<>();
    // The redirect request in flight; stop() clears it, so a replaced or stopped request's result
    // is dropped.
    private Object request;
    // Set by a pause while the redirect resolves: the result is kept for resume() but not played.
    private boolean paused;

    @Override
    public final void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public final void play(String streamUrl) {
        stop();
        // Cleared so a resume during resolution cannot restart the previous stream.
        url = null;
        paused = false;
        // A fresh object per call serves as the token compared in both posted runnables.
        final Object current = new Object();
        request = current;
        // Created on the calling thread, so play must be called from a thread with a Looper; both
        // outcomes run there, where stop and pause also read and write request and paused.
        final Handler handler = new Handler();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // resolveRedirect blocks on the network, which is why it runs on the new
                    // thread.
                    final String resolved = resolveRedirect(streamUrl);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A later play or a stop has replaced or cleared request, so this
                            // outcome is stale and dropped.
                            if (request != current)
                                return;
                            request = null;
                            url = resolved;
                            if (!paused)
                                startPlayer(url);
                        }
                    });
                } catch (IOException | NetworkErrorException e) {
                    Log.w("IjkMediaPlayerImpl", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (request != current)
                                return;
                            request = null;
                            // A failed resolution leaves url null, so resume does nothing until
                            // the next play.
                            if (listener != null)
                                listener.onStateChanged(PlaybackState.ERROR, 0, 0);
                        }
                    });
                }
            }
        };

        new Thread(task).start();
    }

    @Override
    public final void stop() {
        request = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public final void pause() {
        // A playing or preparing stream is released rather than paused; resume restarts it from
        // url.
        if (player != null) {
            stop();
            if (listener != null)
                listener.onStateChanged(PlaybackState.STOPPED, 0, 0);
        } else if (request != null) {
            paused = true;
            if (listener != null)
                listener.onStateChanged(PlaybackState.STOPPED, 0, 0);
        }
    }

    @Override
    public final void resume() {
        // url is empty while resolving or after a failed resolution; otherwise the already
        // resolved URL is reused without another request. While resolving, the result then plays.
        paused = false;
        if (!TextUtils.isEmpty(url)) {
            stop();
            startPlayer(url);
        }
    }

    @Override
    public final void seekTo(long timeMs) {
    }

    @Override
    public final void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    // EventListener

    @Override
    public final boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
        Log.v("IjkMediaPlayerImpl", "onError");
        mediaPlayer.release();
        if (listener != null)
            listener.onStateChanged(PlaybackState.ERROR, 0, 0);
        return false;
    }

    @Override
    public final void onPrepared(IMediaPlayer iMediaPlayer) {
        Log.v("IjkMediaPlayerImpl", "onPrepared");
        // Reached after prepareAsync in startPlayer; playback starts only now, after LOADING was
        // reported.
        iMediaPlayer.start();
        if (listener != null)
            listener.onStateChanged(PlaybackState.PLAYING, 0, 0);
    }

    @Override
    public final void onCompletion(IMediaPlayer iMediaPlayer) {
        Log.v("IjkMediaPlayerImpl", "onCompletion");
        iMediaPlayer.release();
        if (listener != null)
            listener.onStateChanged(PlaybackState.ENDED, 0, 0);
    }

    public final void setOption(String name, String value) {
        options.put(name, value);
    }

    // private

    private void startPlayer(String url) {
        // Releases a previous player and clears request before the new player takes the field.
        stop();
        try {
            if (listener != null)
                listener.onStateChanged(PlaybackState.LOADING, 0, 0);

            player = new IjkMediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);

            // Options are applied before the data source is set and preparation starts.
            for (Map.Entry<String, String> option : options.entrySet())
                player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, option.getKey(), option.getValue());

            player.setDataSource(url);
            player.prepareAsync();
        } catch (Throwable e) {
            Log.w("IjkMediaPlayerImpl", e);
            if (listener != null)
                listener.onStateChanged(PlaybackState.ERROR, 0, 0);
        }
    }

    // Returns the Location header of a 301/302 response without following it
    private static String resolveRedirect(String url) throws NetworkErrorException, IOException {
        Log.v("IjkMediaPlayerImpl", "Loading: " + url);

        HttpURLConnection urlConnection = null;
        try {
            URL urlForRedirection = new URL(url);
            urlConnection = (HttpURLConnection) urlForRedirection.openConnection();

            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            // Redirects are not followed, so the 301 or 302 response itself and its Location
            // header come back.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);

            int responseCode = urlConnection.getResponseCode();
            boolean isRedirect = (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM);
            // Example: a server answering 200 OK directly makes this throw with the message "200
            // OK", which play turns into an ERROR state; 307 and 308 are rejected the same way.
            if (!isRedirect)
                throw new NetworkErrorException(responseCode + " " + urlConnection.getResponseMessage());

            return urlConnection.getHeaderField("Location");
        } finally {
            // disconnect runs on success and on every exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
