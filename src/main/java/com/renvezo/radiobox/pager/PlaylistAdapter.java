/*
 * Binds track history cursor rows to single-line text views that show the name column, and marks
 * the playing track with the style StationListAdapter uses.
 */
package com.renvezo.radiobox.pager;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Track history rows (the TrackHistory projection) showing the track name; the row whose trackId
 * is playingTrackId is highlighted.
 */
public class PlaylistAdapter extends CursorRecyclerAdapter {

    /**
     * 0 means nothing is playing, so then no row is highlighted, even one whose trackId is 0.
     */
    public long playingTrackId;

    public PlaylistAdapter(Context context) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        TextView text = holder.itemView.findViewById(android.R.id.text1);
        text.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        // The cursor must have name and trackId columns, because getColumnIndexOrThrow throws
        // otherwise.
        StationListAdapter.highlight(text, playingTrackId != 0
                && cursor.getLong(cursor.getColumnIndexOrThrow("trackId")) == playingTrackId);
    }
}
