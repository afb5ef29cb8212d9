/*
 * Base for plan retrieval: subclasses fetch a fresh plan in retrievePlan. getPlan loads the
 * previously stored plan, compares it with the fresh one, and stores on each new day the entries
 * not seen before as its changes. Days are matched by calendar date, so a stored next day that has
 * become the current day is still compared correctly.
 */
package de.lorneto.vplan.plan;

import android.content.Context;
import android.util.Log;

import de.lorneto.vplan.plan.exception.ConnectionFailedException;
import de.lorneto.vplan.plan.exception.UnknownPageStructureException;
import de.lorneto.vplan.plan.io.IO;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractPlanRetriever implements Plan.Retriever {

	/**
	 * Indexes into the two-element array returned by getDifferences.
	 */
	private static final int CURRENT = 0;
	private static final int NEXT = 1;

	private Context mContext;

	public AbstractPlanRetriever(Context context) {
		mContext = context;
	}

	public abstract Plan retrievePlan() throws ConnectionFailedException,
			UnknownPageStructureException;

	@Override
	public final Plan getPlan() throws ConnectionFailedException,
			UnknownPageStructureException {
		Plan oldPlan = null;
		// Any failure while loading the stored plan is swallowed and leaves oldPlan null, so every
		// new entry then counts as a change.
		try {
			Log.d("Main", "[AbstractPlanRetriever] Loading old plan...");
			oldPlan = IO.loadPlan(IO.SERIALIZED_PLAN, mContext);
		} catch (Exception e) {
		}

		// Exceptions from retrievePlan propagate before any comparison.
		Plan newPlan = retrievePlan();

		List<Entry>[] changes = getDifferences(oldPlan, newPlan);
		// The current day is expected to be present, while the next day may be missing.
		newPlan.getDay(Plan.Which.CURRENT).setChanges(changes[CURRENT]);
		Day next = newPlan.getDay(Plan.Which.NEXT);
		if (next != null) {
			next.setChanges(changes[NEXT]);
		}

		return newPlan;
	}

	private List<Entry>[] getDifferences(Plan oldPlan, Plan newPlan) {
		List<Entry> changesCurrent = new LinkedList<Entry>();
		List<Entry> changesNext = new LinkedList<Entry>();

		Day oldCurrent = null;
		Day oldNext = null;
		if (oldPlan != null) {
			oldCurrent = oldPlan.getDay(Plan.Which.CURRENT);
			oldNext = oldPlan.getDay(Plan.Which.NEXT);
		}
		Day newCurrent = newPlan.getDay(Plan.Which.CURRENT);
		Day newNext = newPlan.getDay(Plan.Which.NEXT);

		// Case one: the stored current day has the same date, so both days are diffed. If there is
		// no stored next day, every new next-day entry is a change.
		if (isSameDay(oldCurrent, newCurrent)) {
			changesCurrent.addAll(getDifference(oldCurrent.getEntries(), newCurrent.getEntries()));
			if (oldNext != null && newNext != null) {
				changesNext.addAll(getDifference(oldNext.getEntries(), newNext.getEntries()));
			} else if (newNext != null) {
				changesNext.addAll(newNext.getEntries());
			}
		} else if (isSameDay(oldNext, newCurrent)) {
			changesCurrent.addAll(getDifference(oldNext.getEntries(), newCurrent.getEntries()));
			if (newNext != null) {
				changesNext.addAll(newNext.getEntries());
			}
		} else { // all entries are new
			changesCurrent.addAll(newCurrent.getEntries());
			if (newNext != null) {
				changesNext.addAll(newNext.getEntries());
			}
		}

		@SuppressWarnings("unchecked")
		List<Entry>[] array = new List[] { changesCurrent, changesNext };
		return array;
	}

	/**
	 * Returns entries which are in <code>newList</code>, but not in
	 * <code>oldList</code>.
	 */
	private List<Entry> getDifference(List<Entry> oldList, List<Entry> newList) {
		List<Entry> oldListCopy = new LinkedList<Entry>(oldList);
		List<Entry> newListCopy = new LinkedList<Entry>(newList);
		// removeAll uses Entry.equals, which compares the value maps, and drops every matching
		// occurrence. For example, new [A, B, C] against old [B] gives [A, C].
		newListCopy.removeAll(oldListCopy);
		return newListCopy;
	}

	/**
	 * Compares year and day-of-year in the default time zone and ignores the time of day, so 8:00
	 * and 17:00 on one date match. A null on either side never matches.
	 */
	private boolean isSameDay(Day day1, Day day2) {
		boolean isSame = true;
		if (day1 != null && day2 != null) {
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(day1.getDate());
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(day2.getDate());
			if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)
					|| cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR)) {
				isSame = false;
			}
		} else {
			isSame = false;
		}
		return isSame;
	}
}
