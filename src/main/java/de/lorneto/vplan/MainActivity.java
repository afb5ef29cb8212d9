/*
 * Decides at creation what the screen shows (settings first if the app is not set up, then either
 * the saved plan or the no-plan error) and keeps it current afterwards. Every plan goes through
 * onUpdate, whether loaded from the saved file, delivered by UpdateController or re-sent after the
 * settings. onUpdate stores it in mPlan, hides the error content, shows the tabs and pushes the
 * plan to every registered tab fragment, which can also read it through getPlan. UpdateController
 * listens only between onStart and onStop, and each start asks it for an update once the app is
 * set up; failures reach showError.
 */
package de.lorneto.vplan;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.lorneto.vplan.fragment.tab.TabFragment;
import de.lorneto.vplan.main.MainActivityTabs;
import de.lorneto.vplan.main.NoPlanContent;
import de.lorneto.vplan.main.UpdateController;
import de.lorneto.vplan.plan.Plan;
import de.lorneto.vplan.plan.io.IO;
import de.lorneto.vplan.updating.BootCompletedReceiver;
import de.lorneto.vplan.util.UpdateUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * Shows the saved plan in two tabs, or an error screen when there is none, and asks for an update
 * whenever it comes to the front.
 */
public class MainActivity extends SherlockFragmentActivity implements
		TabFragment.PlanProvider, UpdateController.UpdateListener {

	/**
	 * Built in onCreate with this activity; every later lifecycle method uses them without a null
	 * check, so onCreate must run first.
	 */
	private MainActivityTabs mTabs;
	private NoPlanContent mNoPlanContent;
	private UpdateController mUpdateController;

	/**
	 * Null until a saved or fetched plan arrives; while it is null, showError uses the full error
	 * screen instead of a toast.
	 */
	private Plan mPlan;
	/**
	 * Receivers of every plan given to onUpdate, in registration order; the list does not reject
	 * duplicates, so a fragment registered twice gets each plan twice.
	 */
	private List<TabFragment> mTabFragments = new LinkedList<TabFragment>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabs = new MainActivityTabs(this);
		mNoPlanContent = new NoPlanContent(this);
		mUpdateController = new UpdateController(this);

		BootCompletedReceiver.ensureAlarmIsSet(this);

		// Writing the new version name right after the dialog makes this check false on later
		// creations, so the note appears once per version.
		if (UpdateUtil.isFirstRunAfterUpdate(this)) {
			new AlertDialog.Builder(this).setTitle(R.string.update_note_title)
					.setMessage(R.string.update_note_message)
					.setPositiveButton(android.R.string.ok, null).show();
			UpdateUtil.writeNewVersionName(this);
		}

		// This method does not return here: the plan or no-plan content is still set up below, so
		// it is ready when the user comes back from the settings.
		if (!isSetUp()) {
			startActivity(new Intent(this, SettingsActivity.class));
		}

		// A saved plan goes through the same onUpdate path as a fetched one, so the tabs appear
		// before any network update.
		if (IO.fileExists(IO.SERIALIZED_PLAN, this)) {
			onUpdate(IO.loadPlan(IO.SERIALIZED_PLAN, this));
		} else {
			mNoPlanContent.show(NoPlanContent.States.NO_PLAN);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listening starts before the request so its answer is not missed. A request is made on
		// every start, not only the first, and without set-up none is made at all.
		mUpdateController.startListening(this);
		if (isSetUp()) {
			mUpdateController.requestUpdate();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the settings, the filter may have changed.
		if (mPlan != null) {
			// onRestart runs before onStart, so this redraw happens before the new update request
			// is sent.
			onUpdate(mPlan);
		}
	}

	@Override
	protected void onStop() {
		// Stopped before super, so update results stop reaching this activity once it is no longer
		// visible.
		mUpdateController.stopListening();
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Refresh asks for an update without the set-up check that onStart makes.
		if (item.getItemId() == R.id.action_refresh) {
			mUpdateController.requestUpdate();
			return true;
		} else if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * False on a fresh install; it becomes true only after SettingsActivity has paused once,
	 * because its onPause writes the flag.
	 */
	private boolean isSetUp() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				SettingsActivity.PREF_IS_SET_UP, false);
	}

	@Override
	public void registerForUpdate(final TabFragment fragment) {
		mTabFragments.add(fragment);
	}

	@Override
	public void unregisterForUpdate(final TabFragment fragment) {
		mTabFragments.remove(fragment);
	}

	@Override
	public Plan getPlan() {
		// May be null before any plan has been loaded or fetched.
		return mPlan;
	}

	@Override
	public void onUpdate(final Plan newPlan) {
		// The plan is stored before the tabs are shown, so a tab created by show() already finds
		// it through getPlan.
		mPlan = newPlan;
		mNoPlanContent.hide();
		// A newly shown tab draws the plan itself once its view is created.
		if (!mTabs.isVisible()) {
			mTabs.show();
		}
		for (final TabFragment fragment : mTabFragments) {
			fragment.onUpdate(newPlan);
		}
	}

	@Override
	public void onConnectionFailed(final String message) {
		// The message argument is not used; the fixed string resource is shown instead.
		showError(NoPlanContent.States.CONNECTION_FAILED,
				R.string.fragment_error_connection_failed_message);
	}

	@Override
	public void onUnknownPageStructure(final String message) {
		showError(NoPlanContent.States.UNKNOWN_PAGE_STRUCTURE,
				R.string.fragment_error_unknown_page_structure);
	}

	/**
	 * A plan already shown stays; the error is only told briefly then.
	 */
	private void showError(final NoPlanContent.States state, final int messageId) {
		// For example, after one good fetch a later unreadable page only raises a toast, and the
		// two personal entries stay on screen.
		if (mPlan == null) {
			mNoPlanContent.show(state);
		} else {
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
		}
	}
}
