package de.lorneto.vplan.plan;

import de.lorneto.vplan.util.StrUtil;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One row of the substitution plan, stored as a map from field to trimmed text.
 */
public class Entry implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<Value, String> mValues = new HashMap<Value, String>();

	public void set(Value key, String value) {
		String s = value.replaceAll("[\\u00A0]", " ");
		mValues.put(key, s.trim());
	}

	public String get(Value value) {
		return mValues.get(value);
	}

	/**
	 * Returns whether this entry is a general entry, like "Mon. first period
	 * dropped", meaning it has no class or course name
	 */
	public boolean isGeneral() {
		String name = mValues.get(Value.CLASS_OR_COURSE_NAME);
		return StrUtil.isEmpty(name);
	}

	/**
	 * Checks if the lesson is dropped, e.g. because of an excursion for the
	 * relevant course.
	 * 
	 * @return True if the new subject is "---".
	 */
	public boolean isDropped() {
		return mValues.get(Value.NEW_SUBJECT).equals("---");
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		try {
			Entry e = (Entry) obj;
			// Entries are equal when every field matches exactly; the plan retriever relies on
			// this to find changes.
			isEqual = e.mValues.equals(mValues);
		} catch (ClassCastException e) {
			// isEqual will be false
		}
		return isEqual;
	}

	@Override
	public Entry clone() {
		Entry e = new Entry();
		// The map is new, so setting values on the clone leaves this entry unchanged; the shared
		// strings are immutable.
		e.mValues = new HashMap<Entry.Value, String>(mValues);
		return e;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Fields come out in hash map order, not enum order.
		for (Value key : mValues.keySet()) {
			builder.append(key);
			builder.append(": ");
			builder.append(mValues.get(key));
			builder.append(", ");
		}
		return builder.toString();
	}

	/**
	 * Enum:
	 * <ul>
	 * <li><code>PERIOD</code>: The period of time, like "1" (=first period),
	 * "2" (=second period). This value should be numeric to achieve ordered
	 * periods of time.</li>
	 * <li><code>SUBSTITUTE</code>: Marks substitute lessons
	 * (Supplierstunden).</li>
	 * <li><code>ROOM</code>: The room where the lesson takes place, like "P103"
	 * or "H04".</li>
	 * <li><code>OLD_SUBJECT</code>: The subject that was originally designed for
	 * that time, like "Gk Mth" (="Mathematics advanced course"). This value can
	 * change accidentally.</li>
	 * <li><code>NEW_SUBJECT</code>: The current subject, like "Mth"
	 * (="Mathematics)</li>
	 * <li><code>NEW_TEACHER</code>: The new teacher's abbreviated name. This has
	 * nothing to do with the original teacher.</li>
	 * <li><code>YEAR_LEVEL</code>: The grade, like "5" (for 5th grade) or
	 * "11"(for first grade of the sixth form)</li>
	 * <li><code>CLASS_OR_COURSE_NAME</code>: The name of the class, like "5c"
	 * ([grade]c, e.g 7c meaning third class of 7th grade), "EF"
	 * (="Einführungsphase", meaning first grade of the sixth form), or the name
	 * of the course "Gk Mth" (="Mathematics advanced course"). Very similar to
	 * <code>OLD_SUBJECT</code>, but will not be changed.</li>
	 * </ul>
	 * 
	 */
	public static enum Value {
		PERIOD, SUBSTITUTE, ROOM, OLD_SUBJECT, NEW_SUBJECT, NEW_TEACHER, YEAR_LEVEL, CLASS_OR_COURSE_NAME
	}

	/**
	 * Used by Day to select entries; returning true keeps the entry.
	 */
	public static interface Filter {
		public boolean keepEntry(Entry entry);
	}
}
