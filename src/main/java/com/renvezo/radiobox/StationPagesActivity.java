/*
 * Keeps the shown station id, the parent id and the play list from the intent, loads the station
 * row with a cursor loader, builds the tabs adapter on the first load and updates it on later
 * ones. A MediaBrowserCompat connected between onStart and onStop yields the controller that play,
 * stop and the play button use; its callback refreshes the button on state and metadata changes.
 * Auto-start plays once both the station and the controller are there, whichever comes last.
 * Swiping over the name changes stationId and restarts the loader, which then queues the station's
 * detail fetches on JobService.
 */
package com.renvezo.radiobox;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvezo.radiobox.ads.InterstitialActivity;
import com.renvezo.radiobox.fragment.TimerPickerFragment;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.pager.StationTabsAdapter;
import com.renvezo.radiobox.player.PlaybackService;
import com.renvezo.radiobox.util.ViewPager;
import com.naij.radio.R;

/**
 * The station screen: the station's tabs, play/stop through the media session, a horizontal
 * swipe over the name to the next or previous station of the play list, the sleep timer, the alarm
 * and, at the configured count per period, an interstitial.
 */
public class StationPagesActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "StationPagesActivity";

    private static final String KEY_STATION_ID = "com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID";
    private static final String KEY_PARENT_ID = "com.renvezo.radiobox.StationPagesActivity.KEY_PARENT_ID";
    private static final String KEY_PLAY_LIST = "com.renvezo.radiobox.StationPagesActivity.KEY_PLAY_LIST";
    private static final String KEY_AUTO_START = "com.renvezo.radiobox.StationPagesActivity.KEY_AUTO_START";
    private static final int LOADER_STATION = 3;
    private static final int REQUEST_INTERSTITIAL = 1;

    private Application app;
    private int stationId;
    private int parentId;
    private int[] playList;
    private boolean autoStart;
    private int updatedId;
    private float touchX;

    private TextView nameView;
    private ViewPager viewPager;
    private Button playButton;
    private StationTabsAdapter tabsAdapter;

    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updatePlayButton();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            updatePlayButton();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_pages);
        app = (Application) getApplication();

        // The station shown last wins over the one in the intent; auto-start runs on a fresh start only.
        Intent intent = getIntent();
        stationId = savedInstanceState != null ? savedInstanceState.getInt(KEY_STATION_ID)
                : intent.getIntExtra(KEY_STATION_ID, 0);
        parentId = intent.getIntExtra(KEY_PARENT_ID, 0);
        playList = intent.getIntArrayExtra(KEY_PLAY_LIST);
        autoStart = savedInstanceState == null && intent.getBooleanExtra(KEY_AUTO_START, false);

        nameView = findViewById(R.id.stationName);
        nameView.setOnTouchListener(this);
        viewPager = findViewById(R.id.viewPager);
        ((TabLayout) findViewById(R.id.slidingTabs)).setupWithViewPager(viewPager);
        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(this);
        // mediaController is still null here, so the button starts disabled and reads "play" until
        // the session connects.
        updatePlayButton();

        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, PlaybackService.class),
                new ConnectionCallback(), null);
        LoaderManager.getInstance(this).initLoader(LOADER_STATION, null, this);

        // Only a fresh start shows the interstitial; recreating the activity, for example on
        // rotation, does not show another.
        if (savedInstanceState == null)
            showInterstitial();
    }

    @Override
    public void onStart() {
        super.onStart();
        mediaBrowser.connect();
    }

    @Override
    public void onStop() {
        if (mediaController != null) {
            // Clearing the controller stops callbacks reaching a stopped activity; until
            // onConnected runs again after onStart, onClick does nothing and isPlaying returns
            // false.
            mediaController.unregisterCallback(controllerCallback);
            mediaController = null;
        }
        mediaBrowser.disconnect();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the current id lets a station reached by swiping survive recreation instead of
        // falling back to the intent's station.
        outState.putInt(KEY_STATION_ID, stationId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_station, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionTimer:
                TimerPickerFragment.newInstance().show(getSupportFragmentManager(), "timer");
                return true;
            case R.id.actionAlarm:
                startActivity(new Intent(this, AlarmActivity.class)
                        .putExtra("com.renvezo.radiobox.AlarmActivity.KEY_STATION_ID", stationId));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Clicks before the session connects are ignored; updatePlayButton keeps the button
        // disabled then as well.
        if (mediaController == null)
            return;
        // isPlaying is true only for this page's station, so a tap while another station plays
        // starts this one rather than stopping the other.
        if (isPlaying())
            mediaController.getTransportControls().stop();
        else
            play();
    }

    /** A swipe over a quarter of the name's width moves to the next (leftwards) or previous station. */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true claims the gesture, so ACTION_UP is delivered here after ACTION_DOWN.
        // With a 400 px wide view the threshold is 100 (integer division); moving from x 300 to x
        // 150 covers 150, and since it ends to the left, the step is +1.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            touchX = event.getX();
        else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - touchX) > view.getWidth() / 4)
            moveInPlayList(event.getX() < touchX ? 1 : -1);
        return true;
    }

    /** Shows the station beside the current one in the play list; nothing past either end. */
    private void moveInPlayList(int step) {
        if (playList == null)
            return;
        // A linear search finds the current id; when it is not in the list, nothing changes. For
        // the list {7, 9, 4}: station 9 with step 1 moves to 4, while station 4 with step 1 would
        // pass the end and stays.
        for (int i = 0; i < playList.length; i++) {
            if (playList[i] == stationId) {
                if (i + step >= 0 && i + step < playList.length) {
                    stationId = playList[i + step];
                    // Restarting the loader queries the new row; onLoadFinished then updates the
                    // name, the tabs and the button, and queues that station's fetches.
                    LoaderManager.getInstance(this).restartLoader(LOADER_STATION, null, this);
                }
                return;
            }
        }
    }

    private void play() {
        Bundle extras = new Bundle(1);
        // The play list travels in the request's extras and is null when the intent carried none.
        extras.putIntArray(KEY_PLAY_LIST, playList);
        mediaController.getTransportControls().playFromMediaId(String.valueOf(stationId), extras);
    }

    /** True while this page's station is buffering or playing. */
    private boolean isPlaying() {
        if (mediaController == null)
            return false;
        PlaybackStateCompat state = mediaController.getPlaybackState();
        MediaMetadataCompat metadata = mediaController.getMetadata();
        // Both parts are needed: the state says whether something is playing, and the metadata's
        // media id, compared as the decimal string of stationId (the same form play sends), says
        // which station.
        return state != null && metadata != null
                && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                        || state.getState() == PlaybackStateCompat.STATE_BUFFERING)
                && String.valueOf(stationId).equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
    }

    private void updatePlayButton() {
        playButton.setText(isPlaying() ? R.string.stop : R.string.play);
        // Disabled whenever there is no controller, because onClick would do nothing then.
        playButton.setEnabled(mediaController != null);
    }

    /** Auto-start waits until both the station and the session are there. */
    private void autoStart() {
        // Called from both onLoadFinished and onConnected, so whichever arrives second triggers
        // playback; clearing the flag first makes it run only once, and a station that already
        // plays is not restarted.
        if (autoStart && tabsAdapter != null && mediaController != null) {
            autoStart = false;
            if (!isPlaying())
                play();
        }
    }

    /**
     * Shows the interstitial unless ads are off or no order is configured, and only while fewer
     * than AD_INTERSTITIAL_COUNT were shown in the current AD_INTERSTITIAL_PERIOD.
     */
    private void showInterstitial() {
        String order = app.getConfigString("AD_INTERSTITIAL_ORDER", null);
        // The period is read in seconds and turned into milliseconds, so 3600 gives 3,600,000 ms.
        long period = (int) app.getConfigLong("AD_INTERSTITIAL_PERIOD", null) * 1000L;
        long now = System.currentTimeMillis();
        // A new period begins when the last interstitial is older than the period or lies in the
        // future, as after the clock is set back; with a period of 3,600,000 ms, one shown
        // 4,000,000 ms ago starts a new period.
        boolean newPeriod = app.interstitialTime < now - period || app.interstitialTime > now;
        // Within the current period, the shown count limits further interstitials: with
        // AD_INTERSTITIAL_COUNT 2 and two already shown, it returns. In a new period, the count is
        // not checked.
        if (app.isNoAd() || TextUtils.isEmpty(order)
                || !newPeriod && app.interstitialCount >= app.getConfigLong("AD_INTERSTITIAL_COUNT", null))
            return;
        startActivityForResult(new Intent(this, InterstitialActivity.class)
                .putExtra("com.renvezo.radiobox.ads.InterstitialActivity.KEY_BANNER_ORDER", order),
                REQUEST_INTERSTITIAL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return calls onInterstitialShown; a cancelled interstitial is not
        // counted.
        if (requestCode == REQUEST_INTERSTITIAL && resultCode == RESULT_OK)
            app.onInterstitialShown();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, ContentRepository.getUri("station", stationId),
                ContentRepository.getProjection(Station.class), null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A missing row leaves the screen as it was; nothing is built until a load returns the
        // station.
        if (cursor == null || !cursor.moveToFirst())
            return;
        Station station = ContentRepository.fromCursor(Station.class, cursor);
        Log.v(TAG, "onLoadFinished: " + station._id);
        nameView.setText(station.name);
        if (tabsAdapter == null) {
            // The adapter is built once, with the first station; later loads go through
            // updateStation, so the pager keeps its adapter.
            tabsAdapter = new StationTabsAdapter(getSupportFragmentManager(), viewPager, station, parentId, playList);
            viewPager.setAdapter(tabsAdapter);
        } else
            tabsAdapter.updateStation(station, parentId);
        // The description and the playlist are fetched once for each station shown.
        if (updatedId != station._id) {
            // Later reloads of the same row find updatedId equal and queue nothing.
            updatedId = station._id;
            JobService.enqueue(this, Worker.createUpdateStationIntent(station._id));
            if (station.hasPlaylist())
                JobService.enqueue(this, new Intent("com.renvezo.radiobox.Worker.ACTION_PLAYLIST")
                        .putExtra("com.renvezo.radiobox.Worker.KEY_STATION_ID", station._id));
        }
        updatePlayButton();
        autoStart();
    }

    /**
     * No cursor is kept after onLoadFinished, so a reset has nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    final class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            try {
                // The session token exists only after the browser connects, so the controller can
                // only be built here; on RemoteException the controller stays null and the button
                // stays disabled.
                mediaController = new MediaControllerCompat(StationPagesActivity.this, mediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                Log.w(TAG, e);
                return;
            }
            // The fragments and the timer find the controller through the activity.
            MediaControllerCompat.setMediaController(StationPagesActivity.this, mediaController);
            mediaController.registerCallback(controllerCallback);
            updatePlayButton();
            autoStart();
        }
    }
}
