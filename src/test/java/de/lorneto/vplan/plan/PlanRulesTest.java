/*
 * Checks, without an activity, how the retriever reads the served pages and how the entry filter
 * applies the set-up: splitting class cells into entries, a missing current page, messages, which
 * entries a class or course choice keeps, and how changes are measured against the plan saved
 * before. fetch saves every retrieved plan, because the change test depends on the earlier save.
 */
package de.lorneto.vplan.plan;

import static org.junit.Assert.*;

import de.lorneto.vplan.Host;
import de.lorneto.vplan.plan.Plan.Which;
import de.lorneto.vplan.plan.impl.MvCGEntryFilterFactory;
import de.lorneto.vplan.plan.impl.MvCGPlanRetriever;
import de.lorneto.vplan.plan.io.IO;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class PlanRulesTest extends Host {

	private Plan fetch() throws Exception {
		Plan plan = new MvCGPlanRetriever(app()).getPlan();
		IO.savePlan(plan, IO.SERIALIZED_PLAN, app());
		return plan;
	}

	/**
	 * Gives level/class-or-course, with " dropped" added for cancelled entries; an entry without a
	 * class or course shows null.
	 */
	private static List<String> describe(List<Entry> entries) {
		List<String> described = new ArrayList<String>();
		for (Entry e : entries) {
			described.add(e.get(Entry.Value.YEAR_LEVEL) + "/" + e.get(Entry.Value.CLASS_OR_COURSE_NAME)
					+ (e.isDropped() ? " dropped" : ""));
		}
		return described;
	}

	@Test
	public void classColumnFormsBecomeOneEntryPerClassOrLevel() throws Exception {
		// 7bc becomes 7/b and 7/c, and 5a6b becomes 5/a and 6/b. 1113 becomes level-wide 11 and
		// 13. The grade-11 course row takes its name from the replaced-subject column (Gk Mth, not
		// Gk Ph), and the "---" subject marks the grade-10 row dropped.
		serve("day Montag, 3.2.2025",
				"row 7bc;1;Ab;Ma;P1;De", "row 10;2;Ab;---;;Ek", "row 11;3;Ab;Gk Ph;P2;Gk Mth",
				"row 1113;4;Ab;Sp;Halle;Sp", "row 5a6b;5;Ab;Mu;H1;Ku");
		Day day = fetch().getDay(Which.CURRENT);
		assertEquals(Arrays.asList("7/b", "7/c", "10/null dropped", "11/Gk Mth", "11/null", "13/null", "5/a", "6/b"),
				describe(day.getEntries()));
		Entry seven = day.getEntries().get(0);
		assertEquals("1", seven.get(Entry.Value.PERIOD));
		assertEquals("Ab", seven.get(Entry.Value.NEW_TEACHER));
		assertEquals("P1", seven.get(Entry.Value.ROOM));
		assertEquals("De", seven.get(Entry.Value.OLD_SUBJECT));
		// The server answers the second page with the only day, yet the retriever gives no next
		// day.
		assertNull(fetch().getDay(Which.NEXT));
	}

	@Test
	public void missingCurrentPageGivesTheNextDayWithItsOwnDate() throws Exception {
		// The current page answers 404, so the second day becomes the current one with its own
		// date, and there is no next day.
		serve("day -", "day Dienstag, 4.2.2025", "row 7b;4;Ab;Ma;P1;De");
		Plan plan = fetch();
		assertEquals(new GregorianCalendar(2025, Calendar.FEBRUARY, 4).getTime(), plan.getDay(Which.CURRENT).getDate());
		assertEquals(1, plan.getDay(Which.CURRENT).getEntries().size());
		assertNull(plan.getDay(Which.NEXT));
	}

	@Test
	public void messagesKeepLineBreaksAndPlaceholderAndZeroCountGiveNothing() throws Exception {
		// The double break "||" gives a single line break. The second day has only the server's
		// no-messages placeholder and no rows, and the retriever reads both as empty.
		serve("day Montag, 3.2.2025", "message Erste Zeile||Zweite Zeile", "message Noch eine",
				"day Dienstag, 4.2.2025");
		Plan plan = fetch();
		assertEquals(Arrays.asList("Erste Zeile\nZweite Zeile", "Noch eine"), plan.getDay(Which.CURRENT).getMessages());
		assertTrue(plan.getDay(Which.CURRENT).getEntries().isEmpty());
		assertTrue(plan.getDay(Which.NEXT).getMessages().isEmpty());
		assertTrue(plan.getDay(Which.NEXT).getEntries().isEmpty());
	}

	@Test
	public void filterKeepsClassAndGeneralUpToTenAndChosenCoursesAbove() throws Exception {
		serve("day Montag, 3.2.2025",
				"row 7bc;1;Ab;Ma;P1;De", "row 7;2;Ab;---;;Ek", "row 8b;3;Ab;Ma;P1;De",
				"row 11;4;Ab;Gk Ph;P2;Gk Mth", "row 11;5;Ab;Gk Ph;P2;Gk Ph", "row 11;6;Ab;Lk De;P2;Lk De",
				"row 1113;7;Ab;Sp;Halle;Sp", "row 12;8;Ab;Gk Ph;P2;Gk Mth");
		Day day = fetch().getDay(Which.CURRENT);
		// getFilter is called again after each setUp, so it reads the preferences just written.
		setUp("7", "b", "");
		// 7b keeps its own class and the letterless grade-7 row, not 8b; 11 with two chosen
		// courses keeps those two and the level-wide row, but not Gk Ph or grade 12.
		assertEquals(Arrays.asList("7/b", "7/null dropped"),
				describe(day.getEntries(MvCGEntryFilterFactory.getFilter(app()))));
		setUp("11", "a", "Gk Mth, Lk De");
		assertEquals(Arrays.asList("11/Gk Mth", "11/Lk De", "11/null"),
				describe(day.getEntries(MvCGEntryFilterFactory.getFilter(app()))));
	}

	@Test
	public void changesCompareTodayWithTheOldNextDayWhenThatBecameToday() throws Exception {
		serve("day Montag, 3.2.2025", "row 7b;1;Ab;Ma;P1;De",
				"day Dienstag, 4.2.2025", "row 7b;2;Ab;Ma;P1;De");
		fetch();
		// The new current day equals the old next day, so its changes are measured against that
		// day: only period 3 is new. The new next day has no earlier version, so all its entries
		// count as changes.
		serve("day Dienstag, 4.2.2025", "row 7b;2;Ab;Ma;P1;De", "row 7b;3;Ab;Ma;P1;De",
				"day Mittwoch, 5.2.2025", "row 7b;4;Ab;Ma;P1;De");
		Plan plan = fetch();
		assertEquals(1, plan.getDay(Which.CURRENT).getChanges().size());
		assertEquals("3", plan.getDay(Which.CURRENT).getChanges().get(0).get(Entry.Value.PERIOD));
		assertEquals(plan.getDay(Which.NEXT).getEntries(), plan.getDay(Which.NEXT).getChanges());
	}
}
