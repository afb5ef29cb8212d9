/*
 * Handles update-request broadcasts. When the request came from the repeating alarm, it records
 * the current time for BootCompletedReceiver's scheduling. In either case it starts UpdateService,
 * but only once the app has been set up.
 */
package de.lorneto.vplan.updating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.lorneto.vplan.SettingsActivity;
import de.lorneto.vplan.util.Debug;

import java.util.Date;

/**
 * 
 * Receives {@value #ACTION_UPDATE_REQUESTED}-events and starts the update service.
 * 
 */
public class UpdateRequestedReceiver extends BroadcastReceiver {
	/**
	 * Action used by the alarm's PendingIntent in BootCompletedReceiver.
	 */
	public static final String ACTION_UPDATE_REQUESTED = "de.lorneto.vplan.action.UPDATE_REQUESTED";
	/**
	 * Boolean extra set to true only by the alarm; other senders omit it and get false, so they
	 * don't move the stored alarm time.
	 */
	public static final String EXTRA_IS_ALARM = "UpdateRequestedReceiver.EXTRA_IS_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals(ACTION_UPDATE_REQUESTED)) {
			if (intent != null && intent.getBooleanExtra(EXTRA_IS_ALARM, false)) {
				// ** Update received
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				// Stored so that a later ensureAlarmIsSet call schedules the next trigger one hour
				// after this moment.
				editor.putLong(BootCompletedReceiver.PREF_LAST_ALARM, System.currentTimeMillis());
				// commit writes synchronously, so the time is on disk before the receiver returns.
				editor.commit();
				
				Debug.initialise(context);
				Debug.d("Updated: " + new Date(System.currentTimeMillis()));
			}
			// Installs that are not yet set up skip the download, but the timestamp above is still
			// recorded.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsActivity.PREF_IS_SET_UP, false)) {
				UpdateService.startUpdate(context);
			}
		}
	}

}
