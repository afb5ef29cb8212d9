package de.lorneto.vplan.plan.impl;

import android.content.Context;
import android.util.Log;

import de.lorneto.vplan.plan.AbstractPlanRetriever;
import de.lorneto.vplan.plan.Day;
import de.lorneto.vplan.plan.Entry;
import de.lorneto.vplan.plan.Plan;
import de.lorneto.vplan.plan.exception.ConnectionFailedException;
import de.lorneto.vplan.plan.exception.UnknownPageStructureException;
import de.lorneto.vplan.util.StrUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This object loads and parses the vPlan page of the school.
 */

public class MvCGPlanRetriever extends AbstractPlanRetriever {

	/**
	 * Jsoup timeouts are in milliseconds, so this is 100 s.
	 */
	private static final int CONNECT_TIMEOUT = 100000;

	private static final String URL_CURRENT = "http://school.example/aula/index.php?p=0";
	private static final String URL_NEXT = "http://school.example/aula/index.php?p=1";

	public MvCGPlanRetriever(Context context) {
		super(context);
	}

	@Override
	public Plan retrievePlan() throws ConnectionFailedException, UnknownPageStructureException {
		Log.d("Debug", "Retrieving plan");
		Plan plan = new Plan();

		plan.setDateOfRetrieval(new Date(System.currentTimeMillis()));

		Document docCurrent = null;
		try {
			// On failure the document stays null; the null checks below handle it.
			docCurrent = Jsoup.connect(URL_CURRENT).timeout(CONNECT_TIMEOUT).get();
		} catch (IOException e) {
			// We can't do anything about it. Now it will be checked what other problems caused the error 
		}

		Document docNext = null;
		try {
			docNext = Jsoup.connect(URL_NEXT).timeout(CONNECT_TIMEOUT).get();
		} catch (IOException e) {
			// We can't do anything about it. Now it will be checked what other problems caused the error
		}

		// Both IOExceptions were swallowed, so no cause can be attached.
		if (docCurrent == null && docNext == null) {
			throw new ConnectionFailedException("Could not load anything.", null);
		}

		// Rectify if necessary, so that docCurrent is not null; it keeps the next page's link.
		String currentHref = "?p=0";
		if (docCurrent == null) {
			docCurrent = docNext;
			docNext = null;
			currentHref = "?p=1";
		}

		// Invalidate the  next website if it does not exist
		if (docCurrent != null && docNext != null) {
			// An identical next page (case ignored) counts as no next day, so NEXT is left unset.
			if (docCurrent.html().equalsIgnoreCase(docNext.html())) {
				docNext = null;
			}	
		}

		try {
			Day currentDay;
			Log.d("Debug", "Loading current day...");
			// The href fragment must match the date link on the page.
			currentDay = getDay(docCurrent, currentHref);
			plan.setDay(Plan.Which.CURRENT, currentDay);
			Log.d("Debug", "Current day loaded: " + currentDay.toString());

			if (docNext != null) {
				Day nextDay;
				Log.d("Debug", "Loading next day");
				nextDay = getDay(docNext, "?p=1");
				plan.setDay(Plan.Which.NEXT, nextDay);
				Log.d("Debug", "Next day loaded: " + nextDay.toString());
			}

		} catch (UnknownPageStructureException e) {
            Log.e("Debug", "UnkownPageStructureException", e);
			throw e;
		} catch (Exception e) {
            Log.e("Debug", "UnknownPageStructureException created", e);
			throw new UnknownPageStructureException("Unknown page structure problem.", e);
		}

		return plan;

	}

