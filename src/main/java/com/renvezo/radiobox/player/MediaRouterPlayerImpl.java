/*
 * Plays a uri on a media route through a RemotePlaybackClient and turns remote session and item
 * statuses into Player states for the listener. play stops any current client, keeps the uri and
 * builds a new client with createPlayer. That client either opens a session whose callback starts
 * playback, or starts playing at once. Status changes arrive here as the client's status callback
 * and go through dispatchItemStatus, while pause, resume and stop act on the current client.
 * player is the shared state: null when there is no client, and compared by callbacks to ignore a
 * replaced client.
 */
package com.renvezo.radiobox.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaSessionStatus;
import android.support.v7.media.RemotePlaybackClient;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.naij.radio.R;

/**
 * A player that plays media on a media route through a remote playback client.
 */
public final class MediaRouterPlayerImpl extends RemotePlaybackClient.StatusCallback implements Player {
    /**
     * Package-private so SessionStatusCallback can pass it to startPlayback once the session
     * opens.
     */
    final String mimeType;
    private final MediaMetadataCompat metadata;
    private final Context context;
    private final MediaRouter.RouteInfo route;
    /**
     * Last uri given to play; it survives stop so resume can rebuild a client and start it again.
     */
    private String uri;
    PlaybackListener listener;
    /**
     * Current client; null before play, after stop, after a session goes inactive, or when the
     * route cannot play remotely.
     */
    private RemotePlaybackClient player;

    public MediaRouterPlayerImpl(Context context, MediaRouter.RouteInfo route,
                                 MediaMetadataCompat metadata, String mimeType) {
        this.context = context;
        this.route = route;
        this.metadata = metadata;
        this.mimeType = mimeType;
    }


    @Override
    public final void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Volume changes are ignored by this player.
     */
    @Override public final void setVolume(float volumeMultiplier) {
    }

    @Override public final void play(String uri) {
        // Tearing down the old client first, ending its session, keeps this player to one open
        // client.
        stop();
        this.uri = uri;
        // Becomes null when the route lacks remote playback; createPlayer has already reported
        // ERROR then.
        player = createPlayer(this.uri);
    }

    @Override public final void seekTo(long position) {
        // not supported
    }

