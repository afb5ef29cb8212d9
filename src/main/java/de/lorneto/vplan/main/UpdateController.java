/*
 * Asks for a plan update by broadcast and turns the finished-update local broadcast into one of
 * three listener callbacks. startListening registers this receiver and must run before a result
 * can reach the listener. stopListening unregisters it. mIsUpdating allows only one request out at
 * a time.
 */
package de.lorneto.vplan.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import de.lorneto.vplan.MainActivity;
import de.lorneto.vplan.plan.Plan;
import de.lorneto.vplan.plan.io.IO;
import de.lorneto.vplan.updating.UpdateRequestedReceiver;
import de.lorneto.vplan.updating.UpdateService;

public class UpdateController extends BroadcastReceiver {

	private boolean mIsUpdating = false;
	private boolean mIsListening = false;

	private MainActivity mActivity;
	private UpdateListener mListener;

	public UpdateController(MainActivity activity) {
		mActivity = activity;
	}

	/**
	 * A listener is stored only when not already listening, so a second call with another listener
	 * is ignored until stopListening.
	 */
	public void startListening(UpdateListener listener) {
		if (!mIsListening) {
			mIsListening = true;
			mListener = listener;
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mActivity);
			IntentFilter filter = new IntentFilter(UpdateService.ACTION_UPDATE_FINISHED);
			bm.registerReceiver(this, filter);
		}
	}
	
	public void stopListening() {
		if (mIsListening) {
			mIsListening = false;
			// A finished broadcast missed from now on must not block the requests made on return.
			mIsUpdating = false;
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mActivity);
			bm.unregisterReceiver(this);
		}
	}

	public void requestUpdate() {
		// Only one request is outstanding at a time. The flag is cleared in onReceive and when
		// listening stops, so until then no further request is sent.
		if (!mIsUpdating) {
			mIsUpdating = true;
			Intent broadcast = new Intent(UpdateRequestedReceiver.ACTION_UPDATE_REQUESTED);
			// The request goes out as an ordinary system broadcast. The result is expected through
			// the LocalBroadcastManager registration made in startListening.
			mActivity.sendBroadcast(broadcast);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			// A missing extra counts as failure.
			boolean updateSuccessful = intent.getBooleanExtra(UpdateService.EXTRA_UPDATE_SUCCESSFUL,
					false);
			if (updateSuccessful) {
				// On success the plan is read back from serialized storage rather than from the
				// intent.
				Plan newPlan = IO.loadPlan(IO.SERIALIZED_PLAN, mActivity);
				mListener.onUpdate(newPlan);
			} else {
				String message = intent
						.getStringExtra(UpdateService.EXTRA_CONNECTION_FAILED_EXCEPTION);
				// A connection-failure message takes precedence. Otherwise the failure is reported
				// as an unknown page structure, and its message may be null.
				if (message != null) {
					mListener.onConnectionFailed(message);
				} else {
					message = intent.getStringExtra(UpdateService.EXTRA_UNKNOWN_PAGE_STRUCTURE_EXCEPTION);
					mListener.onUnknownPageStructure(message);
				}
			}
			// Cleared after any result, so the next requestUpdate sends again.
			mIsUpdating = false;
		}
	}

	public interface UpdateListener {
		public void onUpdate(Plan newPlan);

		public void onConnectionFailed(String message);

		public void onUnknownPageStructure(String message);
	}
}
