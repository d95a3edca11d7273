package com.renvezo.radiobox.pager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvezo.radiobox.Application;
import com.naij.radio.R;

/**
 * Station rows (the station projection, _id first) showing the name; the row of selectedId is
 * highlighted like the current item in the location pickers. A tap reports the station id.
 */
public class StationListAdapter extends CursorRecyclerAdapter {

    public interface ItemClickListener {
        void onItemClick(int id);
    }

    private final ItemClickListener listener;
    protected final Application app;
    public int selectedId;

    public StationListAdapter(Context context, ItemClickListener listener, int selectedId) {
        this.app = (Application) context.getApplicationContext();
        this.listener = listener;
        this.selectedId = selectedId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new StationViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        StationViewHolder stationHolder = (StationViewHolder) holder;
        stationHolder.id = cursor.getInt(0);
        stationHolder.text.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        highlight(stationHolder.text, stationHolder.id == getCurrentId());
    }

    /** The id of the highlighted row. */
    protected int getCurrentId() {
        return selectedId;
    }

    /** Styles a row like the current item in the location pickers, or plainly. */
    public static void highlight(TextView text, boolean current) {
        text.setBackgroundResource(current ? R.color.currentStationItemBg : android.R.color.transparent);
        text.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    final class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;
        int id;

        StationViewHolder(View itemView) {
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
