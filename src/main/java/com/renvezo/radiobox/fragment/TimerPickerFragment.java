/*
 * Shows a sleep-timer dialog that sends the chosen duration to the playback service and displays
 * the minutes left on the current timer. onCreate builds a media browser for PlaybackService, and
 * onStart connects it. When it connects, BrowserCallback creates a controller and registers
 * PlaybackCallback, which copies the timer end time from the playback state extras into timerEnd
 * and restarts tickTask. tickTask reschedules itself on the handler until less than half a second
 * remains. onStop undoes the connection and cancels pending ticks. A click sends the action
 * through the activity's media controller, logs analytics and dismisses the dialog.
 */
package com.renvezo.radiobox.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.player.PlaybackService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.naij.radio.R;

import java.util.ArrayList;
import java.util.List;

/** Timer picker dialog. */
public final class TimerPickerFragment extends DialogFragment implements
        View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = "TimerPickerFragment";
    
    private Application app;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    private final PlaybackCallback playbackCallback = new PlaybackCallback();
    /**
     * Wall-clock end time in the System.currentTimeMillis() base, read from the playback state
     * extras. It is 0 when the state carries no extras, which makes tickTask hide the label.
     */
    private long timerEnd;
    /**
     * Created in onCreate, so ticks run on the looper of the thread that created the fragment.
     */
    private Handler handler;
    private TextView timerLabel;
    
    /**
     * Updates the label with the minutes left, rounded up, and schedules the next run for the next
     * whole-minute boundary. The label is hidden once less than 500 ms remains, including when
     * timerEnd is 0 or already past.
     */
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            long remainMillis = timerEnd - System.currentTimeMillis();
            if (remainMillis < 500) {
                timerLabel.setVisibility(View.GONE);
                return;
            }
            // Delay until the remaining time next drops to a whole minute. For example, 125300 ms
            // left gives a delay of 5300 ms, and the label shows ceil(2.088) = 3.
            long nextDelay = remainMillis % 60000;
            // When a boundary is under 500 ms away, the tick skips it: it waits a full extra
            // minute and shows the lower count now. For example, 120300 ms gives a delay of 60300
            // and remainMillis of 60301, so the label shows 2. Without this, it would show 3 for
            // 300 ms and then 2.
            if (nextDelay < 500 && remainMillis >= 60000) {
                nextDelay += 60000;
                remainMillis -= 59999;
            }
            int remainMinutes = (int) Math.ceil((double) remainMillis / 60000.0);

            // update UI
            timerLabel.setVisibility(View.VISIBLE);
            timerLabel.setText(getString(R.string.timerMinutesLeft, remainMinutes));
            handler.postDelayed(tickTask, nextDelay);
        }
    };
    
    public static TimerPickerFragment newInstance() {
        return new TimerPickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application) requireContext().getApplicationContext();
        // dialog style without a title
        setStyle(STYLE_NO_TITLE, 0);
        // Built once per fragment; onStart and onStop connect and disconnect the same instance.
        browser = new MediaBrowserCompat(
                requireContext(),
                new ComponentName(requireContext(), PlaybackService.class),
                new BrowserCallback(), null);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer, container, false);

        timerLabel = (TextView) view.findViewById(R.id.timerLeft);
        // The label is wired to onClick, but no case matches its id, so a tap on it hits the
        // default branch and does nothing.
        timerLabel.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.cancel)).setOnClickListener(this);
        
        // The 1-hour and 2-hour items keep their text from the layout. The others get a formatted
        // minutes string.
        List<TextView> items = new ArrayList<>();
        items.add((TextView) view.findViewById(R.id.item15min));
        items.get(items.size() - 1).setText(getString(R.string.minutesLeft, 15));
        items.add((TextView) view.findViewById(R.id.item30min));
        items.get(items.size() - 1).setText(getString(R.string.minutesLeft, 30));
        items.add((TextView) view.findViewById(R.id.item45min));
        items.get(items.size() - 1).setText(getString(R.string.minutesLeft, 45));
        items.add((TextView) view.findViewById(R.id.item1hour));
        items.add((TextView) view.findViewById(R.id.item90min));
        items.get(items.size() - 1).setText(getString(R.string.minutesLeft, 90));
        items.add((TextView) view.findViewById(R.id.item2hours));
        items.add((TextView) view.findViewById(R.id.itemDisable));
        
        for (TextView item : items)
            item.setOnClickListener(this);
        
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // On an IllegalStateException, the error is logged and reported, disconnect() is called and connect() is
        // retried once. A second failure propagates.
        try {
            browser.connect();
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
            Crashlytics.logException(e);
            browser.disconnect();
            browser.connect();
        }
    }

    @Override
    public void onStop() {
        // The callback is removed and the controller dropped before disconnect(). Pending ticks are
        // cancelled so tickTask no longer touches the label afterwards.
        if (controller != null) {
            controller.unregisterCallback(playbackCallback);
            controller = null;
        }
        try {
            browser.disconnect();
        } catch (RuntimeException e) {
            Log.w(TAG, e);
            Crashlytics.logException(e);
        }
        handler.removeCallbacks(tickTask);
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        Log.v(TAG, "click " + viewId);
        if (viewId == R.id.cancel) {
            dismiss();
            return;
        }
        
        int minutes;
        switch (viewId) {
        case R.id.item15min:
            minutes = 15;
            break;

        case R.id.item30min:
            minutes = 30;
            break;

        case R.id.item45min:
            minutes = 45;
            break;

        case R.id.item1hour:
            minutes = 60;
            break;

        case R.id.item90min:
            minutes = 90;
            break;

        case R.id.item2hours:
            minutes = 120;
            break;

        case R.id.itemDisable:
            minutes = 0;
            break;

        // Ids other than the duration items, such as the timer label, are ignored without
        // dismissing.
        default:
            return;
        }
        
        // This uses the controller attached to the activity, not this fragment's own controller.
        // If the activity has none, a toast appears and the dialog stays open.
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
        if (mediaController == null) {
            Context context = getContext();
            if (context != null)
                Toast.makeText(context,
                        "MediaController not connected",
                        Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The action name carries the duration in seconds, appended to ACTION_TIMER. For example,
        // 45 minutes becomes ACTION_TIMER + 2700, and the disable item sends ACTION_TIMER + 0.
        mediaController.getTransportControls().sendCustomAction(
                PlaybackService.ACTION_TIMER + (minutes*60), null);
        
        // Logs the selection twice: once as an app analytics event, and once as a UX click hit on
        // the tracker with the screen set to "timer". Both carry the station id.
        Bundle params = new Bundle();
        params.putString("content_type", "timer." + minutes);
        params.putString("item_id", String.valueOf(app.selectedStationId));
        app.analytics.logEvent("select_content", params);
        
        Tracker tracker = app.tracker;
        tracker.set("&cd", "timer");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("click")
                .setLabel("timer." + minutes)
                .set("item_id", String.valueOf(app.selectedStationId))
                .build());

        // Dismisses only after the action was sent. The early returns above leave the dialog
        // showing.
        dismiss();
    }
    
    /**
     * On each connection, any earlier controller is released before a new one is made, so
     * playbackCallback is registered only once.
     */
    private final class BrowserCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            super.onConnected();
            Log.v(TAG, "onConnected");
            if (controller != null) {
                controller.unregisterCallback(playbackCallback);
                controller = null;
            }
            try {
                MediaSessionCompat.Token token = browser.getSessionToken();
                // If building the controller throws RemoteException, controller stays null and no
                // timer state is shown.
                controller = new MediaControllerCompat(requireContext(), token);
                controller.registerCallback(playbackCallback);

                // Feeds the current state in at once, so the label appears without waiting for the
                // next state change.
                playbackCallback.onPlaybackStateChanged(controller.getPlaybackState());
                playbackCallback.onMetadataChanged(controller.getMetadata());
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
            Log.v(TAG, "onConnectionSuspended");
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            Log.v(TAG, "onConnectionFailed");
        }
    }
    
    /**
     * A null state is ignored. Missing extras reset timerEnd to 0, and a missing timer key also
     * reads as 0 through the Bundle default.
     */
    private final class PlaybackCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            Log.v(TAG, "onPlaybackStateChanged: " + state);

            if (state != null) {
                Bundle extras = state.getExtras();
                if (extras != null) {
                    timerEnd = extras.getLong(
                            PlaybackService.KEY_TIMER_END_TIME);
                } else {
                    timerEnd = 0;
                }
            
                // Cancels the pending tick before running one now, so two self-rescheduling tick
                // chains never run together.
                handler.removeCallbacks(tickTask);
                tickTask.run();
            }
        }
    }
}
