/*
 * Shows the user's filtered entries for the current day and for the next day, each in its own
 * fixed slot. onCreateView binds a title, a message container and an entry container for each slot
 * into arrays indexed by CURRENT and NEXT, then calls onUpdate with the provider's plan. onUpdate
 * renders the current day in slot CURRENT and the next day in slot NEXT, or hides slot NEXT when
 * the plan has no next day. Entries that the day also reports as changes under the same filter are
 * drawn in the new-entry colour.
 */
package de.lorneto.vplan.fragment.tab;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorneto.vplan.R;
import de.lorneto.vplan.plan.Day;
import de.lorneto.vplan.plan.Entry;
import de.lorneto.vplan.plan.Entry.Filter;
import de.lorneto.vplan.plan.Entry.Value;
import de.lorneto.vplan.plan.Plan;
import de.lorneto.vplan.plan.Plan.Which;
import de.lorneto.vplan.plan.impl.MvCGEntryFilterFactory;
import de.lorneto.vplan.util.StrUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * 
 */
public class PersonalTabFragment extends TabFragment {

	public static PersonalTabFragment newInstance() {
		return new PersonalTabFragment();
	}

	/**
	 * CURRENT and NEXT index the three parallel view arrays, which have length 2, so these are the
	 * only valid slot indices.
	 */
	private static final int CURRENT = 0;
	private static final int NEXT = 1;

	private TextView[] titles = new TextView[2];
	private ViewGroup[] messages = new ViewGroup[2];
	private ViewGroup[] containers = new ViewGroup[2];
	private TextView lastUpdated;

	public PersonalTabFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View content = inflater.inflate(
				R.layout.fragment_personal_tab, container, false);

		lastUpdated = (TextView) content
				.findViewById(R.id.fragment_personal_last_updated);
		messages[CURRENT] = (ViewGroup) content
				.findViewById(R.id.fragment_personal_container_current_messages);
		messages[NEXT] = (ViewGroup) content
				.findViewById(R.id.fragment_personal_container_next_messages);
		titles[CURRENT] = (TextView) content
				.findViewById(R.id.fragment_personal_title_current);
		titles[NEXT] = (TextView) content
				.findViewById(R.id.fragment_personal_title_next);
		containers[CURRENT] = (ViewGroup) content
				.findViewById(R.id.fragment_personal_container_current_entries);
		containers[NEXT] = (ViewGroup) content
				.findViewById(R.id.fragment_personal_container_next_entries);

		onUpdate(getPlanProvider().getPlan());

		return content;
	}

	@Override
	public void onUpdate(final Plan newPlan) {
		final Day current = newPlan.getDay(Which.CURRENT);
		// The current day is passed on without a null check, so the plan must always have one.
		displayDay(current, CURRENT);
		final Day next = newPlan.getDay(Which.NEXT);
		if (next != null) {
			displayDay(next, NEXT);
		} else {
			hideDay(NEXT);
		}

		final SimpleDateFormat timeFormat = new SimpleDateFormat(
				"EEEEEEEEEEEEEEE, dd.MM.yy, HH:mm", Locale.GERMANY);
		lastUpdated.setText("Zuletzt aktualisiert: "
				+ timeFormat.format(newPlan.getDateOfRetrieval()));
	}

	/**
	 * Every view in the slot is made visible again because hideDay may have hidden it during an
	 * earlier update; old entry views are removed before the new ones are added.
	 */
	private void displayDay(final Day day, final int index) {
		messages[index].setVisibility(View.VISIBLE);
		containers[index].setVisibility(View.VISIBLE);
		titles[index].setVisibility(View.VISIBLE);
		containers[index].removeAllViews();

		final SimpleDateFormat dayFormat = new SimpleDateFormat(
				"EEEEEEEEEEEEEEEE, dd.MM.:", Locale.GERMANY);
		titles[index].setText(dayFormat.format(day.getDate()));

		// The filter is built from the activity on each call, and the same filter is used for both
		// getEntries and getChanges so the two lists can be matched against each other.
		final Filter filter = MvCGEntryFilterFactory
				.getFilter(getSherlockActivity());

		final List<Entry> entries = day.getEntries(filter);

		messages[index].removeAllViews();
		final List<String> messagesList = day.getMessages();
		Log.d("Debug", "messagesList: " + messagesList);

		// An empty message list hides the container while keeping its space, so the slot's layout
		// does not shift.
		if (messagesList.isEmpty()) {
			messages[index].setVisibility(View.INVISIBLE);
		}

		for (final String message : messagesList) {
			final TextView tv = new TextView(getActivity());
			tv.setText(message);
			messages[index].addView(tv);
		}
		if (entries.isEmpty()) {
			final TextView tv = new TextView(getActivity());
			tv.setText("Keine Einträge");
			containers[index].addView(tv);
		}

		// The list of changes is fetched once per day and only used to decide which entry lines
		// get highlighted.
		final List<Entry> changes = day.getChanges(filter);

		// Lines carry no year level or class because the list is already filtered for the user;
		// for example period "4", new subject "Ma", teacher "XY" and room "B3" give "4. Stunde: Ma
		// bei XY in B3.".
		for (final Entry e : entries) {
			final StringBuilder builder = new StringBuilder();
			builder.append(e
					.get(Value.PERIOD));
			builder.append(". Stunde: ");
			// If the lesson is dropped
			if (e.isDropped()) {
				builder.append(e
						.get(Value.OLD_SUBJECT));
				builder.append(" entfällt.");
			} else {
				final String newSubject = e.get(Value.NEW_SUBJECT);
				if (!StrUtil.isEmpty(newSubject)) {
					builder.append(e
							.get(Value.NEW_SUBJECT));
					builder.append(" ");
				}
				final String teacher = e.get(Value.NEW_TEACHER);
				if (!StrUtil.isEmpty(teacher)) {
					builder.append("bei ");
					builder.append(teacher);
				}
				final String room = e.get(Value.ROOM);
				if (!StrUtil.isEmpty(room)) {
					builder.append(" in ");
					builder.append(room);
				}
				builder.append(".");
			}

			final TextView tv = new TextView(getSherlockActivity());
			tv.setText(builder.toString());

			// contains compares entries with equals, so an entry is highlighted when the changes
			// list holds an equal entry.
			if (changes.contains(e)) {
				tv.setTextColor(getSherlockActivity()
						.getResources().getColor(R.color.new_entry));
			}

			containers[index].addView(tv);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the next-day slot's space, and displayDay makes it visible
	 * again when a next day appears.
	 */
	private void hideDay(final int index) {
		titles[index].setVisibility(View.INVISIBLE);
		containers[index].setVisibility(View.INVISIBLE);
		messages[index].setVisibility(View.INVISIBLE);
	}

}
