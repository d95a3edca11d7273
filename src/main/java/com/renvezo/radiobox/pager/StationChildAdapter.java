package com.renvezo.radiobox.pager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.naij.radio.R;

/**
 * Rows of stations that share a parent (station._id, city.name, ...), each labelled by its city
 * name; the row of parentStationId is highlighted. A tap reports the station id.
 */
public class StationChildAdapter extends CursorRecyclerAdapter {

    public interface ChildItemListener {
        void onItemClick(int id);
    }

    private final ChildItemListener listener;
    public int parentStationId;

    public StationChildAdapter(Context context, ChildItemListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ChildViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        ChildViewHolder childHolder = (ChildViewHolder) holder;
        childHolder.id = cursor.getInt(0);
        TextView text = childHolder.text;
        text.setText(cursor.getString(1));
        if (childHolder.id == parentStationId) {
            text.setBackgroundResource(R.color.currentStationItemBg);
            text.setTypeface(null, Typeface.BOLD);
        } else {
            text.setBackgroundResource(android.R.color.transparent);
            text.setTypeface(null, Typeface.NORMAL);
        }
    }

    final class ChildViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;
        int id;

        ChildViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(id);
        }
    }
}
