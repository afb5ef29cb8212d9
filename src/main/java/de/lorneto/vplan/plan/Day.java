/*
 * Serializable holder for one school day: its date, its entries, its changes (entries new since
 * the last retrieval, as set by the retriever) and its messages. The filtered getters copy
 * matching entries into fresh lists and leave the stored lists untouched.
 */
package de.lorneto.vplan.plan;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Day implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date mDate;

	private List<Entry> mEntries;
	private List<Entry> mChanges;
	private List<String> mMessages;

	public void setDate(Date date) {
		mDate = date;
	}

	public Date getDate() {
		return mDate;
	}

	public void setEntries(List<Entry> entries) {
		mEntries = entries;
	}

	public List<Entry> getEntries() {
		return mEntries;
	}

	public void setChanges(List<Entry> entries) {
		mChanges = entries;
	}

	public List<Entry> getChanges() {
		return mChanges;
	}
	
	/**
	 * Requires entries to be set. The result is a new list in the original order.
	 */
	public List<Entry> getEntries(Entry.Filter filter) {
		List<Entry> filtered = new LinkedList<Entry>();
		for (Entry e : mEntries) {
			if (filter.keepEntry(e)) {
				filtered.add(e);
			}
		}
		return filtered;
	}
	
	/**
	 * Requires changes to be set, which AbstractPlanRetriever.getPlan does.
	 */
	public List<Entry> getChanges(Entry.Filter filter) {
		List<Entry> filtered = new LinkedList<Entry>();
		for (Entry e : mChanges) {
			if (filter.keepEntry(e)) {
				filtered.add(e);
			}
		}
		return filtered;
	}

	public List<String> getMessages() {
		return mMessages;
	}

	public void setMessages(List<String> messages) {
		mMessages = messages;
	}

	@Override
	public String toString() {
		String output = "";
		// Wochentag
		SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEEEEEEE", Locale.GERMANY);
		output += sdf.format(mDate);
		output += ", ";
		// Date, entries and messages must all be set, or formatting fails.
		output += mEntries.size() + " Einträge, ";
		output += mMessages.size() + " Nachrichten";

		return output;
	}
}
