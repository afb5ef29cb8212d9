/*
 * Covers MainActivity's launch in each state of set-up and saved files: opening the settings
 * first, showing the no-plan screen, showing the tabs for a saved plan, and the update note shown
 * once per version. updateRequests counts the update broadcasts sent so far, which shows when
 * onStart asked for an update.
 */
package de.lorneto.vplan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;

import de.lorneto.vplan.plan.Plan;
import de.lorneto.vplan.plan.impl.MvCGPlanRetriever;
import de.lorneto.vplan.plan.io.IO;
import de.lorneto.vplan.updating.UpdateRequestedReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.actionbarsherlock.app.ActionBar;

public class StartTest extends Host {

	private int updateRequests() {
		int requests = 0;
		// The shadow keeps every broadcast sent since the test began, so this is a running total;
		// only the action is compared.
		for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
			if (UpdateRequestedReceiver.ACTION_UPDATE_REQUESTED.equals(broadcast.getAction())) {
				requests++;
			}
		}
		return requests;
	}

	@Test
	public void notSetUpOpensSettingsFirstAndLeavingThemSetsUp() {
		// Fresh preferences mean the app is not set up: the settings start and no update is
		// requested.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, updateRequests());

		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
		ListPreference level = (ListPreference) settings.get().findPreference("pref_year_level");
		assertEquals("13", level.getEntryValues()[8]);
		assertNotNull(settings.get().findPreference("pref_year_name"));
		assertNotNull(settings.get().findPreference("pref_choose_courses"));
		// The flag stays false while the settings are showing and becomes true once they pause.
		assertFalse(prefs().getBoolean("pref_is_set_up", false));
		settings.pause().stop().destroy();
		assertTrue(prefs().getBoolean("pref_is_set_up", false));
	}

	@Test
	public void setUpWithoutPlanShowsNoPlanAndRequestsUpdate() {
		setUp("7", "b", "");
		// Set up but without a saved plan: the no-plan text is shown, no settings start, and
		// exactly one request is sent.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(controller.get().getString(R.string.fragment_error_no_plan),
				text(controller.get(), R.id.fragment_error_message));
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(1, updateRequests());
		// Stopped before the update finished: coming back asks again.
		controller.pause().stop().restart().start().resume();
		assertEquals(2, updateRequests());
	}

	@Test
	public void setUpWithSavedPlanShowsPersonalTab() throws Exception {
		setUp("7", "b", "");
		serve(PLAN);
		// The plan is saved before the activity is built, so onCreate loads it from the file.
		IO.savePlan(new MvCGPlanRetriever(app()).getPlan(), IO.SERIALIZED_PLAN, app());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertNotNull(activity.findViewById(R.id.fragment_personal_container_current_entries));
		assertNull(activity.findViewById(R.id.fragment_error_message));
		// The six entries of PLAN's first day, with 7bc counted as two.
		assertEquals(6, activity.getPlan().getDay(Plan.Which.CURRENT).getEntries().size());
	}

	@Test
	public void updateNoteShowsOnceAfterVersionChange() throws Exception {
		// A fresh app shows the note on its first launch; the version name written then makes the
		// second launch skip it.
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(note.isShowing());
		assertEquals(app().getString(R.string.update_note_message), shadowOf(note).getMessage().toString());
		// reset clears the latest-dialog record, so the null check below concerns only the next
		// launch.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// An empty note file counts as a first run.
		app().openFileOutput("update.note", Context.MODE_PRIVATE).close();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
