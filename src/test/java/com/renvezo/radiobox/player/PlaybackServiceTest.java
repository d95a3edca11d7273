/*
 * Runs PlaybackService inside MediaSessionHost and drives it the way a client would, through a
 * MediaBrowserCompat connection and its MediaControllerCompat, then waits on the controller's
 * playback state and metadata. setUp loads discovery data through JobService, inserts stations 101
 * to 103 in country "ng" and connects; each test then plays ids from that set. Playback runs
 * asynchronously, so tests wait on conditions with waitFor, or use settle where they must show
 * that nothing changes. Some tests call the service's callback and onStationLoadedForPlayback
 * directly. Others cover the sleep timer, alarms and push notifications.
 */
package com.renvezo.radiobox.player;

import static com.renvezo.radiobox.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.naij.radio.R;
import com.renvezo.radiobox.AlarmActivity;
import com.renvezo.radiobox.fragment.TimerPickerFragment;
import com.renvezo.radiobox.model.Station;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.ContentRepository;
import com.renvezo.radiobox.FcmMessagingService;
import com.renvezo.radiobox.MainActivity;
import com.renvezo.radiobox.StationPagesActivity;
import com.renvezo.radiobox.MediaSessionHost;
import com.renvezo.radiobox.TestHost;
import com.renvezo.radiobox.JobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** PlaybackService driven as its media browser clients drive it, against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaSessionHost.Controller.class)
public class PlaybackServiceTest {
    /**
     * Each field is set in setUp; the tests read the service's state only through controller,
     * which is built from the browser's session token.
     */
    Application app;
    PlaybackService service;
    MediaBrowserCompat browser;
    MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = (Application) RuntimeEnvironment.getApplication();
        // The discovery update is queued and the queued services are run at once, so that data is
        // in place before the stations and the service are set up.
        JobService.enqueue(app, new Intent("com.renvezo.radiobox.Worker.ACTION_UPDATE_DISCOVERY"));
        TestHost.runServices();
        String[] names = {"Lagoon FM", "Harmattan Radio", "Capital Talk"};
        String[] aliases = {"lagoon-fm", "harmattan", "capital-talk"};
        // Ids map to names in order: 101 Lagoon FM, 102 Harmattan Radio, 103 Capital Talk. The
        // tests assert on these names, and every station starts with streamType 1.
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put("_id", 101 + i);
            values.put("name", names[i]);
            values.put("alias", aliases[i]);
            values.put("country", "ng");
            values.put("streamType", 1);
            app.getContentResolver().insert(ContentRepository.getUri("station"), values);
        }
        // The service instance is kept so tests can inspect service.player and call its methods
        // directly.
        service = MediaSessionHost.start(PlaybackService.class);
        browser = new MediaBrowserCompat(app, new ComponentName(app, PlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connecting is asynchronous, and the session token used on the next line exists only once
        // the browser is connected.
        waitFor(() -> browser.isConnected());
        controller = new MediaControllerCompat(app, browser.getSessionToken());
    }

    @After
    public void tearDown() {
        MediaSessionHost.stop();
    }

    /**
     * Gives -1 before any state is published; no PlaybackStateCompat constant uses -1.
     */
    int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        return state == null ? -1 : state.getState();
    }

    /**
     * Gives null when no metadata has been published yet.
     */
    String playing() {
        MediaMetadataCompat metadata = controller.getMetadata();
        return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    /**
     * The queue is a comma-separated id list such as "101,102,103", passed as KEY_PLAYLIST_STR;
     * null plays the station without a queue. The call returns only once the state is PLAYING.
     */
    void play(String id, String queue) throws Exception {
        Bundle extras = new Bundle();
        extras.putString(PlaybackService.KEY_PLAYLIST_STR, queue);
        controller.getTransportControls().playFromMediaId(id, extras);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void playingAStationReachesPlayingWithItsMetadata() throws Exception {
        // For a streamType 1 station the service picks ExoPlayerImpl. The station name is
        // published as the display subtitle.
        play("101", null);
        MediaMetadataCompat metadata = controller.getMetadata();
        assertEquals("101", metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals("Lagoon FM", metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        assertTrue(service.player instanceof ExoPlayerImpl);
        assertEquals("Playing", PlaybackService.formatState(app, controller.getPlaybackState(), null).toString());
        controller.getTransportControls().setRating(RatingCompat.newHeartRating(true));
        // The heart rating is stored asynchronously, so the test reloads station 101 until its
        // starred flag is set.
        waitFor(() -> ContentRepository.getInstance().load(ContentRepository.getUri("station", 101), Station.class, app).starred);
    }

    @Test
    public void pauseStopNextAndPreviousFollowTheQueue() throws Exception {
        // Starts at 102, the middle of the queue.
        play("102", "101,102,103");
        controller.getTransportControls().pause();
        // For these streams pause ends in STATE_STOPPED, not STATE_PAUSED.
        waitFor(() -> state() == PlaybackStateCompat.STATE_STOPPED);
        controller.getTransportControls().play();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        controller.getTransportControls().skipToNext();
        waitFor(() -> "103".equals(playing()) && state() == PlaybackStateCompat.STATE_PLAYING);
        controller.getTransportControls().skipToNext();
        // Skipping forward from 103, the last id in the queue, wraps around to 101.
        waitFor(() -> "101".equals(playing()));
        controller.getTransportControls().skipToPrevious();
        // Skipping back from 101, the first id, wraps around to 103.
        waitFor(() -> "103".equals(playing()));
        controller.getTransportControls().stop();
        waitFor(() -> state() == PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void aFailingStreamReportsTheError() throws Exception {
        ContentValues values = new ContentValues();
        values.put("alias", "gone");
        // With its alias changed, station 101 can no longer be streamed, and playback must end in
        // STATE_ERROR.
        app.getContentResolver().update(ContentRepository.getUri("station", 101), values, null, null);
        controller.getTransportControls().playFromMediaId("101", null);
        waitFor(() -> state() == PlaybackStateCompat.STATE_ERROR);
    }

    @Test
    public void aSelectedRemoteRoutePlaysThroughMediaRouterPlayerImpl() throws Exception {
        // Selecting a route with the REMOTE_PLAYBACK category before playing makes the service
        // play through MediaRouterPlayerImpl.
        MediaRouter.getInstance(app).addRoute("TV", PlaybackService.REMOTE_PLAYBACK).select();
        play("101", null);
        assertTrue(service.player instanceof MediaRouterPlayerImpl);
        // Going back to the default route switches to ExoPlayerImpl and keeps playing.
        MediaRouter.getInstance(app).getDefaultRoute().select();
        waitFor(() -> service.player instanceof ExoPlayerImpl && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void aRemoteRouteWithoutAPlayUrlReportsTheErrorAndPlayThenDoesNothing() throws Exception {
        MediaRouter.getInstance(app).addRoute("TV", PlaybackService.REMOTE_PLAYBACK).select();
        // Clearing the app's apiDomain field by reflection leaves no play URL for the remote
        // route.
        ReflectionHelpers.setField(app, "apiDomain", null);
        service.onStationLoadedForPlayback(ContentRepository.getInstance()
                .load(ContentRepository.getUri("station", 101), Station.class, app), null);
        waitFor(() -> state() == PlaybackStateCompat.STATE_ERROR);
        // After the error, onPlay must not restart playback; settle gives it time to try, and the
        // state must still be STATE_ERROR.
        service.callback.onPlay();
        settle();
        assertEquals(PlaybackStateCompat.STATE_ERROR, state());
    }

    @Test
    public void aPauseOrStopWhileTheStreamResolvesKeepsItFromStarting() throws Exception {
        ContentValues values = new ContentValues();
        // An IJK station resolves its stream before playing, which leaves a window for pause or
        // stop to arrive first.
        values.put("streamType", PlaybackService.STREAM_TYPE_IJK);
        app.getContentResolver().update(ContentRepository.getUri("station", 102), values, null, null);
        Station station = ContentRepository.getInstance().load(ContentRepository.getUri("station", 102), Station.class, app);
        service.onStationLoadedForPlayback(station, null);
        // The pause arrives while the stream is still resolving; once everything settles, the
        // state must still be STOPPED.
        service.callback.onPause();
        settle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        // A later play must still start the same station.
        service.callback.onPlay();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // Same check for stop: the load is repeated, and stop arrives before the stream resolves.
        service.onStationLoadedForPlayback(station, null);
        service.callback.onStop();
        settle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    /**
     * Idles the main looper 200 times with 10 ms sleeps, about two seconds, so background work can
     * post back. It is used where a test asserts that the state did not change, which waitFor
     * cannot show.
     */
    void settle() throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void theStationsStreamTypePicksTheLocalPlayer() throws Exception {
        ContentValues values = new ContentValues();
        values.put("streamType", PlaybackService.STREAM_TYPE_IJK);
        app.getContentResolver().update(ContentRepository.getUri("station", 102), values, null, null);
        play("102", null);
        // STREAM_TYPE_IJK picks IjkMediaPlayerImpl.
        assertTrue(service.player instanceof IjkMediaPlayerImpl);
        // The same values, with streamType set to 0, are then applied to station 103, which the
        // last wait shows plays through MediaPlayerImpl.
        values.put("streamType", 0);
        app.getContentResolver().update(ContentRepository.getUri("station", 103), values, null, null);
        // The host's MediaPlayer plays the stream; Robolectric's needs to be told of it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getPlayUrl(ContentRepository.getInstance()
                .load(ContentRepository.getUri("station", 103), Station.class, app))), new ShadowMediaPlayer.MediaInfo());
        // Not played through play(), since the wait must also check the player class.
        controller.getTransportControls().playFromMediaId("103", null);
        waitFor(() -> service.player instanceof MediaPlayerImpl && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void starredStationsBrowseAsPlayableItems() throws Exception {
        ContentValues values = new ContentValues();
        values.put("starred", 1);
        // Stars stations 101 and 103 only.
        app.getContentResolver().update(ContentRepository.getUri("station"), values, "_id IN (101, 103)", null);
        final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
            }
        });
        // Play with no media id starts from the starred list, whose first entry here is 103.
        controller.getTransportControls().play();
        waitFor(() -> "103".equals(playing()) && state() == PlaybackStateCompat.STATE_PLAYING);
        waitFor(() -> items.size() == 2);
        assertTrue(items.get(0).isPlayable());
        // Each browsed item carries the whole starred queue in its extras, in browse order: 103,
        // then 101.
        assertEquals("103,101", items.get(0).getDescription().getExtras().getString(PlaybackService.KEY_PLAYLIST_STR));
        // Passing the item's extras as the play extras makes the starred list the queue.
        controller.getTransportControls().playFromMediaId(items.get(1).getMediaId(),
                items.get(1).getDescription().getExtras());
        waitFor(() -> "101".equals(playing()) && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Each call shows a new TimerPickerFragment and idles the looper 20 times so its dialog is
     * built. It returns the dialog's timerLeft label, whose root view holds the menu items clicked
     * below.
     */
    TextView openTimer(FragmentActivity activity) throws Exception {
        TimerPickerFragment timer = TimerPickerFragment.newInstance();
        timer.show(activity.getSupportFragmentManager(), "timer");
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return timer.getDialog().findViewById(R.id.timerLeft);
    }

    @Test
    public void sleepTimerCountsDownStopsPlaybackAtItsEndAndCanBeCancelled() throws Exception {
        play("101", null);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        MediaControllerCompat.setMediaController(activity, controller);
        // Choosing 15 minutes and then disabling the timer must leave no countdown, so the label
        // is GONE.
        openTimer(activity).getRootView().findViewById(R.id.item15min).performClick();
        openTimer(activity).getRootView().findViewById(R.id.itemDisable).performClick();
        TextView label = openTimer(activity);
        assertEquals(View.GONE, label.getVisibility());
        // Sixteen minutes pass with the timer disabled, and playback must go on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        label.getRootView().findViewById(R.id.item15min).performClick();
        label = openTimer(activity);
        // A fresh 15-minute timer is shown as "Stops in 15 min".
        assertEquals("Stops in 15 min", label.getText().toString());
        // At 14 minutes playback still runs and the label is still shown; one more minute, 15 in
        // all, stops playback and hides the label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void anAlarmSetForATimeAndDaysStartsItsStationWhenItFires() throws Exception {
        // AlarmActivity is opened for station 102 through its station id extra.
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(app, AlarmActivity.class).putExtra("com.renvezo.radiobox.AlarmActivity.KEY_STATION_ID", 102))
                .setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Adapter row 0 is the TimePicker and row 1 holds the repeat checkboxes. The assert below
        // expects the next trigger to fall on neither Saturday nor Sunday.
        TimePicker time = (TimePicker) list.getAdapter().getView(0, null, list);
        time.setHour(6);
        time.setMinute(45);
        ViewGroup repeat = (ViewGroup) list.getAdapter().getView(1, null, list);
        ((CheckBox) repeat.getChildAt(0)).setChecked(true);
        ((SwitchCompat) activity.getSupportActionBar().getCustomView()).setChecked(true);

        // android.app.AlarmManager is named in full because AlarmManager in this package is the
        // app's own class.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((android.app.AlarmManager)
                app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, next.get(Calendar.MINUTE));
        assertTrue(next.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && next.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        // Fires the scheduled PendingIntent by hand. Robolectric only records the started service
        // intent, so the last one is handed to the running service's onStartCommand.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
        waitFor(() -> "102".equals(playing()) && state() == PlaybackStateCompat.STATE_PLAYING);
        // An alarm with repeat days stays on after it fires.
        assertTrue(AlarmManager.isAlarmOn(AlarmManager.loadAlarm(app)));

        // switched off, an edited alarm asks before leaving, and saving keeps the edit
        ((SwitchCompat) activity.getSupportActionBar().getCustomView()).setChecked(false);
        time.setHour(7);
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, AlarmManager.loadAlarm(app).getInt(AlarmManager.KEY_HOUR));
    }

    @Test
    public void aOneShotAlarmSwitchesItselfOffWhenItFiresAndANoVolumeLeavesTheVolume() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 3 is set first, so the assert at the end shows the alarm left it alone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Sets an alarm for station 101 at 8:00. The asserts show that the null and 0 arguments
        // give no repeat and no volume change.
        AlarmManager.setAlarm(app, 101, 8, 0, null, 0);
        // Calls onReceive directly instead of waiting for the system alarm.
        new AlarmManager().onReceive(app, new Intent(app, AlarmManager.class));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(101, started.get(started.size() - 1).getIntExtra(AlarmManager.KEY_STATION_ID, 0));
        // A one-shot alarm switches itself off when it fires but keeps its saved hour, 8.
        assertTrue(!AlarmManager.isAlarmOn(AlarmManager.loadAlarm(app)));
        assertEquals(8, AlarmManager.loadAlarm(app).getInt(AlarmManager.KEY_HOUR));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aPushShowsANotificationWhoseTapOpensAndPlaysTheStationShownOnTheMainScreen() throws Exception {
        // A message-receive intent carrying notification fields, plus gcm_stationId and
        // gcm_autoPlay data for station 102.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender")
                .putExtra("type", "notification").putExtra("title", "Live now").putExtra("body", "Tune in")
                .putExtra("gcm_stationId", "102").putExtra("gcm_autoPlay", "true");
        Robolectric.buildService(FcmMessagingService.class, push).create().startCommand(0, 1);
        // The notification is posted under tag "news" with id 15.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("news", 15);
        assertEquals("Live now", notification.extras.getString(Notification.EXTRA_TITLE));

        // MainActivity opened with the notification's intent may start more than one activity. The
        // loop skips the others until it reaches StationPagesActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        Intent opened;
        do
            opened = shadowOf(main).getNextStartedActivity();
        while (!opened.getComponent().getClassName().equals(StationPagesActivity.class.getName()));
        // Setting up StationPagesActivity from that intent is what starts station 102 playing.
        Robolectric.buildActivity(StationPagesActivity.class, opened).setup();
        waitFor(() -> "102".equals(playing()) && state() == PlaybackStateCompat.STATE_PLAYING);
        // The main screen's action bar shows the playing station's name as its title and the
        // formatted state as its subtitle.
        waitFor(() -> "Harmattan Radio".equals(String.valueOf(main.getSupportActionBar().getTitle()))
                && "Playing".equals(String.valueOf(main.getSupportActionBar().getSubtitle())));
    }
}
