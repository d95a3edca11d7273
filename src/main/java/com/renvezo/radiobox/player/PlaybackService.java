/*
 * Receives commands through the media session callback (from browsers, from media buttons
 * forwarded by onStartCommand, or from the alarm intent) and through media route changes. play
 * hands the station id, the queue and the fromQueue flag to PlayCountTask on the thread pool.
 * onStationLoadedForPlayback and updateQueue take a loaded station: the first builds metadata and
 * starts a player, the second places the station in the queue. The current player reports back
 * through the PlaybackListener methods, which set state and position. publish turns state,
 * position, queue, timer end and station into the session's playback state and the notification,
 * and decides whether the service runs in the foreground.
 */
package com.renvezo.radiobox.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.naij.radio.R;
import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.JobService;
import com.renvezo.radiobox.MainActivity;
import com.renvezo.radiobox.Worker;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Station;

import java.util.List;

/**
 * Plays stations for the app's media browsers through one media session: play by station id or
 * the first station to play, pause, stop, next and previous over the queue of station ids, the
 * heart rating, the sleep timer and the alarm. A selected remote route plays through
 * MediaRouterPlayerImpl; otherwise the station's stream type picks the local player.
 */
public class PlaybackService extends MediaBrowserServiceCompat implements Player.PlaybackListener {
    /**
     * Prefix shared by the public keys, the timer action and the notification channel id.
     */
    static final String PREFIX = "com.renvezo.radiobox.player.PlaybackService.";
    public static final String KEY_PLAYLIST_STR = PREFIX + "KEY_PLAYLIST_STR";
    public static final String ACTION_TIMER = PREFIX + "ACTION_TIMER";
    public static final String KEY_TIMER_END_TIME = PREFIX + "KEY_TIMER_END_TIME";
    /**
     * Extra that onPlayFromMediaId reads as an int-array queue; it takes priority over
     * KEY_PLAYLIST_STR.
     */
    static final String KEY_PLAY_LIST = "com.renvezo.radiobox.StationPagesActivity.KEY_PLAY_LIST";
    /**
     * Media router control category: onCreate listens only for routes that have it, and
     * onRouteSelected checks it again.
     */
    static final String REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
    /** A stream type that only the IjkPlayer build decodes; 1 and 2 are ExoPlayerImpl's types. */
    static final int STREAM_TYPE_IJK = 3;
    /**
     * The foreground notification and the paused notification share this id, so each one replaces
     * the previous one.
     */
    static final int NOTIFICATION_ID = 1;

    /**
     * Queue of station ids and the current station's position in it. index is -1 when the station
     * is not in the queue or no queue is set.
     */
    static final class QueueState {
        int[] stationIds;
        int index = -1;
    }

    final QueueState queueState = new QueueState();
    MediaSessionCompat session;
    Player player;
    Station station;
    private MediaMetadataCompat metadata;
    private Application app;
    /**
     * Created on the thread that creates the service, so timerTask runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last mapped PlaybackStateCompat value; switchPlayer and publish read it to tell playing from
     * not playing.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    private long position;
    /**
     * Wall-clock time in milliseconds at which the sleep timer stops playback, or 0 when no timer
     * runs; publish exports it as KEY_TIMER_END_TIME.
     */
    private long timerEnd;
    private MediaRouter mediaRouter;
    /**
     * When set, startPlayer plays through this route instead of a local player.
     */
    private MediaRouter.RouteInfo remoteRoute;

