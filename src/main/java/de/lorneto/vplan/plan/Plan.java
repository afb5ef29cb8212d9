/*
 * Serializable snapshot of one retrieved plan, holding up to two days keyed by CURRENT and NEXT
 * together with the time of retrieval.
 */
package de.lorneto.vplan.plan;

import de.lorneto.vplan.plan.exception.ConnectionFailedException;
import de.lorneto.vplan.plan.exception.UnknownPageStructureException;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class Plan implements Serializable {

	private static final long serialVersionUID = 2L;

	private Date mDateOfRetrieval;

	private HashMap<Which, Day> mDays = new HashMap<Plan.Which, Day>();

	public void setDay(Which which, Day day) {
		mDays.put(which, day);
	}

	/**
	 * Returns null when no day is stored for the key, as happens for NEXT when only the current
	 * day was retrieved.
	 */
	public Day getDay(Which which) {
		return mDays.get(which);
	}

	public void setDateOfRetrieval(Date date) {
		mDateOfRetrieval = date;
	}

	public Date getDateOfRetrieval() {
		return mDateOfRetrieval;
	}

	/**
	 * Implemented by AbstractPlanRetriever, whose getPlan also fills in each day's changes.
	 */
	public static interface Retriever {
		public Plan getPlan() throws ConnectionFailedException, UnknownPageStructureException;
	}

	public static enum Which {
		CURRENT, NEXT
	}
}
