/*
 * Matches a fixed text, ignoring letter case, and records the column where the match ended, so a
 * rule tried right after it can check that it starts there. The flag lives in the instance, and
 * the dependent rule reads it with getColumn and clears it with reset. A failed match restores the
 * scanner and leaves the flag as it was.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Matches a fixed pattern and remembers the scanner column just after it, so that the rule placed
 * after it can tell that its text directly follows the pattern. Letters match ignoring case, and a
 * pattern that ends in an identifier character matches only a whole word ("inherits" does not
 * match in "inheritsx").
 */
public class PatternFlagRule implements IRule {
	private final String m_pattern;
	private final IToken m_token;
	/** The column after the last match, or -1 when no match is pending. */
	private int m_column = -1;

	/**
	 * @param pattern The text to match.
	 * @param token The token returned for the matched text.
	 */
	public PatternFlagRule(String pattern, IToken token) {
		m_pattern = pattern;
		m_token = token;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		// read counts every character taken, so a failure puts back exactly those.
		int read = 0;
		for (int i = 0; i < m_pattern.length(); i++) {
			int c = scanner.read();
			read++;
			if (c == ICharacterScanner.EOF
				|| Character.toLowerCase((char) c) != Character.toLowerCase(m_pattern.charAt(i))) {
				unread(scanner, read);
				return Token.UNDEFINED;
			}
		}
		// The whole-word check applies only when the pattern ends in an identifier character;
		// otherwise any following text is allowed.
		if (ProWordDetector.isIDLIdentifierPart(m_pattern.charAt(m_pattern.length() - 1))) {
			int c = scanner.read();
			scanner.unread();
			// The next character is peeked and put back; EOF counts as the end of the word.
			if (c != ICharacterScanner.EOF && ProWordDetector.isIDLIdentifierPart((char) c)) {
				unread(scanner, read);
				return Token.UNDEFINED;
			}
		}
		// A failed match leaves an earlier column alone: the rule that uses it runs after this one
		// at the next position, so the flag must survive this rule's own try there.
		m_column = scanner.getColumn();
		return m_token;
	}

	/**
	 * @return The scanner column just after the last match, or -1 when none is pending.
	 */
	public int getColumn() {
		return m_column;
	}

	/**
	 * Forgets the last match.
	 */
	public void reset() {
		m_column = -1;
	}

	private static void unread(ICharacterScanner scanner, int count) {
		for (int i = 0; i < count; i++)
			scanner.unread();
	}
}
