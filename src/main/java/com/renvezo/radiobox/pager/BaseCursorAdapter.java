/*
 * Adapts a cursor for a list headed by a fixed label row. Every position is shifted by one:
 * position 0 is the header, and position n maps to cursor row n - 1 in ResourceCursorAdapter, so
 * the count is one more than the cursor holds. The header has its own view type, so recycled
 * header views are not reused for cursor rows.
 */
package com.renvezo.radiobox.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.naij.radio.R;

/**
 * Cursor list headed by one fixed entry at position 0 ("All cities" unless another label is
 * given); cursor rows follow from position 1.
 */
public abstract class BaseCursorAdapter extends ResourceCursorAdapter {
    private final int layout;
    private final int headerTextId;

    public BaseCursorAdapter(Context context, int layout) {
        this(context, layout, R.string.allCities);
    }

    public BaseCursorAdapter(Context context, int layout, int headerTextId) {
        super(context, layout, null, 0);
        this.layout = layout;
        this.headerTextId = headerTextId;
    }

    /**
     * The header row: a TextView from the row layout, showing the header label.
     */
    public View getView(View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, since the header view is cast to one directly.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        view.setText(headerTextId);
        return view;
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The header has no item and id 0; for example, position 3 returns the cursor's row 2.
        return position <= 0 ? null : super.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position <= 0 ? 0 : super.getItemId(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The header is type 1 and cursor rows are type 0, matching the two view types.
        return position <= 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return position <= 0 ? getView(convertView, parent) : super.getView(position - 1, convertView, parent);
    }
}
