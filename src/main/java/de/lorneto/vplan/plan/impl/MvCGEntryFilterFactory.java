/*
 * Builds an entry filter from the default shared preferences. Each kept entry must carry the
 * stored year level and be general or match the user's class or chosen courses.
 */
package de.lorneto.vplan.plan.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.lorneto.vplan.plan.Entry;
import de.lorneto.vplan.util.CommaListParser;

import java.util.List;

public class MvCGEntryFilterFactory {

	public static Entry.Filter getFilter(Context context){

		// Preparing Preferences to be queried...
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Get the year level
		final String level = prefs.getString("pref_year_level", "5");

		Entry.Filter filter;
		// A non-numeric stored level makes parseInt throw; for example level 7 takes this branch.
		if(Integer.parseInt(level) <= 10){
			filter = new Entry.Filter() {
				// Read once when the filter is built, so a later preference change needs a new
				// filter.
				String name = prefs.getString("pref_year_name","a");
				@Override
				public boolean keepEntry(Entry e) {
					return e.get(Entry.Value.YEAR_LEVEL).equals(level) 
							&& 
							(
									e.isGeneral()
									||
									e.get(Entry.Value.CLASS_OR_COURSE_NAME).equals(name)
							);
				}

			};
		} else {
			// Levels above 10 match against a parsed list of chosen courses instead of one name.
			String commaList = prefs.getString("pref_choose_courses", "");
			final List<String> courses = CommaListParser.getStringListFromCommaList(commaList);

			filter = new Entry.Filter() {
				@Override
				public boolean keepEntry(Entry e) {
					return e.get(Entry.Value.YEAR_LEVEL).equals(level)
							&&
							(
									e.isGeneral()
									||
									courses.contains(e.get(Entry.Value.CLASS_OR_COURSE_NAME))
							);
				}
			};
		}
		return filter;
	}

}