    @Override public final void stop() {
        if (player == null)
            return;
        // end the remote session if there is one
        if (player.hasSession())
            player.endSession(null, new RemotePlaybackClient.SessionActionCallback() {
                @Override
                public void onResult(Bundle bundle, String sessionId, MediaSessionStatus sessionStatus) {
                    super.onResult(bundle, sessionId, sessionStatus);
                    Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "endSession.onResult: " + sessionId +
                            "; sessionStatus " + sessionStatus);
                }

                @Override
                public void onError(String error, int code, Bundle bundle) {
                    super.onError(error, code, bundle);
                    Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "endSession.onError: " + error +
                            "; code " + code);
                }
            });
        player.release();
        // Clearing player makes later pause and resume see no client and makes a pending
        // SessionStatusCallback for this client skip playback.
        player = null;
    }

    @Override public final void pause() {
        if (player == null)
            return;
        if (player.hasSession()) {
            // requires a current session; sent with the session id of the client
            player.pause(null,
                    new RemotePlaybackClient.SessionActionCallback() {
                        @Override
                        public void onResult(Bundle bundle, String sessionId, MediaSessionStatus sessionStatus) {
                            super.onResult(bundle, sessionId, sessionStatus);
                            Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "pause.onResult: " + sessionId +
                                    "; sessionStatus " + sessionStatus);
                        }

                        @Override
                        public void onError(String error, int code, Bundle bundle) {
                            super.onError(error, code, bundle);
                            Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "pause.onError: " + error +
                                    "; code " + code);
                            // A failed pause is reported as ERROR with zero position and duration.
                            if (MediaRouterPlayerImpl.this.listener != null)
                                MediaRouterPlayerImpl.this.listener.onStateChanged(PlaybackState.ERROR, 0L, 0L);
                        }
                    });
        } else {
            // Without a session there is nothing to pause, so the client is torn down and STOPPED
            // reported; a later resume rebuilds it from uri.
            stop();
            if (listener != null)
                listener.onStateChanged(PlaybackState.STOPPED, 0L, 0L);
        }
    }

    /**
     * Sends RESUME only when a client exists and passes the check. Otherwise the client is rebuilt
     * and the last uri plays again from the start; without one, nothing happens.
     */
    @Override public final void resume() {
        if (player != null && player.hasSession()) {
            // requires a current session; sent with the session id of the client
            player.resume(null,
                    new RemotePlaybackClient.SessionActionCallback() {
                        @Override
                        public void onResult(Bundle bundle, String sessionId, MediaSessionStatus sessionStatus) {
                            super.onResult(bundle, sessionId, sessionStatus);
                            Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "resume.onResult: " + sessionId +
                                    "; sessionStatus " + sessionStatus);
                        }

                        @Override
                        public void onError(String error, int code, Bundle bundle) {
                            super.onError(error, code, bundle);
                            Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "resume.onError: " + error +
                                    "; code " + code);
                            // As with pause, a failed resume reports ERROR.
                            if (MediaRouterPlayerImpl.this.listener != null)
                                MediaRouterPlayerImpl.this.listener.onStateChanged(PlaybackState.ERROR, 0L, 0L);
                        }
                    });
        } else if (uri != null) {
            // Any client without a session is dropped before a new one is built, so playback
            // restarts from position zero.
            stop();
            player = createPlayer(uri);
        }
    }

    @Override
    public final void onItemStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus,
                  String itemId, MediaItemStatus itemStatus) {
        super.onItemStatusChanged(data, sessionId, sessionStatus, itemId, itemStatus);
        Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "onItemStatusChanged: " + sessionId +
                "; sessionStatus " + sessionStatus +
                "; itemId " + itemId + "; itemStatus " + itemStatus);
        // Remote item updates share the mapping used for the result of play.
        MediaRouterPlayerImpl.this.dispatchItemStatus(itemStatus);
    }

    @Override
    public final void onSessionStatusChanged(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
        super.onSessionStatusChanged(data, sessionId, sessionStatus);
        Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "onSessionStatusChanged: " + sessionId +
                "; sessionStatus " + sessionStatus);
        // Any state other than active, such as ended or invalidated, releases the client and
        // reports STOPPED; uri is kept for resume.
        if (sessionStatus.getSessionState() != MediaSessionStatus.SESSION_STATE_ACTIVE) {
            if (player != null) {
                player.release();
                player = null;
            }
            if (listener != null)
                listener.onStateChanged(PlaybackState.STOPPED, 0L, 0L);
        }
    }

    /**
     * Receives the result of client.play: a successful result is mapped like any item status, a
     * failure becomes ERROR.
     */
    private class MediaItemStatusCallback extends RemotePlaybackClient.ItemActionCallback {
        @Override
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus,
                      String itemId, MediaItemStatus itemStatus) {
            super.onResult(data, sessionId, sessionStatus, itemId, itemStatus);
            Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "play.onResult: " + sessionId +
                    "; sessionStatus " + sessionStatus +
                    "; itemId " + itemId + "; itemStatus " + itemStatus);
            MediaRouterPlayerImpl.this.dispatchItemStatus(itemStatus);
        }

        @Override
        public void onError(String error, int code, Bundle bundle) {
            super.onError(error, code, bundle);
            Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "play.onError: " + error +
                    "; code " + code);
            if (MediaRouterPlayerImpl.this.listener != null)
                MediaRouterPlayerImpl.this.listener.onStateChanged(PlaybackState.ERROR, 0L, 0L);
        }
    }

    /**
     * Keeps the uri and client of one createPlayer call, so playback starts on that client once
     * its session opens, unless player has been replaced or stopped since.
     */
    private class SessionStatusCallback extends RemotePlaybackClient.SessionActionCallback {
        private final String uri;
        private final RemotePlaybackClient client;

        public SessionStatusCallback(String uri, RemotePlaybackClient client) {
            this.uri = uri;
            this.client = client;
        }

        @Override
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus) {
            super.onResult(data, sessionId, sessionStatus);
            Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "startSession.onResult: " + sessionId +
                    "; sessionStatus " + sessionStatus);
            // Comparing with the current client means a session opened for a client that stop or a
            // newer play has replaced does not start playback.
            if (client == player)
                startPlayback(client, uri, mimeType);
        }

        @Override
        public void onError(String error, int code, Bundle bundle) {
            super.onError(error, code, bundle);
            Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "startSession.onError: " + error +
                    "; code " + code);
            // A session that fails to start reports ERROR, while player still holds the client.
            if (listener != null)
                listener.onStateChanged(PlaybackState.ERROR, 0L, 0L);
        }
    }

    /**
     * Maps a remote item playback state to a PlaybackState and forwards the reported position and
     * duration. For example, BUFFERING at 5000 ms is sent as LOADING with 5000 and the reported
     * duration, while INVALIDATED and ERROR always send zeros. Unknown states are only logged and
     * the listener is not called.
     */
    final void dispatchItemStatus(MediaItemStatus itemStatus) {
        long positionMs = itemStatus.getContentPosition();
        long durationMs = itemStatus.getContentDuration();
        switch (itemStatus.getPlaybackState()) {
            case MediaItemStatus.PLAYBACK_STATE_PENDING:
            case MediaItemStatus.PLAYBACK_STATE_BUFFERING:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.LOADING, positionMs, durationMs);
                break;
            case MediaItemStatus.PLAYBACK_STATE_PLAYING:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.PLAYING, positionMs, durationMs);
                break;
            case MediaItemStatus.PLAYBACK_STATE_PAUSED:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.PAUSED, positionMs, durationMs);
                break;
            case MediaItemStatus.PLAYBACK_STATE_FINISHED:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.ENDED, positionMs, durationMs);
                break;
            case MediaItemStatus.PLAYBACK_STATE_CANCELED:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.STOPPED, positionMs, durationMs);
                break;
            case MediaItemStatus.PLAYBACK_STATE_INVALIDATED:
            case MediaItemStatus.PLAYBACK_STATE_ERROR:
                if (listener != null)
                    listener.onStateChanged(PlaybackState.ERROR, 0L, 0L);
                break;
            default:
                Crashlytics.log(Log.INFO, "MediaRouterPayerImpl",
                        "_onStateChanged: unknown state: " + itemStatus.getPlaybackState());
                break;
        }
    }

    /**
     * Builds item metadata only when session metadata exists: the app title as album title, the
     * display subtitle as title, and the metadata title as both artist and album artist. Playback
     * is requested from position 0; its result arrives in MediaItemStatusCallback. Throws
     * UnsupportedOperationException when the client cannot play remotely.
     */
    final void startPlayback(RemotePlaybackClient client, String uri, String mimeType) {
        Bundle itemMetadata = null;
        if (metadata != null) {
            itemMetadata = new Bundle();
            itemMetadata.putString("android.media.metadata.ALBUM_TITLE", context.getString(R.string.appTitle));
            itemMetadata.putString("android.media.metadata.TITLE", metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
            itemMetadata.putString("android.media.metadata.ALBUM_ARTIST", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            itemMetadata.putString("android.media.metadata.ARTIST", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            itemMetadata.putString("android.media.metadata.ARTWORK_URI", metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI));
        }
        Uri contentUri = Uri.parse(uri);
        MediaItemStatusCallback callback = new MediaItemStatusCallback();
        if (contentUri == null)
            throw new IllegalArgumentException("contentUri must not be null");
        // route supports remote playback
        if (!client.isRemotePlaybackSupported())
            throw new UnsupportedOperationException("The route does not support remote playback.");
        client.play(contentUri, mimeType, itemMetadata, 0, null, callback);
    }

    /**
     * Creates a client for the route and registers this object for its status updates. If the
     * route lacks remote playback it reports ERROR and returns null without starting anything.
     * With session management a session opens first and SessionStatusCallback starts playback;
     * otherwise playback starts at once, before the client is returned and stored in player.
     */
    private RemotePlaybackClient createPlayer(final String uri) {
        final RemotePlaybackClient client = new RemotePlaybackClient(context, route);
        // route supports remote playback
        if (!client.isRemotePlaybackSupported()) {
            Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "_createPlayer: does not support remote playback");
            if (listener != null)
                listener.onStateChanged(PlaybackState.ERROR, 0L, 0L);
            return null;
        }
        // status callback and message listener of the client
        client.setStatusCallback(this);
        client.setOnMessageReceivedListener(new RemotePlaybackClient.OnMessageReceivedListener() {
            @Override
            public void onMessageReceived(String sessionId, Bundle bundle) {
                // Messages from the route are only logged.
                Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "onMessageReceived: " + sessionId + "; " + bundle);

            }
        });
        // route supports session management
        if (client.isSessionManagementSupported()) {
            Crashlytics.log(Log.VERBOSE, "MediaRouterPayerImpl", "_createPlayer.startSession");
            client.startSession(null, new SessionStatusCallback(uri, client));
        } else
            startPlayback(client, uri, mimeType);
        return client;
    }
}
