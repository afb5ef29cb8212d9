/*
 * Runs on the IntentService worker thread: it downloads the current plan via MvCGPlanRetriever,
 * posts a notification counting the filtered changes for the current and next day, then saves the
 * plan to IO.SERIALIZED_PLAN. Whatever the outcome, it sends one ACTION_UPDATE_FINISHED broadcast
 * through LocalBroadcastManager, so only receivers inside this app see it. Success sets
 * EXTRA_UPDATE_SUCCESSFUL; a retrieval, page-structure or saving failure instead sets one of the
 * two exception extras to the exception's text. Callers start the work with startUpdate.
 */
package de.lorneto.vplan.updating;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import de.lorneto.vplan.MainActivity;
import de.lorneto.vplan.R;
import de.lorneto.vplan.plan.Day;
import de.lorneto.vplan.plan.Entry;
import de.lorneto.vplan.plan.Plan;
import de.lorneto.vplan.plan.exception.ConnectionFailedException;
import de.lorneto.vplan.plan.exception.UnknownPageStructureException;
import de.lorneto.vplan.plan.impl.MvCGEntryFilterFactory;
import de.lorneto.vplan.plan.impl.MvCGPlanRetriever;
import de.lorneto.vplan.plan.io.IO;
import de.lorneto.vplan.plan.io.SerializationException;
import de.lorneto.vplan.util.StrUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Retrieves the plan, notifies the user and broadcasts its success or failure.
 * <p>
 * On success, {@value #EXTRA_UPDATE_SUCCESSFUL} is filled into the return broadcast.
 * <p>
 * On failure, one of {@value #EXTRA_CONNECTION_FAILED_EXCEPTION} or {@value #EXTRA_UNKNOWN_PAGE_STRUCTURE_EXCEPTION} is filled into the return broadcast.
 * 
 */
public class UpdateService extends IntentService {
	
	/**
	 * Action of the result broadcast; listeners must register with LocalBroadcastManager to
	 * receive it.
	 */
	public static final String ACTION_UPDATE_FINISHED = "de.lorneto.vplan.action.UPDATE_FINISHED";

	/**
	 * Boolean true on success; absent on failure, where one of the two string extras below is set
	 * instead.
	 */
	public static final String EXTRA_UPDATE_SUCCESSFUL = "de.lorneto.vplan.extra.UPDATE_SUCCESSFUL";
	public static final String EXTRA_CONNECTION_FAILED_EXCEPTION = "de.lorneto.vplan.extra.CONNECTION_FAILED_EXCEPTION";
	public static final String EXTRA_UNKNOWN_PAGE_STRUCTURE_EXCEPTION = "de.lorneto.vplan.extra.PAGE_STRUCTURE_EXCEPTION";
	
	public static void startUpdate(Context context) {
		// Explicit intent. IntentService queues repeated starts and handles them one after another
		// on its single worker thread.
		Intent serviceIntent = new Intent(context, UpdateService.class);
		context.startService(serviceIntent);
	}
	
	public UpdateService() {
		// Name given to the worker thread.
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("Main", "[UpdateService] handling intent");
		
		/**
		 * Retrieve Plan.
		 */
		Plan.Retriever planRet = new MvCGPlanRetriever(getApplicationContext());
		
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getApplicationContext());
		Intent updateIntent = new Intent(ACTION_UPDATE_FINISHED);
		
		try {
			Log.d("Main", "[UpdateService] Retrieving plan...");
			// The order matters: the notification is built from the new plan before saving, so a
			// save failure still leaves the notification shown while the broadcast reports
			// failure.
			Plan newPlan = planRet.getPlan();
			Log.d("Main", "[UpdateService] Notifiying user");
			notifyUser(newPlan);
			Log.d("Main", "[UpdateService] Saving plan");
			IO.savePlan(newPlan, IO.SERIALIZED_PLAN, getApplicationContext());
		
			// Only reached when retrieval, notification and saving all completed without one of
			// the caught exceptions.
			updateIntent.putExtra(EXTRA_UPDATE_SUCCESSFUL, true);
		} catch(ConnectionFailedException ex) {
			// The exception's toString text (class name plus message) is passed, not the exception
			// object.
			updateIntent.putExtra(EXTRA_CONNECTION_FAILED_EXCEPTION, ex.toString());
			Log.e("Debug", "ConnectionFailedException: ", ex);
		} catch(UnknownPageStructureException ex) {
			updateIntent.putExtra(EXTRA_UNKNOWN_PAGE_STRUCTURE_EXCEPTION, ex.toString());
			Log.e("Debug", "UnknownPageStructureException: ", ex);
		} catch(SerializationException ex) {
			// A failed save is reported like a page that could not be read.
			updateIntent.putExtra(EXTRA_UNKNOWN_PAGE_STRUCTURE_EXCEPTION, ex.toString());
			Log.e("Debug", "SerializationException: ", ex);
		}
		
		Log.d("Main", "[UpdateService] sending broadcast");
		// Sent after every path through the try, including each failure branch.
		bm.sendBroadcast(updateIntent);
	}
	
	/**
	 * Counts the entries that the app's entry filter accepts on the current day and, if one
	 * exists, the next day, and posts a notification only when that count is nonzero. Example: 2
	 * changes on the current day and 1 on the next give a title of both formatted dates joined by
	 * " & " and the content "3 neue Vertretungen".
	 */
	private void notifyUser(Plan plan) {
		Entry.Filter entryFilter = MvCGEntryFilterFactory.getFilter(getApplicationContext());
		List<Entry> changesCurrent = plan.getDay(Plan.Which.CURRENT).getChanges(entryFilter);
		List<Entry> changesNext;
		Day nextDay = plan.getDay(Plan.Which.NEXT);
		
		// The plan may have no next day; then only the current day contributes.
		if (nextDay == null) {
			changesNext = null;
		} else {
			changesNext = nextDay.getChanges(entryFilter);
		}
		
		// content starts as the string resource, but every path that posts a notification
		// overwrites it with the count text.
		String title = "",
			   content = getApplicationContext().getString(R.string.notification_message);
		
		// The German locale gives German weekday abbreviations, matching the German notification
		// text; no year is shown.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EE, dd.MM", Locale.GERMANY);

		int count = 0;

		if (changesCurrent != null && !changesCurrent.isEmpty()) {
			title += dateFormat.format(plan.getDay(Plan.Which.CURRENT).getDate());
			count += changesCurrent.size();
		}
		
		if (changesNext != null && !changesNext.isEmpty()) {
			// The " & " separator is added only when the current day has already supplied a date.
			if (StrUtil.isEmpty(title)) {
				title += dateFormat.format(plan.getDay(Plan.Which.NEXT).getDate());
			} else {
				title += " & " + dateFormat.format(plan.getDay(Plan.Which.NEXT).getDate());
			}
			count += changesNext.size();
		}

		if (count != 0) {
			if (count == 1) {
				content = "1 neue Vertretung";
			} else {
				content = count + " neue Vertretungen";
			}
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			addNotification(title, content, i);

		}
	}
	
	private void addNotification(String title, String content, Intent intentToFire) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_stat_logo);

        // Request code 0 and the same MainActivity intent make every notification share one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentToFire, 0);

        // Tapping the notification dismisses it.
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Random id from 0 to 1999, so successive updates usually add a new notification; a
        // repeated id replaces the earlier one.
        int id = (int) (2000 * Math.random());
        notificationManager.notify(id, builder.build());
    }
}
