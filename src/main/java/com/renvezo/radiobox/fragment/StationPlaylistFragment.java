/*
 * Shows the play history of one station, newest first, through a cursor loader on the playlist
 * table, and marks the track that is currently playing. A local broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, receives playlist updates that carry a station id and a
 * track id, and applies them only when they concern the displayed station. The adapter is created
 * in onViewCreated, where the playing track id saved by onSaveInstanceState is restored.
 * setStation clears that id when a different station is shown.
 */
package com.renvezo.radiobox.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.renvezo.radiobox.ContentRepository;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.model.TrackHistory;
import com.renvezo.radiobox.pager.PlaylistAdapter;

public final class StationPlaylistFragment extends StationBaseListFragment {

	private static final String KEY_TRACK_ID = "com.renvezo.radiobox.fragment.StationPlaylistFragment.KEY_TRACK_ID";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private final IntentFilter filter = new IntentFilter("com.renvezo.radiobox.Worker.ACTION_PLAYLIST");
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			android.support.v4.app.FragmentActivity activity = getActivity();
			// Ignores broadcasts once the activity is gone or finishing. Missing extras read as 0.
			if (activity == null || activity.isFinishing()) return;

			int stationId = intent.getIntExtra("com.renvezo.radiobox.Worker.KEY_STATION_ID", 0);
			long trackId = intent.getLongExtra("com.renvezo.radiobox.Worker.KEY_TRACK_ID", 0L);
			// Also requires the adapter, which exists only after onViewCreated.
			if (station != null && station._id == stationId && adapter != null) {
				((PlaylistAdapter) adapter).playingTrackId = trackId;
				// A full rebind redraws both the previously playing row and the newly playing one.
				adapter.notifyDataSetChanged();
			}
		}
	};

	public static StationPlaylistFragment newInstance(Station station) {
		Bundle args = new Bundle(1);
		args.putParcelable(KEY_STATION, station);
		// Loader id 10 differs from the ids 1 and 7 used by the station list and regions
		// fragments.
		args.putInt(KEY_LOADER_ID, 10);
		StationPlaylistFragment fragment = new StationPlaylistFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getContext();
		if (context != null) {
			// Registered for the fragment's whole lifetime rather than only while it is resumed,
			// so updates that arrive in the background still reach the adapter.
			broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
			broadcastManager.registerReceiver(receiver, filter);
		}
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Replaces any adapter left from a previous view, so the restored track id is set on the
		// new one.
		adapter = new PlaylistAdapter(getContext());
		if (savedInstanceState != null) {
			((PlaylistAdapter) adapter).playingTrackId =
					savedInstanceState.getLong(KEY_TRACK_ID);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (adapter != null) {
			outState.putLong(KEY_TRACK_ID, ((PlaylistAdapter) adapter).playingTrackId);
		}
	}

	@Override
	public final void onDestroy() {
		broadcastManager.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// selection filter
		int stationId = (station != null) ? station._id : 0;
		String selection = "stationId = " + stationId;
		String sortOrder = "created DESC";

		return new android.support.v4.content.CursorLoader(getContext(),
				ContentRepository.getUri("playlist"),
				ContentRepository.getProjection(TrackHistory.class),
				selection,
				null,
				sortOrder
		);
	}

	@Override
	public final void setStation(Station station, int parentId) {
		// The first station set never clears the mark. Switching to a different station id resets
		// it to 0, so no row of the new station stays highlighted from the old one.
		if (this.station != null && this.station._id != station._id) {
			if (adapter != null) {
				((PlaylistAdapter) adapter).playingTrackId = 0L;
			}
		}
		super.setStation(station, parentId);
	}
}
