/*
 * Stores one alarm as preference entries, turns it into a single pending system alarm, and reacts
 * when that alarm or the boot broadcast reaches this receiver. setAlarm writes the entries, then
 * reads them back through loadAlarm before scheduling, so the bundle that gets scheduled has the
 * same shape as the stored one. onReceive also reloads from preferences instead of reading intent
 * extras. Each schedule or cancel sends a local ACTION_ALARM broadcast with the stored state,
 * which keeps in-app listeners in step.
 */
package com.renvezo.radiobox.player;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Calendar;

/**
 * Keeps the alarm that AlarmActivity edits in the default preferences, schedules it with the
 * system alarm service, and when it fires (or the device boots) sets the music volume and has
 * PlaybackService start its station. A one-shot alarm switches itself off once fired; one with
 * week days (indexed by Calendar.DAY_OF_WEEK - 1) is scheduled for the next enabled day.
 */
public final class AlarmManager extends BroadcastReceiver {
    /**
     * Shared prefix that keeps these preference keys and the action apart from other entries in
     * the default preferences.
     */
    static final String PREFIX = "com.renvezo.radiobox.player.AlarmManager.";
    public static final String ACTION_ALARM = PREFIX + "ACTION_ALARM";
    public static final String KEY_STATION_ID = PREFIX + "KEY_STATION_ID";
    public static final String KEY_HOUR = PREFIX + "KEY_HOUR";
    public static final String KEY_MINUTE = PREFIX + "KEY_MINUTE";
    public static final String KEY_DAY_OF_WEEK = PREFIX + "KEY_DAY_OF_WEEK";
    public static final String KEY_VOLUME = PREFIX + "KEY_VOLUME";
    public static final String KEY_ENABLED = PREFIX + "KEY_ENABLED";

    /**
     * A null bundle, meaning no alarm was ever saved, counts as off.
     */
    public static boolean isAlarmOn(Bundle alarm) {
        return alarm != null && alarm.getBoolean(KEY_ENABLED);
    }

    /** The saved alarm, or null if none was ever set. */
    public static Bundle loadAlarm(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Every setAlarm writes the station id key, so its absence means no alarm was ever saved.
        if (!prefs.contains(KEY_STATION_ID))
            return null;
        Bundle alarm = new Bundle();
        for (String key : new String[]{KEY_STATION_ID, KEY_HOUR, KEY_MINUTE, KEY_VOLUME})
            alarm.putInt(key, prefs.getInt(key, 0));
        alarm.putBoolean(KEY_ENABLED, prefs.getBoolean(KEY_ENABLED, false));
        // A one-shot alarm has no stored day string, because putString with null removes the key,
        // so its bundle gets no KEY_DAY_OF_WEEK array.
        String days = prefs.getString(KEY_DAY_OF_WEEK, null);
        if (days != null) {
            boolean[] weekDays = new boolean[7];
            for (int i = 0; i < 7; i++)
                weekDays[i] = days.charAt(i) == '1';
            alarm.putBooleanArray(KEY_DAY_OF_WEEK, weekDays);
        }
        return alarm;
    }

    public static void setAlarm(Context context, int stationId, int hour, int minute, boolean[] weekDays, int volumePercent) {
        // Days become a string of '1' and '0' in array order. A null array stays null, which
        // removes the stored key and makes the alarm one-shot.
        String days = null;
        if (weekDays != null) {
            days = "";
            for (boolean day : weekDays)
                days += day ? '1' : '0';
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_STATION_ID, stationId)
                .putInt(KEY_HOUR, hour).putInt(KEY_MINUTE, minute).putString(KEY_DAY_OF_WEEK, days)
                .putInt(KEY_VOLUME, volumePercent).putBoolean(KEY_ENABLED, true).apply();
        // apply() updates the in-memory preferences at once, so loadAlarm here already sees the
        // values just written.
        schedule(context, loadAlarm(context));
    }

    /** Switches the alarm off and keeps its settings. */
    public static void cancelAlarm(Context context) {
        // Uses the same request code and explicit intent as the scheduled PendingIntent, so the
        // system alarm that matches it is removed.
        systemAlarms(context).cancel(pendingIntent(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ENABLED, false).apply();
        broadcast(context);
    }

    /** The next time at hour:minute after now, on an enabled week day if there are any. */
    static long nextTime(Bundle alarm, long now) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(now);
        time.set(Calendar.HOUR_OF_DAY, alarm.getInt(KEY_HOUR));
        time.set(Calendar.MINUTE, alarm.getInt(KEY_MINUTE));
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Example: at 08:00, an alarm for 07:30 or for exactly 08:00 moves to tomorrow, because
        // the time must lie strictly after now.
        if (time.getTimeInMillis() <= now)
            time.add(Calendar.DAY_OF_MONTH, 1);
        boolean[] weekDays = alarm.getBooleanArray(KEY_DAY_OF_WEEK);
        // Steps one day at a time, at most seven times, until the candidate's weekday is enabled.
        // Example: candidate Tuesday 07:30 with only Friday (index 5) enabled passes Wednesday and
        // Thursday and stops at Friday 07:30.
        for (int i = 0; weekDays != null && i < 7 && !weekDays[time.get(Calendar.DAY_OF_WEEK) - 1]; i++)
            time.add(Calendar.DAY_OF_MONTH, 1);
        return time.getTimeInMillis();
    }

    static void schedule(Context context, Bundle alarm) {
        long time = nextTime(alarm, System.currentTimeMillis());
        // setAlarmClock gives an exact wake-up alarm that the system shows as the next alarm
        // clock. Older versions get a wall-clock alarm that wakes the device. Using the same
        // PendingIntent replaces any earlier alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            systemAlarms(context).setAlarmClock(new android.app.AlarmManager.AlarmClockInfo(time, null), pendingIntent(context));
        else
            systemAlarms(context).set(android.app.AlarmManager.RTC_WAKEUP, time, pendingIntent(context));
        broadcast(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // State comes from preferences, not from the intent, because the scheduled PendingIntent
        // carries no extras.
        Bundle alarm = loadAlarm(context);
        if (!isAlarmOn(alarm))
            return;
        // The system clears pending alarms on reboot, so boot only re-arms the alarm and does not
        // play.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            schedule(context, alarm);
            return;
        }
        // A volume of 0 or less (no remote config) leaves the volume as it is.
        int volume = alarm.getInt(KEY_VOLUME);
        if (volume > 0) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Percent of the stream maximum, rounded down: 50% of a maximum of 15 gives 7.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume / 100, 0);
        }
        ContextCompat.startForegroundService(context,
                new Intent(context, PlaybackService.class).setAction(ACTION_ALARM).putExtras(alarm));
        // A repeating alarm is armed for its next day; a one-shot alarm is switched off with its
        // settings kept.
        if (alarm.getBooleanArray(KEY_DAY_OF_WEEK) != null)
            schedule(context, alarm);
        else
            cancelAlarm(context);
    }

    private static void broadcast(Context context) {
        // Sent without extras when nothing is saved, so receivers can tell an absent alarm from a
        // disabled one.
        Intent intent = new Intent(ACTION_ALARM);
        Bundle alarm = loadAlarm(context);
        if (alarm != null)
            intent.putExtras(alarm);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static android.app.AlarmManager systemAlarms(Context context) {
        return (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(Context context) {
        // Request code 0 and the same explicit intent make every call yield the same PendingIntent
        // identity, which is what lets cancel and reschedule find the earlier alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmManager.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