	/**
	 * Retrieves the Day containing the date, a List<String> of messages and all Entries held in the document.
	 * @param doc A valid Document object containing valid data about the entries.
	 * @return a Day object containing all information provided in the Document. Note: dateOfRetrieval is not set!
	 * @throws UnknownPageStructureException if the page structure changes
	 */
	private Day getDay(Document doc, String aHrefValue) throws UnknownPageStructureException {
		Day day = new Day();

		// Date and messages are parsed before the count, so their failures are reported first.
		Date date = getDateFromDocument(doc, aHrefValue);
		day.setDate(date);

		List<String> messages = getMessagesFromDocument(doc);
		Log.d("Messages", messages.toString());
		day.setMessages(messages);

		List<Entry> entries = new LinkedList<Entry>();

		int entryCount = getEntryCount(doc);
		// With a count of 0 the table is never read and the day gets an empty entry list.
		if (entryCount == 0) {
			day = new Day();

			day.setEntries(entries);
			day.setDate(date);
			day.setMessages(messages);
			return day;
		}

		Elements trs = doc.select("div.tableContent tr");
		if (trs == null || trs.size() == 0) {
			// A nonzero count with no rows means the layout differs.
			throw new UnknownPageStructureException("Could not find the table rows (page structure changed?)", null);
		}

		/*
		 * Every TR is turned into one entry per year level (and per class name for juniors).
		 * The shared fields are set once, then a copy is made for each level,
		 * with YEAR_LEVEL (and CLASS_OR_COURSE_NAME where known) set on the copy.
		 */
		for(Element tr : trs) {
			final Elements tds = tr.select("td");

			Entry e = new Entry();

			// Every selected row needs at least seven td cells (0 to 6); column 0 is never read.
			String period 			= tds.get(2).text().trim();
			String newTeacher 		= tds.get(3).text().trim();
			String newSubject 		= tds.get(4).text().trim();
			String room 	 		= tds.get(5).text().trim();
			// Strips parentheses, e.g. "(Ma)" becomes "Ma".
			String cancelledSub		= tds.get(6).text().replace("(","").replace(")","").trim();

			// Fields shared by all entries created from this row
			e.set(Entry.Value.PERIOD, 			period			);
			e.set(Entry.Value.NEW_TEACHER, 		newTeacher		);
			e.set(Entry.Value.NEW_SUBJECT, 		newSubject		);
			e.set(Entry.Value.ROOM, 			room			);
			e.set(Entry.Value.OLD_SUBJECT, 		cancelledSub	);


			String input = tds.get(1).text().trim();

			// Pattern.matches needs the whole string to match, so "11" matches but "11a" does not.
			boolean isSingleSenior = Pattern.matches("(11|12|13)", input); // single senior level
			if(isSingleSenior) {
				Entry newEntry = e.clone();
				newEntry.set(Entry.Value.YEAR_LEVEL, 			input		);			
				// For a single senior level the course name is the cancelled subject.
				newEntry.set(Entry.Value.CLASS_OR_COURSE_NAME, 	cancelledSub);
				entries.add(newEntry);
				continue;
			}

			// E.g. "1113" gives levels "11" and "13"; no course name is set on these entries.
			boolean isMultiSenior = Pattern.matches("(11|12|13){2,3}", input); // two or three senior levels 
			if(isMultiSenior) {
				for(int i = 0; i<input.length(); i++) {
					String level = input.substring(i, i+2);
					Entry newEntry = e.clone();
					newEntry.set(Entry.Value.YEAR_LEVEL, 	level);
					entries.add(newEntry);
					// With the loop's own i++, each step moves two characters, one level.
					i++; // For the second digit					
				}
				continue;
			}

			// as input is not for seniors (but for juniors) and does not contain whitespace, this will work
			Pattern findJuniors = Pattern.compile("([5-9]|10)([a-z]*)");
			Matcher m = findJuniors.matcher(input);

			while(m.find()) {
				String level = m.group(1);
				String unsplitNames = m.group(2);

				// Each letter after the level is a separate class name
				if(StrUtil.isEmpty(unsplitNames)) {
					Entry newEntry = e.clone();
					newEntry.set(Entry.Value.YEAR_LEVEL, 			level);
					entries.add(newEntry);
					continue;
				}
				// Splits into single letters, "bc" into "b" and "c"; the empty check skips any
				// empty element the split yields.
				String[] names = unsplitNames.split("");
				for(String name : names) {
					if(StrUtil.isEmpty(name)) continue;
					Entry newEntry = e.clone();
					newEntry.set(Entry.Value.YEAR_LEVEL,			level	);
					newEntry.set(Entry.Value.CLASS_OR_COURSE_NAME,	name	);
					entries.add(newEntry);
				}
			}
		}			
		day.setEntries(entries);

		return day;

	}

