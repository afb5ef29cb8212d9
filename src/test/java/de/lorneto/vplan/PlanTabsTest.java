/*
 * Checks what MainActivity's two tabs show for plans saved before start: the personal tab filtered
 * by the set-up class, the complete tab with every entry and a day spinner, and the redraw after
 * coming back from the settings. Plans are saved through the real retriever before the activity
 * starts. Services are never run here, so the requested update does not replace the saved plan.
 */
package de.lorneto.vplan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;

import de.lorneto.vplan.plan.impl.MvCGPlanRetriever;
import de.lorneto.vplan.plan.io.IO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class PlanTabsTest extends Host {

	/**
	 * Each plan is saved in turn, so the last one is current and its changes are measured against
	 * the one saved before it.
	 */
	private ActivityController<MainActivity> startWithSavedPlans(String[]... plans) throws Exception {
		for (String[] plan : plans) {
			serve(plan);
			IO.savePlan(new MvCGPlanRetriever(app()).getPlan(), IO.SERIALIZED_PLAN, app());
		}
		// setup runs create through resume; idle lets the tab fragments' queued work finish before
		// the assertions.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	@Test
	public void personalTabShowsFilteredDaysAndColoursNewEntries() throws Exception {
		// With class 7b and no courses, the personal tab keeps the 7bc row and the letterless
		// grade-7 row.
		setUp("7", "b", "");
		String[] changed = PLAN.clone();
		// Only the room of the 7bc row changes, so only that entry is coloured new; the unchanged
		// sixth-period row and the next day's row are not.
		changed[2] = "row 7bc;3;Mü;Ma;P104;De";
		MainActivity activity = startWithSavedPlans(PLAN, changed).get();

		assertEquals("Montag, 03.02.:", text(activity, R.id.fragment_personal_title_current));
		assertEquals(Arrays.asList("3. Stunde: Ma bei Mü in P104.", "6. Stunde: Ch entfällt."),
				texts(activity, R.id.fragment_personal_container_current_entries));
		int newEntry = activity.getResources().getColor(R.color.new_entry);
		assertEquals(newEntry, colour(activity, R.id.fragment_personal_container_current_entries, 0));
		assertNotEquals(newEntry, colour(activity, R.id.fragment_personal_container_current_entries, 1));
		assertEquals(Arrays.asList("Heute keine AGs.\nBitte Aushang beachten."),
				texts(activity, R.id.fragment_personal_container_current_messages));

		assertEquals("Dienstag, 04.02.:", text(activity, R.id.fragment_personal_title_next));
		assertEquals(Arrays.asList("4. Stunde: Sp bei Mü in Halle."),
				texts(activity, R.id.fragment_personal_container_next_entries));
		assertNotEquals(newEntry, colour(activity, R.id.fragment_personal_container_next_entries, 0));
		// The next day has no messages, so its container is invisible rather than empty.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_personal_container_next_messages).getVisibility());
		assertTrue(text(activity, R.id.fragment_personal_last_updated).startsWith("Zuletzt aktualisiert: "));
	}

	@Test
	public void personalTabSaysNoEntriesAndHidesMissingNextDay() throws Exception {
		setUp("8", "a", "");
		// The first seven lines hold only the first day, so there is no next day, and no row
		// concerns 8a.
		MainActivity activity = startWithSavedPlans(Arrays.copyOf(PLAN, 7)).get();
		assertEquals(Arrays.asList("Keine Einträge"),
				texts(activity, R.id.fragment_personal_container_current_entries));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_personal_title_next).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_personal_container_next_entries).getVisibility());
	}

	@Test
	public void completeTabListsAllEntriesSortedAndSpinnerChoosesDay() throws Exception {
		setUp("7", "b", "");
		MainActivity activity = startWithSavedPlans(PLAN).get();
		// Selecting the second tab replaces the personal fragment, which is why the personal
		// container is then missing.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
		idle();
		assertNull(activity.findViewById(R.id.fragment_personal_container_current_entries));
		// Entries come out by year level (5a first, although it is the third row of the file), and
		// 7bc is split into 7b and 7c.
		assertEquals(Arrays.asList(
				"5a, 2. Stunde: Bio in H04 bei Kl statt Mu.",
				"7b, 3. Stunde: Ma in P103 bei Mü statt De.",
				"7c, 3. Stunde: Ma in P103 bei Mü statt De.",
				"7, 6. Stunde: Ch entfällt.",
				"10, 1. Stunde: Ek entfällt.",
				"12Lk De, 5. Stunde: Lk De in B2 bei Xy."),
				texts(activity, R.id.fragment_complete_container_entries));
		assertEquals(Arrays.asList("Heute keine AGs.\nBitte Aushang beachten."),
				texts(activity, R.id.fragment_complete_container_messages));

		Spinner spinner = (Spinner) activity.findViewById(R.id.fragment_complete_spinner);
		// Spinner items are the day titles; choosing the second one shows that day's only row and
		// hides the empty message container.
		assertEquals("Dienstag, 04.02.:", spinner.getItemAtPosition(1));
		spinner.setSelection(1);
		idle();
		assertEquals(Arrays.asList("7b, 4. Stunde: Sp in Halle bei Mü statt Ku."),
				texts(activity, R.id.fragment_complete_container_entries));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_complete_container_messages).getVisibility());
	}

	@Test
	public void settingsItemOpensSettingsAndComingBackRedrawsTab() throws Exception {
		setUp("7", "b", "");
		ActivityController<MainActivity> controller = startWithSavedPlans(PLAN);
		// The click starts the settings; the controller's own stop and restart stand in for
		// leaving and returning.
		assertTrue(clickMenuItem(controller.get(), R.id.action_settings));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop();
		setUp("7", "c", "");
		// restart runs onRestart, which redraws with the 7c filter: the 7bc row appears with room
		// P103 of the only saved plan, and the next day's 7b row drops out.
		controller.restart().start().resume();
		assertEquals(Arrays.asList("3. Stunde: Ma bei Mü in P103.", "6. Stunde: Ch entfällt."),
				texts(controller.get(), R.id.fragment_personal_container_current_entries));
		assertEquals(Arrays.asList("Keine Einträge"), texts(controller.get(), R.id.fragment_personal_container_next_entries));
	}
}
