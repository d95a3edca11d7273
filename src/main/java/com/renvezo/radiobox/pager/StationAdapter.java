/*
 * Backs the alarm setup list, which has three kinds of rows: a TimePicker at position 0, the
 * repeat checkbox with seven weekday checkboxes at position 1, and station rows from position 2.
 * Station rows come from the stations list first and then from the cursor. Changes made in the
 * rows are written back into hour, minute, repeat and weekDays, then forwarded to timeListener or
 * checkedListener. The checked station row is the one whose id equals selectedId.
 */
package com.renvezo.radiobox.pager;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.renvezo.radiobox.model.Station;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * The alarm screen's list: the alarm time, the repeat switch with its week days (indexed by
 * Calendar.DAY_OF_WEEK - 1), then the given stations and the cursor's stations to choose from.
 * The time and repeat rows have ids below 1; a station row's id is the station id.
 */
public class StationAdapter extends BaseAdapter implements TimePicker.OnTimeChangedListener, CompoundButton.OnCheckedChangeListener {
    public TimePicker.OnTimeChangedListener timeListener;
    public CompoundButton.OnCheckedChangeListener checkedListener;
    public List<Station> stations = new ArrayList<>();
    public long selectedId;
    public int hour = 7;
    public int minute;
    public boolean repeat;
    /**
     * Defaults to weekdays only: index 0 is Sunday and index 6 is Saturday, matching DAY_OF_WEEK -
     * 1.
     */
    public boolean[] weekDays = {false, true, true, true, true, true, false};

    private final Context context;
    private Cursor cursor;

    public StationAdapter(Context context) {
        this.context = context;
    }

    public void setWeekDays(boolean[] weekDays) {
        // Cloned because ticking a day box writes into weekDays, which would otherwise change the
        // caller's array.
        this.weekDays = weekDays.clone();
        notifyDataSetChanged();
    }

    public void changeCursor(Cursor cursor) {
        // The old cursor is closed when it is replaced; passing the same cursor again keeps it
        // open.
        if (this.cursor != null && this.cursor != cursor)
            this.cursor.close();
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Two fixed rows plus both station sources; for example, 3 stations and a 10-row cursor
        // give 15.
        return 2 + stations.size() + (cursor != null ? cursor.getCount() : 0);
    }

    @Override
    public Object getItem(int position) {
        return getName(position);
    }

    @Override
    public long getItemId(int position) {
        // Position 0 gives 0 and position 1 gives -1, so neither fixed row can match a positive
        // station id.
        if (position < 2)
            return -position;
        if (position < 2 + stations.size())
            return stations.get(position - 2)._id;
        // For example, with 3 stations, position 7 reads cursor row 2.
        cursor.moveToPosition(position - 2 - stations.size());
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    private String getName(int position) {
        if (position < 2)
            return null;
        if (position < 2 + stations.size())
            return stations.get(position - 2).name;
        cursor.moveToPosition(position - 2 - stations.size());
        return cursor.getString(cursor.getColumnIndex("name"));
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for the time picker, 1 for the repeat row and 2 for every station row.
        return Math.min(position, 2);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (position == 0) {
            TimePicker picker = view != null ? (TimePicker) view : new TimePicker(context);
            // The listener is removed while the stored time is set, so that setting it does not
            // call back into onTimeChanged.
            picker.setOnTimeChangedListener(null);
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);
            picker.setOnTimeChangedListener(this);
            return picker;
        }
        if (position == 1) {
            LinearLayout row = (LinearLayout) view;
            if (row == null) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                CheckBox repeatBox = new CheckBox(context);
                repeatBox.setText(com.naij.radio.R.string.alarmRepeat);
                row.addView(repeatBox);
                LinearLayout days = new LinearLayout(context);
                // getShortWeekdays is indexed by Calendar day numbers starting at 1, so i + 1 maps
                // index 0 to Sunday.
                String[] names = new DateFormatSymbols().getShortWeekdays();
                for (int i = 0; i < 7; i++) {
                    CheckBox day = new CheckBox(context);
                    day.setText(names[i + 1]);
                    // The tag holds the weekDays index; the repeat box has no tag, which is how
                    // onCheckedChanged tells the two kinds of box apart.
                    day.setTag(i);
                    days.addView(day);
                }
                row.addView(days);
            }
            CheckBox repeatBox = (CheckBox) row.getChildAt(0);
            // Listeners are detached while the checked states are restored, so rebinding does not
            // write back into repeat or weekDays.
            repeatBox.setOnCheckedChangeListener(null);
            repeatBox.setChecked(repeat);
            repeatBox.setOnCheckedChangeListener(this);
            LinearLayout days = (LinearLayout) row.getChildAt(1);
            // The weekday boxes are shown only while repeat is on.
            days.setVisibility(repeat ? View.VISIBLE : View.GONE);
            for (int i = 0; i < 7; i++) {
                CheckBox day = (CheckBox) days.getChildAt(i);
                day.setOnCheckedChangeListener(null);
                day.setChecked(weekDays[i]);
                day.setOnCheckedChangeListener(this);
            }
            return row;
        }
        CheckedTextView row = view != null ? (CheckedTextView) view : (CheckedTextView) LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        row.setText(getName(position));
        // A row is checked when its id equals selectedId, whether the row comes from stations or
        // from the cursor.
        row.setChecked(getItemId(position) == selectedId);
        return row;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        hour = hourOfDay;
        this.minute = minute;
        if (timeListener != null)
            timeListener.onTimeChanged(view, hourOfDay, minute);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button.getTag() != null)
            weekDays[(Integer) button.getTag()] = isChecked;
        else {
            repeat = isChecked;
            // Only the repeat box triggers a refresh, which shows or hides the weekday boxes; a
            // weekday change just records its flag.
            notifyDataSetChanged();
        }
        if (checkedListener != null)
            checkedListener.onCheckedChanged(button, isChecked);
    }
}
