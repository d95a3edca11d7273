/*
 * Drives StationPagesActivity under Robolectric against the local API server that TestHost starts,
 * after a full country load has filled the content provider. Each test opens the page either from
 * a tap in MainActivity's list or from a hand-built intent whose extra keys start with EXTRA. It
 * then runs the main looper through TestHost.waitFor while the app's background threads load data.
 * Helpers switch ViewPager tabs, send a two-event horizontal swipe over the station name, read the
 * media controller's playback state and read starred flags straight from ContentRepository. setUp
 * must load the data and start the media session host before any activity is built, and tearDown
 * stops that host.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.renvezo.radiobox.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.naij.radio.R;
import com.renvezo.radiobox.ads.InterstitialActivity;
import com.renvezo.radiobox.fragment.StationChildrenFragment;
import com.renvezo.radiobox.fragment.StationListPageFragment;
import com.renvezo.radiobox.fragment.StationRegionsFragment;
import com.renvezo.radiobox.fragment.StationPlaylistFragment;
import com.renvezo.radiobox.fragment.TimerPickerFragment;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.model.TrackHistory;
import com.renvezo.radiobox.player.PlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** The station screen as the list opens it, on the stand-in API server's Nigerian stations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaSessionHost.Controller.class)
public class StationPagesActivityTest {
    /**
     * Prefix of every extra key the page reads; open() and the assertions append KEY_STATION_ID,
     * KEY_PLAY_LIST or KEY_AUTO_START to it, so a change to the activity's key names must be
     * mirrored here.
     */
    private static final String EXTRA = "com.renvezo.radiobox.StationPagesActivity.";
    /**
     * Cast to the app's own Application class to reach interstitialTime, interstitialCount and
     * setPairToken.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    /**
     * The order matters: start() sets ServerConfig.discoveryUrl before the load-full job runs,
     * runServices() runs that job until it stops itself so stations are in the provider, and the
     * media session host must be up before a page connects to it.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.start();
        WorkService.start(app, Worker.createLoadFullIntent());
        TestHost.runServices();
        MediaSessionHost.start(PlaybackService.class);
        // this period's interstitial was shown already
        app.interstitialTime = System.currentTimeMillis();
        // The interstitial test raises the allowed count to 2, so exactly one more interstitial
        // shows there, taking this count from 1 to 2.
        app.interstitialCount = 1;
    }

    @After
    public void tearDown() {
        // Stops the host started in setUp, so the next test begins with a fresh session.
        MediaSessionHost.stop();
    }

    @Test
    public void tappedStationOpensItsPageWithNameLogoGenresRankListenersAndDescription() throws Exception {
        // setup() takes MainActivity through create, start and resume; the runServices call after
        // it runs whatever services the activity started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.runServices();
        RecyclerView stations = null;
        // Finds the list fragment among the attached fragments; if none is found, stations stays
        // null and the waitFor below fails with a NullPointerException.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment.getClass() == StationListPageFragment.class)
                stations = fragment.getView().findViewById(R.id.stationListView);
        // stations is reassigned in the loop, so it is not effectively final; this copy is what
        // lets the lambdas capture it.
        RecyclerView list = stations;
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // Drains started activities until one targets StationPagesActivity, skipping any others
        // MainActivity started; if none matches, getNextStartedActivity returns null and the loop
        // fails on getComponent.
        Intent intent;
        do
            intent = shadowOf(main).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(StationPagesActivity.class.getName()));
        // Built with the very intent the tap produced, so the page sees the extras the list wrote.
        StationPagesActivity activity = Robolectric.buildActivity(StationPagesActivity.class, intent).setup().get();
        TestHost.runServices();
        // Only the description is awaited; the name, genres, rank and listener fields are asserted
        // right after it without waiting.
        waitFor(() -> text(activity, R.id.description).equals("Afrobeats all day from Ikeja."));
        assertEquals("Lagoon FM", text(activity, R.id.stationName));
        assertEquals("Afrobeats", text(activity, R.id.genres));
        assertEquals("9", text(activity, R.id.rank));
        assertEquals("40", text(activity, R.id.listeners));
        // The logo is polled separately because its drawable is set later than the text fields.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.logo)).getDrawable() != null);
    }

    @Test
    public void playlistTabListsServerTracksAndMarksTheCurrentOneOfItsStation() throws Exception {
        // Station 102 gets the playlist status and a local history row with track id 9001, the
        // same id WorkerTest's playlist test sees broadcast for station 101.
        ContentValues values = new ContentValues();
        values.put("status", Station.STATUS_PLAYLIST);
        app.getContentResolver().update(ContentRepository.getUri("station", 102), values, null, null);
        TrackHistory track = new TrackHistory();
        track.stationId = 102;
        track.trackId = 9001L;
        track.name = "Ada Bello - Sunrise";
        track.created = System.currentTimeMillis();
        app.getContentResolver().insert(ContentRepository.getUri("playlist"),
                ContentRepository.getInstance().toValues(track, Collections.singletonList("_id"), null));
        // The play list [101, 102] lets a single left swipe move from station 101 to station 102.
        StationPagesActivity activity = open(101, new int[] { 101, 102 }, false);
        TestHost.runServices();
        // Tab position 1 holds the playlist fragment.
        RecyclerView list = showTab(activity, 1, StationPlaylistFragment.class);
        // Waits until both server rows are bound and the first row's background colour is
        // non-zero, which is what marked() reads as the current track.
        waitFor(() -> list.getChildCount() == 2 && marked(list.getChildAt(0)));
        assertEquals("Ada Bello - Sunrise", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Tunde Ojo - Lagoon Nights", ((TextView) list.getChildAt(1)).getText().toString());
        assertFalse(marked(list.getChildAt(1)));
        // the next station played the same track once; it is not that station's current one
        swipe(activity, -200);
        // The same RecyclerView reference is checked after the swipe, so the fragment refills its
        // list for the new station and does not replace the view; 102 has one row, unmarked.
        waitFor(() -> text(activity, R.id.stationName).equals("Harmattan Radio") && list.getChildCount() == 1);
        assertFalse(marked(list.getChildAt(0)));
    }

    @Test
    public void channelsAndRegionsTabsListRelatedStationsAndOpenOne() {
        StationPagesActivity activity = open(101, new int[] { 101, 102 }, false);
        // Tab 2 lists the station's channels; its first row is station 106.
        RecyclerView channels = showTab(activity, 2, StationChildrenFragment.class);
        assertEquals("Lagoon FM Lekki", ((TextView) channels.getChildAt(0)).getText().toString());
        channels.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The channel tap starts a new page for station 106 carrying a play list of two ids.
        assertEquals(106, opened.getIntExtra(EXTRA + "KEY_STATION_ID", 0));
        assertEquals(2, opened.getIntArrayExtra(EXTRA + "KEY_PLAY_LIST").length);
        // Tab 3 lists regions; tapping "Lekki" also opens station 106.
        RecyclerView regions = showTab(activity, 3, StationRegionsFragment.class);
        assertEquals("Lekki", ((TextView) regions.getChildAt(0)).getText().toString());
        regions.getChildAt(0).performClick();
        assertEquals(106, shadowOf(activity).getNextStartedActivity().getIntExtra(EXTRA + "KEY_STATION_ID", 0));
    }

    @Test
    public void starIconStarsAndUnstarsDirectlySyncedWhenPairedAndThroughTheSessionWhenPlaying() {
        // With a pair token set, the first toggle must also start Worker's ACTION_TOGGLE_STARRED
        // service.
        app.setPairToken("pair");
        StationPagesActivity activity = open(102, null, false);
        ImageView icon = activity.findViewById(R.id.starredIcon);
        icon.performClick();
        // Waits for both the provider flag and the icon's drawable resource, since the flag and
        // the icon change separately.
        waitFor(() -> starred(102) && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.b_favorited);
        waitFor(() -> {
            // Each getNextStartedService call consumes an intent, so this loop drains every
            // service start up to and including the toggle, and returns false only once the queue
            // is empty.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                if ("com.renvezo.radiobox.Worker.ACTION_TOGGLE_STARRED".equals(next.getAction()))
                    return true;
            return false;
        });
        // Starting playback makes the second toggle go through the media session, whose metadata
        // rating is then checked.
        activity.findViewById(R.id.playButton).performClick();
        waitFor(() -> state(activity) == PlaybackStateCompat.STATE_PLAYING);
        icon.performClick();
        waitFor(() -> !starred(102) && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.b_favorite);
        // After unstarring, the session's user rating must be a heart rating without the heart
        // set.
        RatingCompat rating = MediaControllerCompat.getMediaController(activity).getMetadata()
                .getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
        assertFalse(rating.hasHeart());
    }

    @Test
    public void swipeOverTheNameMovesThroughThePlayList() {
        // Opened on the middle entry of [101, 102, 103]; a negative dx moves forward and a
        // positive dx moves back.
        StationPagesActivity activity = open(102, new int[] { 101, 102, 103 }, false);
        swipe(activity, -200);
        waitFor(() -> text(activity, R.id.stationName).equals("Capital Talk"));
        // Trace: 103 to 103, then 102, then 101; the name ends on Lagoon FM only if a swipe past
        // the last entry leaves the station unchanged.
        swipe(activity, -200);
        swipe(activity, 200);
        swipe(activity, 200);
        waitFor(() -> text(activity, R.id.stationName).equals("Lagoon FM"));
        // A swipe past the first entry: the genres field is awaited and the name is still Lagoon
        // FM, so the page stays on 101.
        swipe(activity, 200);
        waitFor(() -> text(activity, R.id.genres).equals("Afrobeats"));
        assertEquals("Lagoon FM", text(activity, R.id.stationName));
    }

    @Test
    public void autoStartPlaysAndThePlayButtonStopsAndStarts() {
        // autoStart true must begin playback without a tap, and the button then reads "Stop".
        StationPagesActivity activity = open(103, null, true);
        waitFor(() -> state(activity) == PlaybackStateCompat.STATE_PLAYING
                && text(activity, R.id.playButton).equals("Stop"));
        // Each tap flips both the session state and the button label, Stop to Play and back.
        activity.findViewById(R.id.playButton).performClick();
        waitFor(() -> state(activity) == PlaybackStateCompat.STATE_STOPPED
                && text(activity, R.id.playButton).equals("Play"));
        activity.findViewById(R.id.playButton).performClick();
        waitFor(() -> state(activity) == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void menuOpensSleepTimerAndAlarm() {
        StationPagesActivity activity = open(101, null, false);
        shadowOf(activity).clickMenuItem(R.id.actionTimer);
        // idle() lets the timer dialog's fragment transaction commit before it is looked up by its
        // tag.
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("timer") instanceof TimerPickerFragment);
        shadowOf(activity).clickMenuItem(R.id.actionAlarm);
        // The alarm item starts AlarmActivity with the current station id, 101, under
        // AlarmActivity's own key.
        Intent alarm = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(101, alarm.getIntExtra("com.renvezo.radiobox.AlarmActivity.KEY_STATION_ID", 0));
    }

    @Test
    public void interstitialShowsUntilItsCountIsReachedInThePeriod() throws Exception {
        // Reflection reaches FirebaseRemoteConfig's private defaults map, so the allowed
        // interstitial count becomes 2 without a remote fetch; with setUp's count of 1 in the
        // current period, one more interstitial is due.
        Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        defaults.setAccessible(true);
        ((Map<String, String>) defaults.get(FirebaseRemoteConfig.getInstance())).put("AD_INTERSTITIAL_COUNT", "2");
        StationPagesActivity first = open(101, null, false);
        Intent interstitial = shadowOf(first).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), interstitial.getComponent().getClassName());
        assertNotNull(interstitial.getStringExtra("com.renvezo.radiobox.ads.InterstitialActivity.KEY_BANNER_ORDER"));
        // Delivers RESULT_OK back to the first page; by then interstitialCount has risen from 1 to
        // 2, so the next page starts no activity at all.
        shadowOf(first).receiveResult(interstitial, Activity.RESULT_OK, interstitial);
        assertEquals(2, app.interstitialCount);
        assertNull(shadowOf(open(102, null, false)).getNextStartedActivity());
    }

    /**
     * A null playList is passed through as a null extra, as the star, autoStart and menu tests do.
     */
    private StationPagesActivity open(int id, int[] playList, boolean autoStart) {
        Intent intent = new Intent(app, StationPagesActivity.class).putExtra(EXTRA + "KEY_STATION_ID", id)
                .putExtra(EXTRA + "KEY_PLAY_LIST", playList).putExtra(EXTRA + "KEY_AUTO_START", autoStart);
        StationPagesActivity activity = Robolectric.buildActivity(StationPagesActivity.class, intent).setup().get();
        // findViewById returns null for the description until the page's view holding it is
        // attached, so open() waits for that view before returning.
        waitFor(() -> activity.findViewById(R.id.description) != null);
        return activity;
    }

    /**
     * Both the channel and region fragments use R.id.stationListView, so the fragment is chosen by
     * its class; the first fragment of that type found wins.
     */
    private static RecyclerView showTab(StationPagesActivity activity, int position, Class<?> type) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(position);
        // Lets the ViewPager create and attach the fragment for the new position before the
        // fragment list is searched.
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) {
                RecyclerView list = fragment.getView().findViewById(R.id.stationListView);
                waitFor(() -> list.getChildCount() > 0);
                return list;
            }
        throw new AssertionError(type + " not shown");
    }

    /**
     * Sends only DOWN and UP, 100 ms apart and dx pixels apart at the view's horizontal centre,
     * with no MOVE events; idle() then runs what the gesture posted.
     */
    private static void swipe(StationPagesActivity activity, float dx) {
        View name = activity.findViewById(R.id.stationName);
        long now = SystemClock.uptimeMillis();
        float x = name.getWidth() / 2f;
        name.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        name.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, 10, 0));
        idle();
    }

    /**
     * Returns -1 when there is no controller or no state yet; that value differs from every
     * PlaybackStateCompat state constant, which are all non-negative.
     */
    private static int state(Activity activity) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        PlaybackStateCompat state = controller == null ? null : controller.getPlaybackState();
        return state == null ? -1 : state.getState();
    }

    /**
     * Reads the flag from the provider, not from the icon, so the two can be checked separately.
     */
    private boolean starred(int id) {
        return ContentRepository.getInstance().load(ContentRepository.getUri("station", id), Station.class, app).starred;
    }

    /**
     * Requires a ColorDrawable background, or the cast throws; colour 0, transparent, means not
     * marked.
     */
    private static boolean marked(View row) {
        return ((ColorDrawable) row.getBackground()).getColor() != 0;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * idleFor advances the looper clock by 20 ms, so messages posted with a delay up to 20 ms also
     * run, not only those already due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

}
