/*
 * Provides string equality for file paths that follows the host's case rules, using
 * PlatformSupport.isWindows.
 */
package com.cyroro.idldt.util;

/**
 * String helpers for comparing file paths the way the operating system does.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Compares two strings, ignoring case on Windows only, where file names ignore case.
	 * Two nulls are equal; a null never equals a string.
	 *
	 * @param a A string, or null.
	 * @param b A string, or null.
	 * @return True when they are equal.
	 */
	public static boolean equalsWindowsIgnoreCase(String a, String b) {
		if (a == null || b == null)
			return a == b;
		// On other systems the comparison is exact, so "A.pro" and "a.pro" differ.
		return PlatformSupport.isWindows() ? a.equalsIgnoreCase(b) : a.equals(b);
	}
}
