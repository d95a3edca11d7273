/*
 * Lists the other stations that share a parent with the shown station, each labelled with its city
 * name, and opens one when it is tapped. The loader joins station with city, and onLoadFinished
 * hands the current station id to the adapter before the base class receives the new cursor.
 */
package com.renvezo.radiobox.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.renvezo.radiobox.ContentRepository;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.pager.StationChildAdapter;

public final class StationRegionsFragment extends StationBaseListFragment
		implements StationChildAdapter.ChildItemListener {

	public static StationRegionsFragment newInstance(Station station, int parentId, int[] playList) {
		Bundle args = new Bundle(4);
		args.putParcelable(KEY_STATION, station);
		args.putInt(KEY_PARENT_ID, parentId);
		args.putIntArray(KEY_PLAY_LIST, playList);
		args.putInt(KEY_LOADER_ID, 7);
		StationRegionsFragment fragment = new StationRegionsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		adapter = new StationChildAdapter(getContext(), this);
	}

	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// selection filter
		int stationId = (station != null) ? station._id : 0;
		// A station with parentId > 0 uses that parent; otherwise it uses its own id. For example,
		// station 40 with parent 12 lists parent 12's children except 40. Without a station, -1 is
		// used.
		int childParentId = (station == null) ? -1 :
				(station.parentId > 0) ? station.parentId : station._id;
		// The _JOIN_ON parameter supplies the join condition for the comma-listed tables.
		Uri uri = ContentRepository.getUri("station,city")
				.buildUpon()
				.appendQueryParameter(
						"_JOIN_ON",
						"city._id = station.cityId"
				).build();
		String[] projection = { "station._id", "city.name", "station.frequency", "station.status" };
		// Keeps only rows with bit 64 of status set, and excludes the shown station itself.
		String selection = "station.parentId = " + childParentId
				+ " AND (station.status & 64) != 0"
				+ " AND station._id != " + stationId;
		String sortOrder = "city.name";

		return new android.support.v4.content.CursorLoader(requireContext(), uri, projection, selection, null, sortOrder);
	}

	@Override
	public final void onItemClick(int _id) {
		openStation(_id);
	}

	@Override
	public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		// Set before super.onLoadFinished so that rows bound from the new cursor already see the
		// current station id.
		if (station != null) {
			((StationChildAdapter) adapter).currentStationId = station._id;
		}
		super.onLoadFinished(loader, data);
	}
}
