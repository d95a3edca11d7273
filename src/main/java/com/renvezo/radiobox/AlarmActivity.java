/*
 * Lets the user set the single alarm: which station plays, at what hour and minute, and on which
 * weekdays it repeats. onCreate fills the adapter from the alarm AlarmManager has stored, then
 * from any saved instance state, and a loader later adds starred stations. The action bar switch
 * schedules or cancels the alarm. While the switch is on, each edit reschedules at once. While it
 * is off, edits mark alarmDirty, and leaving through back or home then asks whether to save. A
 * local broadcast keeps the switch in step with alarm changes made elsewhere.
 */
package com.renvezo.radiobox;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TimePicker;

import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.pager.StationAdapter;
import com.renvezo.radiobox.player.AlarmManager;
import com.google.android.gms.analytics.HitBuilders;
import com.naij.radio.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmActivity
    extends AppCompatActivity
    implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, TimePicker.OnTimeChangedListener
{
	private Application app;

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		adapter.changeCursor(cursor);
	}

	private StationAdapter adapter;
	private SwitchCompat switchOnOff;
	private LoaderManager loaderManager;
	/**
	 * Station id passed in the launching intent, or 0 when none was given.
	 */
	private int stationId;
	/**
	 * Station id stored with the current alarm, or 0 when no alarm is stored.
	 */
	private int alarmStationId;
	// null until the user changes the alarm; TRUE while changes are not saved
	private Boolean alarmDirty;
	private LocalBroadcastManager broadcastManager;
	private ListView list;
	/**
	 * Receives the local broadcasts from AlarmManager; it is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private final IntentFilter filter = new IntentFilter("com.renvezo.radiobox.player.AlarmManager.ACTION_ALARM");
	private final BroadcastReceiver alarmReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if(isFinishing())
				return;
			if(switchOnOff == null)
				return;
			// The switch follows the on or off state carried in the broadcast extras.
			switchOnOff.setChecked(AlarmManager.isAlarmOn(intent.getExtras()));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		app = (Application) getApplication();

		Intent intent = getIntent();
		if(intent == null)
			return;

		Bundle savedAlarm = AlarmManager.loadAlarm(this);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.alarm_actionbar);

			View view = actionBar.getCustomView();
			switchOnOff = (SwitchCompat) view.findViewById(R.id.switchOnOff);
			// After a rotation the saved switch state wins; the stored alarm's state is used only
			// when no saved value exists.
			if(savedInstanceState != null)
				switchOnOff.setChecked(savedInstanceState.getBoolean(KEY_SWITCH, AlarmManager.isAlarmOn(savedAlarm)));
			else
			    switchOnOff.setChecked(AlarmManager.isAlarmOn(savedAlarm));
			switchOnOff.setOnCheckedChangeListener(this);
		}

		List<Station> stations = new ArrayList<Station>();

		// The intent's station is listed first, so it always shows even if it is not starred.
		stationId = intent.getIntExtra(KEY_STATION_ID, 0);
		if(stationId > 0)
		{
			Station station = ContentRepository.getInstance().load(ContentRepository.getUri("station", stationId), Station.class, this);
			if(station != null)
				stations.add(station);
		}

		alarmStationId = savedAlarm != null ? savedAlarm.getInt("com.renvezo.radiobox.player.AlarmManager.KEY_STATION_ID") : 0;
		// The alarm's station is added as a second row only when it differs from the intent's
		// station, so neither one appears twice.
		if((alarmStationId > 0) && (stationId != alarmStationId))
		{
			Station station = ContentRepository.getInstance().load(ContentRepository.getUri("station", alarmStationId), Station.class, this);
			if(station != null)
				stations.add(station);
		}

		adapter = new StationAdapter(this);
		adapter.timeListener = this;
		adapter.checkedListener = this;
		adapter.stations = stations;
		// The alarm's station stays selected when one is stored; otherwise the intent's station is
		// selected. For example, alarm 7 and intent 3 select 7, while alarm 0 and intent 3 select
		// 3.
		adapter.selectedId = alarmStationId > 0 ? alarmStationId : stationId;

		if(savedAlarm != null)
		{
			// A default of -1 means "not stored", so the adapter keeps its own time unless the
			// stored hour or minute is 0 or more.
			int hour = savedAlarm.getInt("com.renvezo.radiobox.player.AlarmManager.KEY_HOUR", -1);
			if(hour >= 0)
				adapter.hour = hour;
			int minute = savedAlarm.getInt("com.renvezo.radiobox.player.AlarmManager.KEY_MINUTE", -1);
			if(minute >= 0)
				adapter.minute = minute;
			boolean[] weekDays = savedAlarm.getBooleanArray("com.renvezo.radiobox.player.AlarmManager.KEY_DAY_OF_WEEK");
			// A stored weekday array means a repeating alarm; with no array the alarm runs only
			// once.
			adapter.repeat = weekDays != null;
			if(weekDays != null)
				adapter.setWeekDays(weekDays);
		}

		// Saved instance state is applied after the stored alarm, so edits the user has not saved
		// survive a rotation.
		if(savedInstanceState != null)
		{
			adapter.hour = savedInstanceState.getInt(KEY_HOUR, adapter.hour);
			adapter.minute = savedInstanceState.getInt(KEY_MINUTE, adapter.minute);
			adapter.repeat = savedInstanceState.getBoolean(KEY_REPEAT, adapter.repeat);
			boolean[] weekDays = savedInstanceState.getBooleanArray(KEY_WEEK_DAYS);
			if(weekDays != null)
				adapter.setWeekDays(weekDays);
			adapter.selectedId = savedInstanceState.getLong(KEY_SELECTED_ID, adapter.selectedId);
		}

		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		loaderManager = LoaderManager.getInstance(this);
		// Loader id 9 is the only loader here; its cursor feeds the starred-station rows of the
		// adapter.
		loaderManager.initLoader(9, null, this);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(alarmReceiver, filter);
	}

	@Override
	public void onDestroy()
	{
		broadcastManager.unregisterReceiver(alarmReceiver);
		super.onDestroy();
	}

	static private final String KEY_STATION_ID = "com.renvezo.radiobox.AlarmActivity.KEY_STATION_ID";
	static private final String KEY_SWITCH = "com.renvezo.radiobox.AlarmActivity.KEY_SWITCH";
	static private final String KEY_REPEAT = "com.renvezo.radiobox.AlarmActivity.KEY_REPEAT";
	static private final String KEY_HOUR = "com.renvezo.radiobox.AlarmActivity.KEY_HOUR";
	static private final String KEY_MINUTE = "com.renvezo.radiobox.AlarmActivity.KEY_MINUTE";
	static private final String KEY_WEEK_DAYS = "com.renvezo.radiobox.AlarmActivity.KEY_WEEK_DAYS";
	static private final String KEY_SELECTED_ID = "com.renvezo.radiobox.AlarmActivity.KEY_SELECTED_ID";

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(KEY_SWITCH, switchOnOff.isChecked());
		outState.putInt(KEY_HOUR, adapter.hour);
		outState.putInt(KEY_MINUTE, adapter.minute);
		outState.putBoolean(KEY_REPEAT, adapter.repeat);
		// The weekday array is saved even when repeat is off, so the chosen days come back if
		// repeat is turned on again.
		outState.putBooleanArray(KEY_WEEK_DAYS, adapter.weekDays);
		outState.putLong(KEY_SELECTED_ID, adapter.selectedId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed()
	{
		if(hasUnsavedChanges())
			showUnsavedDialog();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				if(hasUnsavedChanges())
				{
					showUnsavedDialog();
					return true;
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// starred stations other than the two already shown
	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Both ids are put straight into the NOT IN clause. With stationId 5 and no alarm it reads
		// "_id NOT IN (5, 0)". Rows come most played first, then by name.
		return new CursorLoader(AlarmActivity.this,
			ContentRepository.getUri("station"),
			ContentRepository.getProjection(Station.class),
			"starred = 1 AND _id NOT IN (" + stationId + ", " + alarmStationId + ")",
			null,
			"played DESC, name");
	}

	@Override
	public final
	void onLoaderReset(Loader<Cursor> loader)
	{
		adapter.changeCursor(null);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		Log.v(TAG, "onCheckedChanged: " + buttonView.getText() + " " + isChecked);
		// Any other compound button wired through adapter.checkedListener counts as an alarm edit,
		// not as turning the alarm on or off.
		if(buttonView.getId() != R.id.switchOnOff)
		{
			saveIfOn();
			alarmDirty = Boolean.TRUE;
			return;
		}
		String action;
		if(isChecked)
		{
			action = "alarmOn";
			scheduleAlarm();
		}
		else
		{
			action = "alarmOff";
			AlarmManager.cancelAlarm(this);
		}
		// Turning the switch on or off saves or cancels the alarm, so nothing is left unsaved.
		alarmDirty = Boolean.FALSE;

		Bundle params = new Bundle();
		params.putString("content_type", action);
		params.putString("item_id", String.valueOf(adapter.selectedId));
		app.analytics.logEvent("select_content", params);
		app.tracker.set("&cd", "alarm");
		app.tracker.send(new HitBuilders.EventBuilder()
			.setCategory("UX")
			.setAction("click")
			.setLabel(action)
			.set("item_id", String.valueOf(adapter.selectedId))
			.build());
	}

	private static final String TAG = "AlarmActivity";

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		// The adapter is expected to hold the new time before this runs, because scheduleAlarm
		// reads adapter.hour and adapter.minute.
		Log.v(TAG, "onTimeChanged: " + hourOfDay + ":" + minute);
		saveIfOn();
		alarmDirty = Boolean.TRUE;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.v(TAG, "onItemClick: " + id);
		// Only rows with a positive id can be selected, so selectedId stays a usable station id
		// for scheduleAlarm.
		if(id <= 0)
            return;
		adapter.selectedId = id;
		adapter.notifyDataSetChanged(); // show the newly selected station
		saveIfOn();
		alarmDirty = Boolean.TRUE;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Log.v(TAG, "DialogInterface.onClick: " + which);

		if(isFinishing())
			return;

		// Only the positive button schedules the alarm; the negative button falls through and just
		// closes the activity.
		switch(which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				Log.v(TAG, "BUTTON_POSITIVE");
				scheduleAlarm();

				Bundle params = new Bundle();
				params.putString("content_type", "alarmOnAlert");
				params.putString("item_id", String.valueOf(adapter.selectedId));
				app.analytics.logEvent("select_content", params);
				app.tracker.set("&cd", "alarm");
				app.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("UX")
					.setAction("click")
					.setLabel("alarmOnAlert")
					.set("item_id", String.valueOf(adapter.selectedId))
					.build());

				break;
		}

		finish();
	}

	/**
	 * Edits count as unsaved only while the switch is off, because with the switch on saveIfOn has
	 * already rescheduled them.
	 */
	private boolean hasUnsavedChanges()
	{
		return (alarmDirty != null) && alarmDirty && !switchOnOff.isChecked();
	}

	private void showUnsavedDialog()
	{
		// The flag is cleared before the dialog appears, so a second back press leaves without
		// asking again.
		alarmDirty = Boolean.FALSE;
		if(isFinishing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.alarmNotSaved).setPositiveButton(R.string.alarmSave, this).setNegativeButton(R.string.alarmNoSave, this);
		builder.create().show();
	}

	private void saveIfOn()
	{
		// When the switch is off the edit is only remembered; it reaches AlarmManager later,
		// through the dialog or by turning the switch on.
		if(!switchOnOff.isChecked())
			return;
		scheduleAlarm();

		Bundle params = new Bundle();
		params.putString("content_type", "alarmUpdate");
		params.putString("item_id", String.valueOf(adapter.selectedId));
		app.analytics.logEvent("select_content", params);
		app.tracker.set("&cd", "alarm");
		app.tracker.send(new HitBuilders.EventBuilder()
			.setCategory("UX")
			.setAction("click")
			.setLabel("alarmUpdate")
			.set("item_id", String.valueOf(adapter.selectedId))
			.build());
	}

	private void scheduleAlarm()
	{
		// Nothing is scheduled until a station with a positive id is selected.
		if(adapter.selectedId <= 0)
			return;
		// The station id is cast from long to int. Weekdays are passed only for a repeating alarm;
		// null asks for a single run. The volume percent comes from the app config value
		// ALARM_VOLUME_PERCENT.
		AlarmManager.setAlarm(this,
			(int) adapter.selectedId,
			adapter.hour,
			adapter.minute,
			adapter.repeat ? adapter.weekDays : null,
			(int) app.getConfigLong("ALARM_VOLUME_PERCENT", null));
	}
}
