/*
 * Shows the starred-stations page of the station list and ties it to device pairing.
 * buildLoaderArgs turns the search query into a selection over starred rows, and onLoadFinished
 * stores the unfiltered row count in the application's preferences. When the PAIR_ENABLED config
 * flag is set, the adapter includes a pair row. Clicking that row either opens PairActivity or
 * asks whether to unpair, and the dialog result clears the pair token. A local broadcast receiver,
 * registered with the view and removed with it, redraws the list whenever the pair action is
 * broadcast.
 */
package com.renvezo.radiobox.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.PairActivity;
import com.renvezo.radiobox.pager.StarredPairAdapter;
import com.renvezo.radiobox.pager.StationListAdapter;
import com.naij.radio.R;

import java.util.ArrayList;
import java.util.List;

public final class StarredPageFragment extends StationListPageFragment
	implements DialogInterface.OnClickListener, StarredPairAdapter.OnPairClickListener
{
	private static final String TAG = "StarredPageFragment";

	/**
	 * The query is stored in the arguments under KEY_QUERY, next to the loader id; the bundle is
	 * sized for these two entries.
	 */
	public static StarredPageFragment newInstance(String query) {
		Bundle args = new Bundle(2);
		// Loader id 2 keeps this page's loader apart from other pages.
		args.putInt(KEY_LOADER_ID, 2);
		args.putString(KEY_QUERY, query);
		StarredPageFragment fragment = new StarredPageFragment();
		fragment.setArguments(args);
		return fragment;
	}


	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Matches only the pair action broadcast; onViewCreated registers the receiver with this
	 * filter.
	 */
	private final IntentFilter filter = new IntentFilter("com.renvezo.radiobox.Worker.ACTION_PAIR");
	/**
	 * Redraws the rows so the pair row reflects the new pairing state; it does nothing once the
	 * activity is gone or finishing.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			Log.v(TAG, "broadcastSentReceiver.onReceive: " + intent.getAction());
			FragmentActivity activity = getActivity();
			if (activity == null || activity.isFinishing())
				return;
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	};


	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Context context = getContext();
		if (context != null) {
			localBroadcastManager = LocalBroadcastManager.getInstance(context);
			// The receiver is registered only when a context exists. It is unregistered in onDestroyView()
			// before super.onDestroyView() runs.
			localBroadcastManager.registerReceiver(receiver, filter);
		}
	}

	@Override
	public final void onDestroyView() {
		localBroadcastManager.unregisterReceiver(receiver);
		super.onDestroyView();
	}


	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Log.v(TAG, "DialogInterface.onClick: " + which);
		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing())
			return;
		// Only the positive button unpairs; the cancel button reaches here too but falls through
		// and just closes the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Log.v(TAG, "BUTTON_POSITIVE");
			// Clearing the token comes before the redraw so the pair row is bound in its unpaired
			// state.
			app.setPairToken(null);
			adapter.notifyDataSetChanged();
			Bundle bundle = new Bundle();
			String id = "unpair";
			bundle.putString("content_type", id);
			bundle.putString("item_id", id);
			// Logs the unpair as a select_content event with content_type and item_id both
			// "unpair", then sends a UX click hit labelled "unpair" with the screen dimension set
			// to "main screen".
			app.analytics.logEvent("select_content", bundle);
			com.google.android.gms.analytics.Tracker tracker = app.tracker;
			tracker.set("&cd", "main screen");
			tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
					.setCategory("UX")
					.setAction("click")
					.setLabel("unpair")
					.build());
		}
	}

	@Override
	public final void onPairClick() {
		Log.v(TAG, "onItem");
		// With a stored token the click asks for confirmation before unpairing; without one it
		// opens the pairing screen directly.
		if (app.hasPairToken()) {
			FragmentActivity activity = getActivity();
			if (activity == null || activity.isFinishing())
				return;
			// This fragment listens to both buttons, and onClick tells them apart by the which
			// argument.
			new AlertDialog.Builder(getContext())
					.setMessage(R.string.unpairMessage)
					.setNegativeButton(android.R.string.cancel, this)
					.setPositiveButton(R.string.unpair, this)
					.create().show();
		} else {
			startActivity(new Intent(getContext(), PairActivity.class));
		}
	}


	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// Only the unfiltered load counts every starred station: buildLoaderArgs leaves the
		// selection args null just when the query is empty, so a search such as "jazz fm" (two
		// args) is skipped here.
		if (loader instanceof CursorLoader &&
				((CursorLoader)loader).getSelectionArgs() == null && data != null) {
			Application application = app;
			int count = data.getCount();
			// The preference is written only when the count changes; apply() saves it
			// asynchronously.
			if (application.starredCount != count) {
				application.starredCount = count;
				SharedPreferences.Editor editor = application.prefs.edit();
				editor.putInt(Application.KEY_STARRED_COUNT, application.starredCount);
				editor.apply();
			}
		}
	}


	@Override
	protected final StationListAdapter createAdapter() {
		// The pair-aware adapter also takes this fragment as its OnPairClickListener.
		if (app.getConfigBoolean("PAIR_ENABLED"))
			return new StarredPairAdapter(getContext(), this, this, app.selectedStationId);
		return new StationListAdapter(getContext(), this, app.selectedStationId);
	}

	@Override
	protected final Bundle buildLoaderArgs(String query) {
		// Each query word adds a LIKE clause, so every word must match. Example: "Jazz FM" gives
		// "starred = 1 AND searchText LIKE ? AND searchText LIKE ?" with args "%jazz%" and "%fm%".
		// Two spaces in a row yield an empty word, whose pattern "%%" matches any row.
		StringBuilder selection = new StringBuilder("starred = 1");
		String[] args = null;
		if (!TextUtils.isEmpty(query)) {
			String[] words = query.toLowerCase().split(" ");
			List<String> list = new ArrayList<>(words.length);
			for (String word : words) {
				selection.append(" AND searchText LIKE ?");
				list.add("%" + word + "%");
			}
			// args stays null for an empty query, which is how onLoadFinished recognises the
			// unfiltered list.
			args = list.toArray(new String[list.size()]);
		}
		Bundle result = new Bundle(3);
		result.putString("com.renvezo.radiobox.fragment.StationListPageFragment.KEY_SELECTION", selection.toString());
		result.putStringArray("com.renvezo.radiobox.fragment.StationListPageFragment.KEY_SELECTION_ARGS", args);
		// Rows are ordered by played, descending, with ties broken by name.
		result.putString("com.renvezo.radiobox.fragment.StationListPageFragment.KEY_SORT_ORDER", "played DESC, name");
		return result;
	}

	@Override
	protected final int computeState(boolean isQueryUpdate) {
		// The state depends only on the row count; the query-update flag is ignored.
		return adapter.getCount() > 0 ? ListState.LIST : ListState.EMPTY;
	}
}
