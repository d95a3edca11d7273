package com.renvezo.radiobox.pager;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor; one row per cursor row. Subclasses bind the row the cursor
 * is moved to.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Cursor cursor;

    /**
     * Returns the previous cursor without closing it; the loader that made it closes it.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (cursor != null && cursor.moveToPosition(position))
            onBindViewHolder(holder, cursor);
    }

    protected abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);
}
