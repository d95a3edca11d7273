package com.renvezo.radiobox.pager;

import android.content.Context;

/**
 * Rows of stations that share a parent (station._id, city.name, ...), each labelled by its city
 * name; the row of currentStationId is highlighted. A tap reports the station id.
 */
public class StationChildAdapter extends StationListAdapter {

    public interface ChildItemListener extends ItemClickListener {
    }

    public int currentStationId;

    public StationChildAdapter(Context context, ChildItemListener listener) {
        super(context, listener, 0);
    }

    @Override
    protected int getCurrentId() {
        return currentStationId;
    }
}
