/*
 * Matches a whole string against a '*'/'?' pattern by remembering a single backtracking point
 * instead of recursing.
 */
package com.cyroro.idldt.profiler;

/**
 * Matches text against a wildcard pattern, in which '*' stands for any run of characters and '?'
 * for any one character.
 */
public final class Wildcard {

	private Wildcard() {
	}

	/**
	 * @param pattern The pattern.
	 * @param text The text.
	 * @param ignoreCase Whether case is ignored.
	 * @return Whether the whole text matches the pattern.
	 */
	public static boolean matches(String pattern, String text, boolean ignoreCase) {
		if (ignoreCase) {
			pattern = pattern.toLowerCase();
			text = text.toLowerCase();
		}
		int p = 0, t = 0, star = -1, resume = 0;
		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				p++;
				t++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				// Only the last '*' is remembered; on a mismatch the pattern restarts after it
				// while the star swallows one more text character. For "a*c" and "abc": 'a'
				// matches, the star is noted with resume at 1, 'c' fails on 'b', the star takes
				// 'b', then 'c' matches.
				star = p++;
				resume = t;
			} else if (star >= 0) {
				p = star + 1;
				t = ++resume;
			} else {
				return false;
			}
		}
		// Trailing stars match the empty rest, so "ab*" matches "ab".
		while (p < pattern.length() && pattern.charAt(p) == '*')
			p++;
		return p == pattern.length();
	}
}