    /**
     * Going through onStop makes the timer end like a user stop: the timer is cleared, the player
     * stopped and STOPPED published.
     */
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            callback.onStop();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = (Application) getApplication();
        session = new MediaSessionCompat(this, "PlaybackService");
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setRatingType(RatingCompat.RATING_HEART);
        session.setCallback(callback);
        // Browsers connect to the session through this token.
        setSessionToken(session.getSessionToken());
        // Publishes the initial STATE_NONE. No station is set yet, so no notification is posted.
        publish();
        mediaRouter = MediaRouter.getInstance(this);
        mediaRouter.addCallback(new MediaRouteSelector.Builder().addControlCategory(REMOTE_PLAYBACK).build(), routeCallback);
        // From Android O a notification needs an existing channel, so the channel that publish
        // names is created here. Low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    PREFIX + "CHANNEL_ID", getString(R.string.playbackChannel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The alarm starts its station with no queue. Every other intent goes to
        // MediaButtonReceiver, which forwards media button events to the session.
        if (intent != null && AlarmManager.ACTION_ALARM.equals(intent.getAction()))
            play(intent.getIntExtra(AlarmManager.KEY_STATION_ID, 0), null, false);
        else
            MediaButtonReceiver.handleIntent(session, intent);
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending timer is removed first so it cannot call onStop after the session is
        // released. setPlayer(null) stops the player without its callbacks reaching this service.
        handler.removeCallbacks(timerTask);
        setPlayer(null);
        mediaRouter.removeCallback(routeCallback);
        session.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root id, which onSetRating later names in
        // notifyChildrenChanged.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // detach lets StarredItemsTask deliver the items later from the thread pool instead of
        // returning them here.
        result.detach();
        new StarredItemsTask(this, result).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Labels the playback state for the action bar's subtitle. */
    public static CharSequence formatState(Context context, PlaybackStateCompat state, String title) {
        // The title shows only while playing and falls back to a generic label when empty.
        // STATE_NONE, STATE_STOPPED and any other state not listed read as stopped.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_BUFFERING:
                return context.getString(R.string.stateConnecting);
            case PlaybackStateCompat.STATE_PLAYING:
                return TextUtils.isEmpty(title) ? context.getString(R.string.statePlaying) : title;
            case PlaybackStateCompat.STATE_PAUSED:
                return context.getString(R.string.statePaused);
            case PlaybackStateCompat.STATE_ERROR:
                return context.getString(R.string.stateError);
            default:
                return context.getString(R.string.stateStopped);
        }
    }

    void play(int stationId, int[] queue, boolean fromQueue) {
        // Loading runs off the main thread; queue and fromQueue are passed on unchanged for the
        // queue update.
        new PlayCountTask(this, true, queue, fromQueue)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stationId);
    }

    void onStationLoadedForPlayback(Station station, City city) {
        this.station = station;
        // The station name becomes the subtitle and the city name the title; publish shows that
        // title in the notification while playing.
        metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(station._id))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, station.name)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, city != null ? city.name : null)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, app.getLogoUrl(station))
                .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(station.starred))
                .build();
        session.setMetadata(metadata);
        // Activated before playback starts so that controllers see the session as soon as the
        // player reports state.
        session.setActive(true);
        startPlayer();
    }

    void updateQueue(Station station, City city, int[] queue, boolean fromQueue) {
        // fromQueue means the move came from this queue (a skip or a queue item), so the stored
        // queue stays. A null queue on a new request also keeps the old one.
        if (!fromQueue && queue != null)
            queueState.stationIds = queue;
        queueState.index = -1;
        // Finds the station's position; when an id appears twice, the last one wins. Example:
        // queue {7, 12, 9} with station 12 gives index 1, and station 5 gives -1.
        for (int i = 0; queueState.stationIds != null && i < queueState.stationIds.length; i++)
            if (queueState.stationIds[i] == station._id)
                queueState.index = i;
        publish();
    }

    private void startPlayer() {
        // setPlayer stops any earlier player first, so each start replaces a player instead of
        // adding one. A remote route is given the metadata and the audio/mpeg type.
        setPlayer(remoteRoute != null ? new MediaRouterPlayerImpl(this, remoteRoute, metadata, "audio/mpeg")
                : createLocalPlayer(this, station.streamType));
        String url = app.getPlayUrl(station);
        // Without a play URL the new player stays unstarted and the session shows the error.
        if (url == null) {
            onStateChanged(Player.PlaybackState.ERROR, 0, 0);
            return;
        }
        player.play(url);
        // The ping job is queued only after playback was requested.
        JobService.enqueue(this, Worker.createPingIntent(station._id));
    }

    static Player createLocalPlayer(Context context, int streamType) {
        // A stream type that matches none of the cases falls back to MediaPlayerImpl.
        // ExoPlayerImpl keeps the type to pick its source.
        switch (streamType) {
            case ExoPlayerImpl.SourceType.PROGRESSIVE:
            case ExoPlayerImpl.SourceType.DASH:
                ExoPlayerImpl exoPlayer = new ExoPlayerImpl(context);
                exoPlayer.sourceType = streamType;
                return exoPlayer;
            case STREAM_TYPE_IJK:
                return new IjkMediaPlayerImpl();
            default:
                return new MediaPlayerImpl();
        }
    }

    private void setPlayer(Player newPlayer) {
        if (player != null) {
            // The listener is removed before stop, so the old player's last state reports cannot
            // overwrite the state of the next player.
            player.setListener(null);
            player.stop();
        }
        player = newPlayer;
        if (player != null)
            player.setListener(this);
    }

    private void skip(int step) {
        int[] ids = queueState.stationIds;
        // Adding the length before the modulo makes backward moves wrap. Example: ids {7, 12, 9}
        // with index 2 and step 1 give (2+1+3)%3 = 0, station 7; index 0 with step -1 gives
        // (0-1+3)%3 = 2, station 9. When the current station is not in the queue (index -1), next
        // starts at the first entry.
        if (ids != null && ids.length > 0)
            play(ids[(queueState.index + step + ids.length) % ids.length], ids, true);
    }

    final MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            // Resumes an existing player, or restarts the last station if a route change dropped
            // its player. With no station at all, it starts LoadStationTask with the app's country
            // id.
            if (player != null)
                player.resume();
            else if (station != null)
                startPlayer();
            else
                new LoadStationTask(PlaybackService.this, app.countryId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // An int-array queue wins; otherwise a comma list such as "7,12,9" becomes {7, 12, 9}.
            // The media id itself must be a decimal station id.
            int[] queue = extras == null ? null : extras.getIntArray(KEY_PLAY_LIST);
            String list = extras == null ? null : extras.getString(KEY_PLAYLIST_STR);
            if (queue == null && !TextUtils.isEmpty(list)) {
                String[] ids = list.split(",");
                queue = new int[ids.length];
                for (int i = 0; i < ids.length; i++)
                    queue[i] = Integer.parseInt(ids[i]);
            }
            play(Integer.parseInt(mediaId), queue, false);
        }

        @Override
        public void onPause() {
            if (player != null)
                player.pause();
        }

        @Override
        public void onStop() {
            // Clearing the timer here also covers the timer's own call, so publish stops exporting
            // the end time.
            handler.removeCallbacks(timerTask);
            timerEnd = 0;
            if (player != null)
                player.stop();
            // STOPPED is published here, so the session shows it even when no player exists.
            onStateChanged(Player.PlaybackState.STOPPED, 0, 0);
        }

        @Override
        public void onSkipToNext() {
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            skip(-1);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            // Queue item ids are station ids, matching setActiveQueueItemId in publish.
            play((int) id, queueState.stationIds, true);
        }

        @Override
        public void onSetRating(RatingCompat rating) {
            // Nothing happens when there is no station or the heart already matches, so a repeated
            // rating does not toggle the star back.
            if (station == null || station.starred == rating.hasHeart())
                return;
            final int stationId = station._id;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The stored star is flipped off the main thread. A sync job is queued only
                    // when the toggle returned a value and the app has a pair token; browsers
                    // reload the root list either way.
                    Boolean starred = Station.toggleStarred(stationId, PlaybackService.this);
                    if (starred != null && app.hasPairToken())
                        JobService.enqueue(PlaybackService.this, Worker.createToggleStarredIntent(stationId, starred));
                    notifyChildrenChanged("root");
                }
            }).start();
            // The local flag and the metadata change at once, without waiting for the thread.
            station.starred = rating.hasHeart();
            session.setMetadata(metadata = new MediaMetadataCompat.Builder(metadata)
                    .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating).build());
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (!action.startsWith(ACTION_TIMER))
                return;
            // The action is ACTION_TIMER followed by seconds: for example ACTION_TIMER + "900"
            // sets timerEnd to now plus 900000 ms and posts the stop 15 minutes later, while "0"
            // only cancels.
            long seconds = Long.parseLong(action.substring(ACTION_TIMER.length()));
            // Any earlier timer is removed so that at most one stop is pending.
            handler.removeCallbacks(timerTask);
            timerEnd = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : 0;
            if (seconds > 0)
                handler.postDelayed(timerTask, seconds * 1000);
            publish();
        }
    };

    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Choosing a route without remote playback, such as the device speaker, clears the
            // remote route so that a local player is used again.
            remoteRoute = route.supportsControlCategory(REMOTE_PLAYBACK) ? route : null;
            switchPlayer();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Unselecting any other route leaves playback alone.
            if (route == remoteRoute) {
                remoteRoute = null;
                switchPlayer();
            }
        }
    };

    /** Moves the current station to the newly chosen route, playing on if it was playing. */
    private void switchPlayer() {
        // Playing is judged from the last published state. setPlayer(null) drops the old player
        // without changing that state, and playback restarts on the new route only if it was
        // playing or buffering.
        boolean playing = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
        setPlayer(null);
        if (playing && station != null)
            startPlayer();
    }

    @Override
    public void onStateChanged(Player.PlaybackState playbackState, long position, long duration) {
        switch (playbackState) {
            case LOADING:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case PLAYING:
                state = PlaybackStateCompat.STATE_PLAYING;
                break;
            case PAUSED:
                state = PlaybackStateCompat.STATE_PAUSED;
                break;
            case ERROR:
                state = PlaybackStateCompat.STATE_ERROR;
                break;
            case ENDED:
                // MediaPlayerImpl reports ENDED right after ERROR; the error stays shown.
                if (state == PlaybackStateCompat.STATE_ERROR)
                    return;
            // ENDED after any state other than an error falls through to here and reads as
            // stopped.
            default:
                state = PlaybackStateCompat.STATE_STOPPED;
        }
        this.position = position;
        publish();
    }

    @Override
    public void onProgress(long position, long duration) {
        // Only the position changes; the state stays as last reported.
        this.position = position;
        publish();
    }

    @Override
    public void onBufferUpdate(int bufferedPositionPercentage) {
    }

    private void publish() {
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SET_RATING
                | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
        // Skip actions are offered only for a queue of two or more stations.
        if (queueState.stationIds != null && queueState.stationIds.length > 1)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        Bundle extras = null;
        if (timerEnd > 0) {
            extras = new Bundle();
            extras.putLong(KEY_TIMER_END_TIME, timerEnd);
        }
        // A speed of 1 only while playing lets controllers advance the position between updates.
        // The active queue item id is the station id.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1 : 0).setExtras(extras);
        if (station != null)
            builder.setActiveQueueItemId(station._id);
        PlaybackStateCompat playbackState = builder.build();
        session.setPlaybackState(playbackState);
        // With no station there is nothing to show in a notification.
        if (station == null)
            return;
        boolean playing = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, PREFIX + "CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(station.name)
                .setContentText(formatState(this, playbackState, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play,
                        getString(playing ? R.string.pause : R.string.play),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0));
        // While playing or buffering, the service runs in the foreground with this notification.
        // Otherwise it leaves the foreground and removes the notification, and only a paused state
        // posts it again as an ordinary notification, so stopped and error states show none.
        if (playing)
            startForeground(NOTIFICATION_ID, notification.build());
        else {
            stopForeground(true);
            if (state == PlaybackStateCompat.STATE_PAUSED)
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification.build());
        }
    }
}
