/*
 * Shows stations in a RecyclerView fed by a cursor loader and switches to a "no results" view when
 * the cursor is empty. onCreate reads the station, parent id, play list and loader id from the
 * arguments. onActivityCreated may replace the station with saved state, attaches the layout
 * manager and the subclass's adapter, and starts or restarts the loader. Each load result or reset
 * swaps the cursor into the adapter and re-evaluates the empty view. openStation opens
 * StationPagesActivity, and setStation reloads the list when the station id changes.
 */
package com.renvezo.radiobox.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.renvezo.radiobox.StationPagesActivity;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.util.StationItemDecoration;
import com.naij.radio.R;

/**
 * Base for station lists fed by a cursor loader. Subclasses must assign adapter before onActivityCreated runs
 * and supply the loader.
 */
public abstract class StationBaseListFragment extends android.support.v4.app.Fragment
		implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "StationBaseListFragment";

	/**
	 * Keys carry the full class name so they cannot clash with other entries in shared argument or
	 * saved-state bundles.
	 */
	protected static final String KEY_STATION =
			"com.renvezo.radiobox.fragment.StationBaseListFragment.KEY_STATION";
	protected static final String KEY_PARENT_ID =
			"com.renvezo.radiobox.fragment.StationBaseListFragment.KEY_PARENT_ID";
	/**
	 * Holds the layout manager's scroll state; it is written in onSaveInstanceState and read in
	 * onViewStateRestored.
	 */
	private static final String KEY_STATE =
			"com.renvezo.radiobox.fragment.StationBaseListFragment.KEY_STATE";
	public static final String KEY_PLAY_LIST =
			"com.renvezo.radiobox.fragment.StationBaseListFragment.KEY_PLAY_LIST";
	protected static final String KEY_LOADER_ID =
			"com.renvezo.radiobox.fragment.StationBaseListFragment.KEY_LOADER_ID";


	/**
	 * Subclasses assign this; updateEmptyView and both loader callbacks use it without a null
	 * check.
	 */
	protected com.renvezo.radiobox.pager.CursorRecyclerAdapter adapter;
	private android.support.v7.widget.RecyclerView recyclerView;
	private android.support.v7.widget.RecyclerView.LayoutManager layoutManager;
	private android.widget.TextView noResultsView;

	protected Station station;
	/**
	 * A value of 0 means no parent; openStation forwards it only when it is positive.
	 */
	private int parentId;
	/**
	 * Passed unchanged to StationPagesActivity and may be null.
	 */
	private int[] playList;
	private int loaderId;

	private boolean loaded;
	private android.support.v4.app.LoaderManager loaderManager;


	@Override
	public void onCreate(Bundle savedState) {
		Log.v(TAG, "onCreate: savedInstanceState: " + savedState);
		super.onCreate(savedState);
		// Without arguments the fields keep their defaults: station null, parentId 0, playList
		// null, loaderId 0.
		Bundle args = getArguments();
		if (args != null) {
			station = args.getParcelable(KEY_STATION);
			parentId = args.getInt(KEY_PARENT_ID, 0);
			playList = args.getIntArray(KEY_PLAY_LIST);
			loaderId = args.getInt(KEY_LOADER_ID);
		}
	}

	@Override
	public final android.view.View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container, Bundle savedState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		android.view.View root = inflater.inflate(R.layout.fragment_station_list_page, container, false);
		recyclerView = (android.support.v7.widget.RecyclerView) root.findViewById(R.id.stationListView);
		recyclerView.addItemDecoration(new StationItemDecoration(getContext()));
		noResultsView = (android.widget.TextView) root.findViewById(R.id.noResults);
		return root;
	}

	@Override
	public final void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		if (savedState != null) {
			// A saved station replaces the one from the arguments, and parentId is restored only
			// together with it.
			Station savedStation = savedState.getParcelable(KEY_STATION);
			if (savedStation != null) {
				Log.v(TAG, "onActivityCreated: restored");
				station = savedStation;
				parentId = savedState.getInt(KEY_PARENT_ID, 0);
			}
		}

		layoutManager = new android.support.v7.widget.LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		// adapter must already exist here; StationChildrenFragment assigns it in onViewCreated.
		recyclerView.setAdapter(adapter);

		loaderManager = android.support.v4.app.LoaderManager.getInstance(requireActivity());
		// an existing loader is restarted, otherwise a new one is created
		if (loaderManager.getLoader(loaderId) != null) {
			loaderManager.restartLoader(loaderId, null, this);
		} else {
			loaderManager.initLoader(loaderId, null, this);
		}
		// loaded lets setStation restart the loader. It is cleared in onDestroyView(), so afterwards
		// setStation only stores the values.
		loaded = true;
	}

	@Override
	public final void onViewStateRestored(Bundle savedState) {
		super.onViewStateRestored(savedState);
		// The layout manager already exists here, because onActivityCreated runs before
		// onViewStateRestored.
		if (savedState != null)
			layoutManager.onRestoreInstanceState(savedState.getParcelable(KEY_STATE));
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		state.putParcelable(KEY_STATION, station);
		state.putInt(KEY_PARENT_ID, parentId);
		// layoutManager is created in onActivityCreated, so scroll state is saved only once it has run.
		if (layoutManager != null)
			state.putParcelable(KEY_STATE, layoutManager.onSaveInstanceState());
		super.onSaveInstanceState(state);
	}

	@Override
	public final void onDestroyView() {
		loaded = false;
		super.onDestroyView();
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		Log.v(TAG, "onLoadFinished");
		adapter.swapCursor(data);
		// The list/empty switch is re-evaluated after every swap, including the null swap in onLoaderReset.
		updateEmptyView();
	}

	@Override
	public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		adapter.swapCursor(null);
		updateEmptyView();
	}


	protected final void openStation(int id) {
		Log.v(TAG, "onItem #" + id);
		// Clicking the station already shown does nothing.
		if (station != null && id == station._id) {
			Log.v(TAG, "onItem: skipped - the same");
			return;
		}
		Intent intent = new Intent(getContext(), StationPagesActivity.class);
		intent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", id);
		// The parent id is omitted when it is 0, so the receiving activity sees no parent at all.
		if (parentId > 0)
			intent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_PARENT_ID", parentId);
		intent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_PLAY_LIST", playList);
		startActivity(intent);
	}

	public void setStation(Station station, int parentId) {
		// prevId is 0 when no station was set. The new station must not be null, since its _id is
		// read below. Example: going from id 5 to id 5 stores the values but does not restart the
		// loader.
		int prevId = this.station != null ? this.station._id : 0;
		this.station = station;
		this.parentId = parentId;
		// The loader restarts only after onActivityCreated has run and the station id actually changed.
		if (loaded && prevId != this.station._id)
			loaderManager.restartLoader(loaderId, null, this);
	}


	private void updateEmptyView() {
		// With no rows the list is hidden, and the empty view shows the noResults text with the
		// grey logo drawn below it (the bottom compound drawable).
		if (adapter.getCount() > 0) {
			recyclerView.setVisibility(android.view.View.VISIBLE);
			noResultsView.setVisibility(android.view.View.GONE);
		} else {
			recyclerView.setVisibility(android.view.View.GONE);
			noResultsView.setVisibility(android.view.View.VISIBLE);
			noResultsView.setText(R.string.noResults);
			noResultsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_logo_grey_x3);
		}
	}
}
