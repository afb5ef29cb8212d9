/*
 * Runs whole updates: the activity's request starts the update service, which fetches from the
 * local server, saves the plan, posts a notification and hands the plan to the activity. The tests
 * cover new-entry notifications and colouring, an unreachable server, a failed save and a page the
 * retriever cannot read, checking the error screen or, once a plan is shown, the toast.
 */
package de.lorneto.vplan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import de.lorneto.vplan.plan.Plan;
import de.lorneto.vplan.plan.io.IO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class UpdateTest extends Host {

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * The click must report the item as handled; the services it queued then run to completion.
	 */
	private void refresh(MainActivity activity) throws InterruptedException {
		assertTrue(clickMenuItem(activity, R.id.action_refresh));
		runStartedServices();
	}

	@Test
	public void requestedUpdateSavesAndShowsPlanAndNotifiesNewOwnEntries() throws Exception {
		setUp("7", "b", "");
		serve(PLAN);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedServices();

		assertTrue(IO.fileExists(IO.SERIALIZED_PLAN, app()));
		assertEquals(6, IO.loadPlan(IO.SERIALIZED_PLAN, app()).getDay(Plan.Which.CURRENT).getEntries().size());
		assertNull(activity.findViewById(R.id.fragment_error_message));
		assertEquals(Arrays.asList("3. Stunde: Ma bei Mü in P103.", "6. Stunde: Ch entfällt."),
				texts(activity, R.id.fragment_personal_container_current_entries));
		List<Notification> all = notifications().getAllNotifications();
		assertEquals(1, all.size());
		// With no earlier plan, all three of 7b's own entries count as new: the 7bc and grade-7
		// rows on the first day and the 7b row on the second, so the title names both days.
		assertEquals("3 neue Vertretungen", shadowOf(all.get(0)).getContentText());
		assertEquals("Mo., 03.02 & Di., 04.02", shadowOf(all.get(0)).getContentTitle());
		assertEquals(MainActivity.class.getName(),
				shadowOf(all.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

		// 7b and 7c change, only 7b is the user's.
		String[] changed = PLAN.clone();
		// Changing the room of the 7bc row changes both 7b and 7c; only the 7b change is the
		// user's.
		changed[2] = "row 7bc;3;Mü;Ma;P104;De";
		// Notifications are cleared before this refresh, so the count below belongs to it alone.
		serve(changed);
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		refresh(activity);
		all = notifications().getAllNotifications();
		assertEquals(1, all.size());
		// One new entry gives the singular text, and the title names only the first day.
		assertEquals("1 neue Vertretung", shadowOf(all.get(0)).getContentText());
		assertEquals("Mo., 03.02", shadowOf(all.get(0)).getContentTitle());
		int newEntry = activity.getResources().getColor(R.color.new_entry);
		assertEquals("3. Stunde: Ma bei Mü in P104.", texts(activity, R.id.fragment_personal_container_current_entries).get(0));
		assertEquals(newEntry, colour(activity, R.id.fragment_personal_container_current_entries, 0));

		// The same plan again: nothing is new, no further notification is posted, and the entry
		// loses its new colour.
		refresh(activity);
		assertEquals(1, notifications().size());
		assertNotEquals(newEntry, colour(activity, R.id.fragment_personal_container_current_entries, 0));
	}

	@Test
	public void unreachableServerShowsConnectionFailed() throws Exception {
		setUp("7", "b", "");
		// Nothing listens on the proxy port, so the fetch fails and no plan file is written.
		serveNothing();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedServices();
		assertEquals(activity.getString(R.string.fragment_error_connection_failed_message),
				text(activity, R.id.fragment_error_message));
		assertFalse(IO.fileExists(IO.SERIALIZED_PLAN, app()));
	}

	@Test
	public void failedSaveIsReportedAsAFailure() throws Exception {
		setUp("7", "b", "");
		serve(PLAN);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A directory in the plan file's place makes the save fail.
		assertTrue(new File(app().getFilesDir(), IO.SERIALIZED_PLAN).mkdirs());
		runStartedServices();
		// The failed save is reported through the unknown-page-structure message, not the
		// connection one.
		assertEquals(activity.getString(R.string.fragment_error_unknown_page_structure),
				text(activity, R.id.fragment_error_message));
	}

	@Test
	public void unknownPageStructureShowsItsMessageAndKeepsAShownPlan() throws Exception {
		setUp("7", "b", "");
		// Differs from a readable page in the form of its date line, and the retriever rejects it.
		serve("day 3. Februar", "row 7b;1;Ab;Ma;P1;De");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedServices();
		assertEquals(activity.getString(R.string.fragment_error_unknown_page_structure),
				text(activity, R.id.fragment_error_message));

		// A good fetch first puts the plan on screen; the later unreadable page then only toasts,
		// leaving the two personal entries and no error view.
		serve(PLAN);
		refresh(activity);
		serve("day 3. Februar");
		refresh(activity);
		assertEquals(activity.getString(R.string.fragment_error_unknown_page_structure), ShadowToast.getTextOfLatestToast());
		assertEquals(2, texts(activity, R.id.fragment_personal_container_current_entries).size());
		assertNull(activity.findViewById(R.id.fragment_error_message));
	}
}
