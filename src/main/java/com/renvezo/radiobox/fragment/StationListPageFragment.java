/*
 * Shows a searchable list of radio stations loaded through a CursorLoader from the repository's
 * station table, and switches between the list, a progress bar and a clickable message according
 * to the load result and the application's country and init state. onActivityCreated builds the
 * adapter and starts the loader only when computeState reports LIST or EMPTY, and setQuery later
 * restarts, starts or destroys that loader by the same test. Each load rebuilds its selection from
 * the current query and the application's country, region and city ids through buildLoaderArgs.
 * onLoadFinished swaps the cursor in and re-runs updateViewState. Tapping a row opens the station
 * pager with the ids of all loaded rows as a playlist, while tapping the message either opens
 * country selection or asks the work service to reload lists.
 */
package com.renvezo.radiobox.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.ContentRepository;
import com.renvezo.radiobox.ContinentsActivity;
import com.renvezo.radiobox.StationPagesActivity;
import com.renvezo.radiobox.WorkService;
import com.renvezo.radiobox.Worker;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.pager.StationListAdapter;
import com.renvezo.radiobox.util.DividerItemDecoration;
import com.naij.radio.R;

import java.util.ArrayList;
import java.util.List;

public class StationListPageFragment extends Fragment
		implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, StationListAdapter.ItemClickListener {

	private static final String TAG = "StationListPageFragment";

	/**
	 * Argument and saved-state keys: the loader id and query come from newInstance arguments, and
	 * the query is also saved so it survives recreation.
	 */
	protected static final String KEY_LOADER_ID = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_LOADER_ID";
	protected static final String KEY_QUERY = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_QUERY";
	private static final String KEY_STATE = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_STATE";

	/**
	 * Keys of the Bundle that buildLoaderArgs returns and onCreateLoader reads back; they are used
	 * only inside this fragment.
	 */
	private static final String KEY_SELECTION = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_SELECTION";
	private static final String KEY_SELECTION_ARGS = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_SELECTION_ARGS";
	private static final String KEY_SORT_ORDER = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_SORT_ORDER";
	private static final String KEY_LIMIT = "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_LIMIT";

	/**
	 * The five view states that computeState returns and updateViewState renders.
	 */
	protected static final class ListState {
		public static final int LIST = 1;
		public static final int EMPTY = 2;
		public static final int CHOOSE_COUNTRY = 3;
		public static final int LOADING = 4;
		public static final int ERROR = 5;

		private static final int[] VALUES = { LIST, EMPTY, CHOOSE_COUNTRY, LOADING, ERROR };
		/**
		 * Returns a copy so callers cannot change the shared array.
		 */
		public static int[] values() {
			return VALUES.clone();
		}
	}

	protected Application app;

	/**
	 * Read from the arguments in onCreate; stays 0 when no arguments were set.
	 */
	private int loaderId;
	/**
	 * Current search text; null or empty means browse mode, where the prefetch limit and the city
	 * or region filter apply.
	 */
	private String query;

	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	protected StationListAdapter adapter;
	private TextView noResultsView;
	private ProgressBar progressBar;

	/**
	 * Taken from the host activity in onActivityCreated and null before then, which setQuery
	 * checks so that an early query is only stored.
	 */
	private LoaderManager mLoaderManager;

	public static StationListPageFragment newInstance(String query) {
		Bundle args = new Bundle(2);
		args.putInt(KEY_LOADER_ID, 1);
		args.putString(KEY_QUERY, query);
		StationListPageFragment fragment = new StationListPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// this fragment contributes to the options menu
		setHasOptionsMenu(true);
		// The application object holds the country, region and city ids and the init state that
		// every query and state decision reads.
		app = (Application) requireContext().getApplicationContext();

		Bundle args = getArguments();
		if (args != null) {
			loaderId = args.getInt(KEY_LOADER_ID, 0);
			query = args.getString(KEY_QUERY);
		}
		Log.v(TAG, "onCreate #" + loaderId + ": " + (savedInstanceState == null ? "null" : savedInstanceState.toString()));
	}

	@Override
	public final View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_station_list_page, container, false);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.stationListView);
		recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));

		noResultsView = (TextView) rootView.findViewById(R.id.noResults);
		noResultsView.setOnClickListener(this);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			// A saved query replaces the argument query, so a search survives recreation.
			query = savedInstanceState.getString(KEY_QUERY);
		}

		layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		adapter = createAdapter();
		recyclerView.setAdapter(adapter);

		// The manager is scoped to the host activity, so loaderId must be distinct among all
		// loaders of that activity.
		mLoaderManager = LoaderManager.getInstance(requireActivity());

		// With isQueryUpdate true, a chosen country (when country codes exist) yields LIST or
		// EMPTY even while the app is loading or has failed, so the loader still starts;
		// CHOOSE_COUNTRY, or LOADING or ERROR when no country codes are known, only update the
		// views.
		switch (computeState(true)) {
			case ListState.LIST:
			case ListState.EMPTY:
				mLoaderManager.initLoader(loaderId, null, this);
				break;

			default:
				updateViewState();
				break;
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(KEY_STATE, layoutManager.onSaveInstanceState());
		outState.putString(KEY_QUERY, query);
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// This runs after onActivityCreated has created the layout manager, so the saved
			// scroll position is applied to the new one.
			layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(KEY_STATE));
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onItemClick(int _id) {
		Log.v(TAG, "onItem #" + _id);
		// This is the cursor last swapped in by onLoadFinished; null means nothing has been loaded
		// yet.
		Cursor cursor = adapter.getCursor();
		if (cursor == null) return;
		Context context = getContext();
		if (context == null) return;
		// Remembers the adapter's cursor position so the walk over all rows can restore it
		// afterwards.
		int position = cursor.getPosition();
		int[] playList = new int[cursor.getCount()];
		// An empty cursor fails moveToFirst, which leaves a zero-length playlist and the position
		// untouched.
		if (cursor.moveToFirst()) {
			int ix = 0;
			do {
				// The first projected column of each row, in list order, becomes the playlist
				// entry.
				playList[ix++] = cursor.getInt(0);
			} while (cursor.moveToNext());
			cursor.moveToPosition(position);
		}
		Intent stationIntent = new Intent(context, StationPagesActivity.class);
		stationIntent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", _id);
		// Auto play follows the START_AUTO_PLAY config flag.
		stationIntent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_AUTO_START", app
				.getConfigBoolean("START_AUTO_PLAY"));
		stationIntent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_PLAY_LIST", playList);
		startActivity(stationIntent);
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Ignores the id and the bundle and rebuilds the arguments from the current query, so
		// restartLoader after setQuery picks up the new text.
		Bundle args = buildLoaderArgs(query);

		// make pagination URI
		Uri uri = ContentRepository.getUri("station");
		// A limit exists only in browse mode with LIST_PREFETCH_SIZE configured. It travels as the
		// _LIMIT URI parameter because CursorLoader has no limit argument.
		String limit = args.getString(KEY_LIMIT);
		if (!TextUtils.isEmpty(limit)) {
			uri = uri.buildUpon().appendQueryParameter("_LIMIT", limit).build();
		}

		// create the loader
		return new CursorLoader(requireContext(), uri,
				ContentRepository.getProjection(Station.class),
				args.getString(KEY_SELECTION),
				args.getStringArray(KEY_SELECTION_ARGS),
				args.getString(KEY_SORT_ORDER)
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.v(TAG, "onLoadFinished #" + loaderId);
		// The state is recomputed because adapter.getCount now reflects the new cursor.
		adapter.swapCursor(data);
		updateViewState();
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's reference to the cursor the loader is about to invalidate. The
		// state then falls back to empty, loading, error or choose-country.
		adapter.swapCursor(null);
		updateViewState();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.noResults) {
			Context context = getContext();
			if (context == null) return;
			// Uses the display state (isQueryUpdate false), so the action matches the message
			// shown; taps in the EMPTY or LOADING state do nothing.
			int state = computeState(false);
			if (state == ListState.CHOOSE_COUNTRY) {
				Intent intent = new Intent(context, ContinentsActivity.class);
				startActivity(intent);
			} else if (state == ListState.ERROR) {
				// With a country chosen, only that country's list is refreshed; otherwise a full
				// load is requested.
				if (app.countryId > 0) {
					WorkService.start(context, Worker.createUpdateListIntent(app.countryId));
				} else {
					WorkService.start(context, Worker.createLoadFullIntent());
				}
			}
		}
	}

	/**
	 * Before onActivityCreated, only the query is stored, and onActivityCreated uses it when it
	 * first starts the loader.
	 */
	public final void setQuery(String query) {
		this.query = query;
		if (mLoaderManager != null) {
			switch (computeState(true)) {
				case ListState.LIST:
				case ListState.EMPTY:
					// restartLoader discards the old results and reloads with the new query.
					// initLoader covers the case where no loader exists yet, for example because
					// an earlier state skipped starting it.
					if (mLoaderManager.getLoader(loaderId) != null) {
						mLoaderManager.restartLoader(loaderId, null, this);
					} else {
						mLoaderManager.initLoader(loaderId, null, this);
					}
					break;

				default:
					// In states other than LIST or EMPTY no query runs, and any existing loader is
					// removed.
					mLoaderManager.destroyLoader(loaderId);
					break;
			}
		}
	}

	public final void setSelectedId(int _id) {
		if (adapter != null) {
			// Rebinds every row so that both the previous and the new selection redraw.
			adapter.selectedId = _id;
			adapter.notifyDataSetChanged();
		}
	}

	public final void refresh() {
		// Skipped before onActivityCreated, because computeState reads the adapter and
		// updateViewState touches the views.
		if (adapter == null) return;
		updateViewState();
	}

	/**
	 * Overridable. It passes this fragment as the row click listener, along with the app's
	 * selected station id.
	 */
	protected StationListAdapter createAdapter() {
		return new StationListAdapter(getContext(), this, app.selectedStationId);
	}

	protected Bundle buildLoaderArgs(String query) {
		// Starts with an always-true condition so that every filter can be appended with a leading
		// AND.
		StringBuilder selection = new StringBuilder("1 = 1");

		if (app.countryId > 0) {
			selection.append(" AND countryId = ").append(app.countryId);
		}

		// The prefetch limit applies only when not searching, so a search returns every match.
		String limit = TextUtils.isEmpty(query)
				? app.getConfigString("LIST_PREFETCH_SIZE", null)
				: null;

		String[] queryWords;
		if (!TextUtils.isEmpty(query)) {
			// Every space-separated, lowercased word must appear in searchText. For "Jazz FM" the
			// selection gains two "searchText LIKE ?" clauses with the arguments %jazz% and %fm%.
			// Consecutive spaces produce empty words whose %% pattern matches every row.
			queryWords = query.toLowerCase().split(" ");
			List<String> tmpList = new ArrayList<>(queryWords.length);
			for (String word : queryWords) {
				selection.append(" AND searchText LIKE ?");
				tmpList.add("%" + word + "%");
			}
			queryWords = tmpList.toArray(new String[tmpList.size()]);
		} else {
			queryWords = null;
		}
		// The country filter added above still applies in search mode.
		if (queryWords != null && queryWords.length > 0) {
			// searching everywhere - drop specified city or region
			selection.append(" AND ( (parentId = 0 OR parentId = _id) OR ((status & 64) = 0) )");
		} else {
			// filter by most detailed defined place: city > region > country
			if (app.cityId > 0) {
				selection.append(" AND cityId = ").append(app.cityId);
			} else if (app.regionId > 0) {
				selection.append(" AND regionId = ").append(app.regionId);
			} else {
				// With no city or region set, the same parentId/status condition as in search mode
				// is used.
				selection.append(" AND ( (parentId = 0 OR parentId = _id) OR ((status & 64) = 0) )");
			}
		}

		// Orders by twice the listeners plus rank, highest first, then by ascending _id to break
		// ties. For example, 10 listeners with rank 5 score 25 and come before 0 listeners with
		// rank 20, which score 20.
		final String sortOrder = "listeners * 2 + rank DESC, _id";

		Bundle loaderArgs = new Bundle(4);
		loaderArgs.putString(KEY_SELECTION, selection.toString());
		// Null when not searching, which gives a query without selection arguments.
		loaderArgs.putStringArray(KEY_SELECTION_ARGS, queryWords);
		loaderArgs.putString(KEY_SORT_ORDER, sortOrder);
		loaderArgs.putString(KEY_LIMIT, limit);
		return loaderArgs;
	}

	/**
	 * First derives a display state from the adapter count and app.initState (2 gives loading, 1
	 * gives error). Then, when country codes are known, a missing country overrides everything
	 * with CHOOSE_COUNTRY, and a query update narrows the result to LIST or EMPTY. Example: with
	 * an empty adapter, initState 2 and country 5 chosen, a query update returns EMPTY, so the
	 * loader starts, while the display call returns LOADING.
	 */
	protected int computeState(boolean isQueryUpdate) {
		int state;
		if (adapter.getCount() > 0) {
			state = ListState.LIST;
		} else if (app.initState == 2) {
			state = ListState.LOADING;
		} else if (app.initState == 1) {
			state = ListState.ERROR;
		} else {
			state = ListState.EMPTY;
		}

		// When no country codes are loaded, a country choice is not required and the derived state
		// is returned to both kinds of caller.
		if (app.countryCodes.isEmpty()) {
			return state;
		}
		if (app.countryId <= 0) {
			return ListState.CHOOSE_COUNTRY;
		}

		if (isQueryUpdate) {
			if (adapter.getCount() > 0) {
				return ListState.LIST;
			} else {
				return ListState.EMPTY;
			}
		} else {
			return state;
		}
	}

	/**
	 * Makes exactly one of the list, the message view and the progress bar visible for each known
	 * state. The message view's text and bottom icon change per state, matching the actions
	 * onClick takes.
	 */
	private void updateViewState() {
		switch (computeState(false)) {
			case ListState.LIST:
				recyclerView.setVisibility(View.VISIBLE);
				noResultsView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				break;
			case ListState.EMPTY:
				recyclerView.setVisibility(View.GONE);
				noResultsView.setVisibility(View.VISIBLE);
				noResultsView.setText(R.string.noResults);
				noResultsView.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, 0, R.drawable.ic_logo_grey_x3);
				progressBar.setVisibility(View.GONE);
				break;
			case ListState.CHOOSE_COUNTRY:
				recyclerView.setVisibility(View.GONE);
				noResultsView.setVisibility(View.VISIBLE);
				noResultsView.setText(R.string.chooseCountry);
				noResultsView.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, 0, R.drawable.b_globe_gray);
				progressBar.setVisibility(View.GONE);
				break;
			case ListState.LOADING:
				recyclerView.setVisibility(View.GONE);
				noResultsView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				break;
			case ListState.ERROR:
				recyclerView.setVisibility(View.GONE);
				noResultsView.setVisibility(View.VISIBLE);
				noResultsView.setText(R.string.errorListLoading);
				noResultsView.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, 0, R.drawable.b_sync_gray);
				progressBar.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
}
