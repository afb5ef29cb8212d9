/*
 * Shows the whole substitution plan for one day, which is picked in a spinner. onCreateView binds
 * the views, sets up the spinner adapter with this fragment as its listener, and calls onUpdate
 * with the provider's current plan. onUpdate refills the spinner with the current day and, if the
 * plan has one, the next day, and sets the last-updated line. Choosing a spinner item reaches
 * onItemSelected, which passes the matching day to displayDay. displayDay rebuilds the message and
 * entry views, sorting entries by numeric year level and writing each one as a German sentence.
 */
package de.lorneto.vplan.fragment.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorneto.vplan.R;
import de.lorneto.vplan.plan.Day;
import de.lorneto.vplan.plan.Entry;
import de.lorneto.vplan.plan.Entry.Value;
import de.lorneto.vplan.plan.Plan;
import de.lorneto.vplan.plan.Plan.Which;
import de.lorneto.vplan.util.StrUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CompleteTabFragment extends TabFragment implements
		OnItemSelectedListener {

	public static CompleteTabFragment newInstance() {
		return new CompleteTabFragment();
	}

	private Spinner spinner;
	private ArrayAdapter<String> spinnerData;
	private ViewGroup entriesContainer;
	private ViewGroup messagesContainer;
	private TextView lastUpdated;

	public CompleteTabFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View content = inflater.inflate(R.layout.fragment_complete_tab,
				container, false);

		spinner = (Spinner) content.findViewById(R.id.fragment_complete_spinner);
		lastUpdated = (TextView) content
				.findViewById(R.id.fragment_complete_last_updated);
		messagesContainer = (ViewGroup) content
				.findViewById(R.id.fragment_complete_container_messages);
		entriesContainer = (ViewGroup) content
				.findViewById(R.id.fragment_complete_container_entries);
		spinnerData = new ArrayAdapter<String>(getSherlockActivity(),
				R.layout.spinner_item);
		spinnerData
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerData);
		spinner.setOnItemSelectedListener(this);

		onUpdate(getPlanProvider().getPlan());

		return content;
	}

	@Override
	public void onUpdate(final Plan newPlan) {
		// Four or more E letters make SimpleDateFormat print the full weekday name, here in
		// German, followed by day, month and a colon.
		final SimpleDateFormat dayFormat = new SimpleDateFormat(
				"EEEEEEEEEEEEEEEE, dd.MM.:", Locale.GERMANY);

		// The adapter is cleared and refilled on every update so that position 0 is always the
		// current day and position 1 the next day, which is what onItemSelected relies on.
		spinnerData.clear();
		// The current day is formatted without a null check, so the plan must always have one;
		// only the next day is optional.
		final Day current = newPlan.getDay(Which.CURRENT);
		spinnerData.add(dayFormat.format(current.getDate()));
		final Day next = newPlan.getDay(Which.NEXT);
		if (next != null) {
			spinnerData.add(dayFormat.format(next.getDate()));
		}
		spinnerData.notifyDataSetInvalidated();
		spinnerData.notifyDataSetChanged();

		final SimpleDateFormat timeFormat = new SimpleDateFormat(
				"EEEEEEEEEEEEEEE, dd.MM.yy, HH:mm", Locale.GERMANY);
		// The label reads "Last updated" in German, followed by the retrieval time in the pattern
		// above.
		lastUpdated.setText("Zuletzt aktualisiert: "
				+ timeFormat.format(newPlan.getDateOfRetrieval()));
	}

	private void displayDay(final Day day) {
		// Visibility is reset first because an earlier day with no messages may have left the
		// container invisible.
		messagesContainer.setVisibility(View.VISIBLE);
		entriesContainer.removeAllViews();
		final List<Entry> entries = day.getEntries();
		// Sorting parses YEAR_LEVEL as an int, so levels "12", "5", "7" end up as 5, 7, 12 rather
		// than in text order; a non-numeric level throws NumberFormatException.
		Collections.sort(entries, new Comparator<Entry>() {
			@Override
			public int compare(final Entry one, final Entry two) {
				final int oneInt = Integer.parseInt(one
						.get(Value.YEAR_LEVEL));
				final int twoInt = Integer.parseInt(two
						.get(Value.YEAR_LEVEL));
				return Integer.valueOf(oneInt).compareTo(twoInt);
			}
		});
		messagesContainer.removeAllViews();
		final List<String> messagesList = day.getMessages();
		if (messagesList.isEmpty()) {
			// INVISIBLE keeps the container's space in the layout, unlike GONE.
			messagesContainer.setVisibility(View.INVISIBLE);
		}
		for (final String message : messagesList) {
			final TextView tv = new TextView(getSherlockActivity());
			tv.setText(message);
			messagesContainer.addView(tv);
		}
		// A single placeholder line saying "no entries" stands in for an empty day.
		if (entries.isEmpty()) {
			final TextView tv = new TextView(getActivity());
			tv.setText("Keine Einträge");
			entriesContainer.addView(tv);
		}
		// Each entry becomes one line; for example level "7", class "a", period "3", new subject
		// "Ma", room "A12", teacher "XY" and old subject "En" give "7a, 3. Stunde: Ma in A12 bei
		// XY statt En.".
		for (final Entry e : entries) {
			final StringBuilder builder = new StringBuilder();
			final String level = e
					.get(Value.YEAR_LEVEL);
			builder.append(level);
			// General entries leave out the class or course name, so the line starts with the year
			// level alone, such as "12, 3. Stunde: ...".
			if (!e.isGeneral()) {
				builder.append(e.get(Value.CLASS_OR_COURSE_NAME));
			}
			builder.append(", ");
			builder.append(e
					.get(Value.PERIOD));
			builder.append(". Stunde: ");
			// A dropped lesson only names its old subject, as in "7a, 2. Stunde: En entfällt.",
			// and skips the subject, room and teacher parts.
			if (e.isDropped()) {
				builder.append(e
						.get(Value.OLD_SUBJECT));
				builder.append(" entfällt.");
			} else {
				final String newSubject = e.get(Value.NEW_SUBJECT);
				if (!StrUtil.isEmpty(newSubject)) {
					builder.append(e.get(Value.NEW_SUBJECT));
					builder.append(" ");
				}
				final String room = e.get(Value.ROOM);
				if (!StrUtil.isEmpty(room)) {
					builder.append("in ");
					builder.append(room);
				}
				final String newTeacher = e.get(Value.NEW_TEACHER);
				if (!StrUtil.isEmpty(newTeacher)) {
					builder.append(" bei ");
					builder.append(newTeacher);
				}
				// The replaced subject is only added for year levels up to 10; the level is parsed
				// again here and must be numeric.
				if (Integer.parseInt(level) <= 10) {
					final String cancelledSub = e
							.get(Value.OLD_SUBJECT);
					if (!StrUtil.isEmpty(cancelledSub)) {
						builder.append(" statt ");
						builder.append(cancelledSub);
					}
				}
				builder.append(".");
			}
			final TextView tv = new TextView(getActivity());
			tv.setText(builder.toString());
			entriesContainer.addView(tv);
		}
	}

	@Override
	public void onItemSelected(final AdapterView<?> adapter, final View view,
			final int position, final long id) {
		// The spinner holds at most two items, so position 0 is the current day and any other
		// position is the next day.
		if (position == 0) {
			displayDay(getPlanProvider().getPlan().getDay(Which.CURRENT));
		} else {
			displayDay(getPlanProvider().getPlan().getDay(Which.NEXT));
		}

	}

	@Override
	public void onNothingSelected(final AdapterView<?> adapter) {
		// Do nothing
	}

}
