package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.naij.radio.R;
import com.renvezo.radiobox.fragment.StationChildrenFragment;
import com.renvezo.radiobox.fragment.StationChildrenFragment2;
import com.renvezo.radiobox.fragment.StationPlaylistFragment;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.model.TrackHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StationPagesActivityTest {
    private static final String EXTRA = "com.renvezo.radiobox.StationPagesActivity.";
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void openedStationShowsItsDetails() {
        insertStation(12, "Cool FM", 0, 0, 0);
        StationPagesActivity activity = open(12, null);
        assertEquals("Cool FM", text(activity, R.id.stationName));
        assertEquals("pop, news", text(activity, R.id.genres));
        assertEquals(NumberFormat.getInstance().format(1200), text(activity, R.id.rank));
        assertEquals(NumberFormat.getInstance().format(34000), text(activity, R.id.listeners));
        assertEquals("About Cool FM", text(activity, R.id.description));
    }

    @Test
    public void playlistTabMarksTheCurrentTrack() {
        insertStation(12, "Cool FM", Station.STATUS_PLAYLIST, 0, 0);
        insertTrack(12, 501L, "First song");
        insertTrack(12, 502L, "Second song");
        StationPagesActivity activity = open(12, null);
        RecyclerView list = showTab(activity, 1, StationPlaylistFragment.class);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.renvezo.radiobox.Worker.ACTION_PLAYLIST")
                .putExtra("com.renvezo.radiobox.Worker.KEY_STATION_ID", 12)
                .putExtra("com.renvezo.radiobox.Worker.KEY_TRACK_ID", 501L));
        idle();
        assertEquals(2, list.getChildCount());
        assertEquals("Second song", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(Typeface.NORMAL, ((TextView) list.getChildAt(0)).getTypeface().getStyle());
        assertEquals(Typeface.BOLD, ((TextView) list.getChildAt(1)).getTypeface().getStyle());
    }

    @Test
    public void channelsTabOpensAChannel() {
        insertStation(12, "Cool FM", Station.STATUS_CHANNELS, 12, 0);
        insertStation(13, "Cool FM Gold", 0, 12, 0);
        StationPagesActivity activity = open(12, null);
        RecyclerView list = showTab(activity, 1, StationChildrenFragment.class);
        assertEquals("Cool FM Gold", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        assertEquals(13, shadowOf(activity).getNextStartedActivity().getIntExtra(EXTRA + "KEY_STATION_ID", 0));
    }

    @Test
    public void regionsTabOpensARegionalStation() {
        insertStation(12, "Cool FM", Station.STATUS_REGIONS, 12, 0);
        insertStation(14, "Cool FM", Station.STATUS_HIDDEN, 12, 7);
        City city = new City();
        city._id = 7;
        city.name = "Abuja";
        insert("city", city);
        StationPagesActivity activity = open(12, null);
        RecyclerView list = showTab(activity, 1, StationChildrenFragment2.class);
        assertEquals("Abuja", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        assertEquals(14, shadowOf(activity).getNextStartedActivity().getIntExtra(EXTRA + "KEY_STATION_ID", 0));
    }

    @Test
    public void starIconStarsAndUnstars() {
        insertStation(12, "Cool FM", 0, 0, 0);
        StationPagesActivity activity = open(12, null);
        activity.findViewById(R.id.starredIcon).performClick();
        waitFor(() -> starred(12));
        activity.findViewById(R.id.starredIcon).performClick();
        waitFor(() -> !starred(12));
    }

    @Test
    public void swipeMovesThroughThePlayList() {
        insertStation(11, "Beat FM", 0, 0, 0);
        insertStation(12, "Cool FM", 0, 0, 0);
        insertStation(13, "Wazobia FM", 0, 0, 0);
        StationPagesActivity activity = open(12, new int[] { 11, 12, 13 });
        swipe(activity, -200);
        waitFor(() -> text(activity, R.id.stationName).equals("Wazobia FM"));
        swipe(activity, -200);
        swipe(activity, 200);
        swipe(activity, 200);
        waitFor(() -> text(activity, R.id.stationName).equals("Beat FM"));
        waitFor(() -> text(activity, R.id.description).equals("About Beat FM"));
    }

    private StationPagesActivity open(int id, int[] playList) {
        Intent intent = new Intent(app, StationPagesActivity.class).putExtra(EXTRA + "KEY_STATION_ID", id)
                .putExtra(EXTRA + "KEY_PLAY_LIST", playList);
        StationPagesActivity activity = Robolectric.buildActivity(StationPagesActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.description) != null);
        return activity;
    }

    private static RecyclerView showTab(StationPagesActivity activity, int position, Class<?> type) {
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(position);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) {
                RecyclerView list = fragment.getView().findViewById(R.id.stationListView);
                waitFor(() -> list.getChildCount() > 0);
                return list;
            }
        throw new AssertionError(type + " not shown");
    }

    private static void swipe(StationPagesActivity activity, float dx) {
        View name = activity.findViewById(R.id.stationName);
        long now = SystemClock.uptimeMillis();
        float x = name.getWidth() / 2f;
        name.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        name.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, 10, 0));
        idle();
    }

    private void insertStation(int id, String name, int status, int parentId, int cityId) {
        Station station = new Station();
        station._id = id;
        station.name = name;
        station.status = status;
        station.parentId = parentId;
        station.cityId = cityId;
        station.genres = "pop,news";
        station.rank = 1200;
        station.listeners = 34000;
        station.description = "About " + name;
        insert("station", station);
    }

    private void insertTrack(int stationId, long trackId, String name) {
        TrackHistory track = new TrackHistory();
        track.stationId = stationId;
        track.trackId = trackId;
        track.name = name;
        track.created = System.currentTimeMillis() + trackId;
        insert("playlist", track, "_id");
    }

    private void insert(String table, Object row, String... excluded) {
        app.getContentResolver().insert(ContentRepository.getUri(table),
                ContentRepository.getInstance().toValues(row, Arrays.asList(excluded), null));
    }

    private boolean starred(int id) {
        return ContentRepository.getInstance().load(ContentRepository.getUri("station", id), Station.class, app).starred;
    }

    private static String text(StationPagesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
