/*
 * Schedules a repeating hourly alarm that broadcasts an update request, both when the device
 * finishes booting and whenever ensureAlarmIsSet is called directly. The first trigger is placed
 * so that one hour passes after the last alarm-driven update, whose time UpdateRequestedReceiver
 * stores under PREF_LAST_ALARM. If that hour has already passed, the alarm fires at once.
 */
package de.lorneto.vplan.updating;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.lorneto.vplan.util.Debug;

import java.util.Date;

/**
 * 
 * Receives the {@value android.content.Intent#ACTION_BOOT_COMPLETED} event and sets an update-alarm.
 * 
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	/**
	 * Key of the epoch-millisecond time of the last alarm-triggered update in the default shared
	 * preferences; UpdateRequestedReceiver writes it and this class reads it.
	 */
	public static final String PREF_LAST_ALARM = "pref_last_alarm";
	
	/**
	 * One hour: both the repeat period and the minimum spacing after the last alarm update.
	 */
	private static final long UPDATE_INTERVAL = 60 * 60 * 1000; //milliseconds
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Debug.initialise(context);
		Debug.d("Boot completed, setting up alarm");
		
		ensureAlarmIsSet(context);
	}
	
	public static void ensureAlarmIsSet(Context context) {
		Debug.initialise(context);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// With no stored value, lastUpdated is -1, so diff exceeds the interval and the alarm
		// fires immediately. Example: a last alarm 20 minutes ago gives a diff of 1200000 ms, so
		// triggerAtTime is now plus 2400000 ms (40 minutes).
		long triggerAtTime, lastUpdated = prefs.getLong(PREF_LAST_ALARM, -1), curTime = System.currentTimeMillis(), diff = curTime - lastUpdated;
                if (diff > UPDATE_INTERVAL) {
                    triggerAtTime = curTime;
                } else {
                    triggerAtTime = curTime + (UPDATE_INTERVAL - diff);
                }
		
		/**
		 *  Now, we can set the alarm.
		 */
		Intent i = new Intent(UpdateRequestedReceiver.ACTION_UPDATE_REQUESTED);
		i.putExtra(UpdateRequestedReceiver.EXTRA_IS_ALARM, true);
		// Request code 0 and an intent with the same action make repeated calls match the same
		// PendingIntent, so setRepeating replaces the earlier alarm instead of adding a second
		// one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device; an alarm missed while asleep is
		// delivered when the device next wakes.
		alarmMgr.setRepeating(AlarmManager.RTC,
							  triggerAtTime,
							  UPDATE_INTERVAL, 
							  pi);
		Debug.d("Next update should be " + new Date(triggerAtTime).toString());
	}
}