	/**
	 * Returns the messages on a day (homework, exceptional job etc) from the website as a List<String>
	 * @param doc the document to look for the messages
	 * @return a list of messages
	 */
	private List<String> getMessagesFromDocument(Document doc) {
		Log.d("Debug", "getMessagesFromDocument was called");

		List<String> messages = new LinkedList<String>();

		Elements trs = doc.select("tr.info");
		// && binds tighter than ||: no rows, or exactly one row holding the placeholder text.
		if(trs.size() == 0 || (trs.size() == 1) && trs.get(0).text().trim().equals("Keine Nachrichten vorhanden.")) {
			Log.d("Debug", "No messages");
			return messages;
		}
		Log.d("Debug", "Out of fors");
		for(Element tr : trs) {
			// Each tr is one single message
			Log.d("Debug", "Outer for");
			StringBuilder message = new StringBuilder();
			Elements tds = tr.select("td");
			for(Element td : tds) {
				Log.d("Debug", "Inner for");
				// text() collapses whitespace, line breaks included, so br tags become a marker
				// that is turned back into "\n" after parsing.
				String html = td.html().replaceAll("(?i)<br[^>]*>", "br2n");
				String text = Jsoup.parse(html).text().replace("br2n", "\n"); // Preserve line breaks
				String[] lines = text.split("\n");
				Iterator<String> i = Arrays.asList(lines).iterator();
				while(i.hasNext()){
					String line = i.next().trim();
					if(StrUtil.isEmpty(line)) continue;
					message.append(line);
					// Adds a newline only when more lines follow. A trailing one left by skipped
					// empty lines is removed by the trim below.
					if(i.hasNext()) message.append("\n");
				}
			}
			String finalMessage = message.toString().trim();
			// Also drops the placeholder when it appears among several rows.
			if(StrUtil.isEmpty(finalMessage) || finalMessage.equals("Keine Nachrichten vorhanden.")) continue;
			messages.add(finalMessage);
		}
		Log.d("Debug", "messages: " + messages);
		return messages;
	}

	/**
	 * Processes Document containing all information about the current vPlan
	 * and returns, what day is available in the provided file.
	 * 
	 * @param doc A valid Document
	 * @return a Date object
	 * @throws UnknownPageStructureException if the link or its date cannot be found or parsed
	 */
	private Date getDateFromDocument(Document doc, String aHrefValue) throws UnknownPageStructureException {
		// Get the a tag with a href containing aHrefValue
		Element e = doc.getElementsByAttributeValueContaining("href", aHrefValue).first();
		if (e == null) {
			throw new UnknownPageStructureException("href with value " + aHrefValue + " not found.",null);
		}

		// ownText leaves out the text of child elements.
		String dateStr = e.ownText();

		// German locale, so weekday names are parsed in German; the day and month need no leading
		// zeros.
		SimpleDateFormat format = new SimpleDateFormat("E, d.M.y", Locale.GERMANY);
		Date date;
		try {
			date = format.parse(dateStr);
		} catch (ParseException p) {
			throw new UnknownPageStructureException("Could not parse date: " + dateStr,p);
		}

		return date;
	}

	/**
	 * Processes a document and returns the amount of found Entries
	 * @param doc A valid Document to search
	 * @return The found entry count
	 * @throws UnknownPageStructureException if the page content is unusual
	 */
	private int getEntryCount(Document doc) throws UnknownPageStructureException {

		// matches() needs the whole trimmed text in brackets, e.g. "(12 entries)" gives 12.
		Pattern p = Pattern.compile("[(]\\s*(\\d+).*[)]");
		// Get counter element
		Element e = doc.getElementsByClass("counter").first();

		if (e == null || StrUtil.isEmpty(e.text())) {
			throw new UnknownPageStructureException("Could not get the entry count text.",null);
		}

		// Get text in brackets (assuming only counter text contains brackets)
		Matcher m = p.matcher(e.text().trim());

		if (!m.matches()) {
			throw new UnknownPageStructureException("Could not find entry count on page.",null);
		}

		// Parse match as Integer
		int count;

		try {
			// Digits past the int range throw here and get wrapped.
			count = Integer.parseInt(m.group(1));
		} catch (Exception nfe) {
			throw new UnknownPageStructureException("Could not parse the page count",nfe);
		}

		return count;
	}

}
