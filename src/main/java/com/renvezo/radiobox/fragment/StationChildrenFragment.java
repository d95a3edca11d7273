/*
 * Lists the stations related to one station: those sharing its parent, or its children when it is
 * top-level. The list can be narrowed to the station's country and widened to its group, and it
 * leaves out the station itself, sorted by name. The adapter is created in onViewCreated, before
 * the base class attaches it in onActivityCreated. Clicks go to openStation, and the selected id
 * is refreshed before each new cursor is bound.
 */
package com.renvezo.radiobox.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.renvezo.radiobox.ContentRepository;
import com.renvezo.radiobox.model.Station;

public final class StationChildrenFragment extends StationBaseListFragment
		implements com.renvezo.radiobox.pager.StationListAdapter.ItemClickListener {
	/**
	 * Loader id 8 keeps this list's loader apart from other pages.
	 */
	public static StationChildrenFragment newInstance(Station station, int parentId, int[] playList) {
		Bundle args = new Bundle(4);
		args.putParcelable(StationBaseListFragment.KEY_STATION, station);
		args.putInt(StationBaseListFragment.KEY_PARENT_ID, parentId);
		args.putIntArray(StationBaseListFragment.KEY_PLAY_LIST, playList);
		args.putInt(StationBaseListFragment.KEY_LOADER_ID, 8);
		StationChildrenFragment fragment = new StationChildrenFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// With no station the selected id is 0.
		int selectedId = station != null ? station._id : 0;
		adapter = new com.renvezo.radiobox.pager.StationListAdapter(getContext(), this, selectedId);
	}

	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null station gives -1. A station with a positive parentId uses that parent, otherwise
		// its own id. Example: _id 12 with parentId 3 gives 3, and _id 3 with parentId 0 also
		// gives 3.
		int parentId = station == null ? -1 : station.parentId > 0 ? station.parentId : station._id;
		StringBuilder selection = new StringBuilder();
		if (station != null && station.countryId > 0) {
			selection.append("countryId = ").append(station.countryId);
			selection.append(" AND ");
		}
		// Example: _id 12, parentId 3, countryId 7, groupId 0 and not a folder builds "countryId =
		// 7 AND ((parentId = 3 AND (parentId = _id OR (status & 80) != 80))) AND _id != 12".
		selection.append('(');
		selection.append('(');
		selection.append("parentId = ").append(parentId);
		selection.append(" AND ");
		selection.append('(');
		selection.append("parentId = _id").append(" OR ");
		// Folders keep rows whose bit 64 is clear. Other stations drop only rows that have both
		// bit 16 and bit 64 set (80 = 64 + 16).
		if (station != null && station.isFolder()) {
			selection.append('(');
			selection.append("status & 64) = 0");
		} else {
			selection.append('(');
			selection.append("status & 80) != 80");
		}
		selection.append(')');
		selection.append(')');
		// Group members are added inside the outer parentheses, so the country filter still
		// applies to them while the parent and status tests do not.
		if (station != null && station.groupId > 0) {
			selection.append(" OR ").append("groupId = ").append(station.groupId);
		}
		selection.append(')');
		// The station itself never appears in its own list.
		if (station != null) {
			selection.append(" AND _id != ").append(station._id);
		}
		// All values are inlined as integers, so no selection args are passed.
		return new android.support.v4.content.CursorLoader(requireContext(),
				ContentRepository.getUri("station"),
				ContentRepository.getProjection(Station.class),
				selection.toString(),
				null,
				"name");
	}


	@Override
	public final void onItemClick(int id) {
		openStation(id);
	}

	@Override
	public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		// The selected id is updated before super swaps the cursor, so rebound rows highlight the
		// station most recently set through setStation.
		if (station != null)
			((com.renvezo.radiobox.pager.StationListAdapter)adapter).selectedId = station._id;
		super.onLoadFinished(loader, data);
	}
}
