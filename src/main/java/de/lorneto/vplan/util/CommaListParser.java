package de.lorneto.vplan.util;

import java.util.LinkedList;
import java.util.List;

/**
 * Handles Comma-seperated-lists in a String.
 *
 */
public class CommaListParser {
	
	private CommaListParser() {}
	
	/**
	 * Get a commaList from a List of Strings.
	 * <p>
	 * Example: { a, b, c } -> "a,b,c,".
	 * </p>
	 * 
	 * @param list any list of strings.
	 * @return as described above.
	 */
	public static String getCommaListFromStringList(List<String> list) {
		StringBuilder str = new StringBuilder();
		for (String next: list) {
			// Every element, including the last, gets a trailing comma; getStringListFromCommaList
			// skips the empty piece this leaves, but trims elements and splits any that contain
			// commas.
			str.append(next + ",");
		}
		return str.toString();
	}

	/**
	 * Get a List of Strings from a CommaList.
	 * <p>
	 * Example: "a, b,c" -> { a, b, c }.
	 * 
	 * @param commaList any comma-list.
	 * @return as described above.
	 */
	public static List<String> getStringListFromCommaList(String commaList) {
		List<String> str = new LinkedList<String>();
		// Null or "" yields an empty, modifiable list.
		if (commaList == null || commaList.equals("")) {
			return str;
		}
		for (String s: commaList.split(",")) {
			// Emptiness is checked before trimming, so "a, ,b" gives { a, "", b }.
			if (!s.equals("")) {
				str.add(s.trim());
			}
		}
		return str;
	}
}
