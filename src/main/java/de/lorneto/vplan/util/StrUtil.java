/*
 * Static string checks only; the private constructor prevents instances.
 */
package de.lorneto.vplan.util;

/**
 * String helpers.
 */
public class StrUtil {

	private StrUtil() {}

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
