/*
 * Gives words used as variables the variable token, so that later routine rules do not color them.
 * evaluate reads one word and asks isFollowedByVariableUse, which peeks at the next few characters
 * without moving the scanner. On a match the word is consumed; otherwise every character is put
 * back and the rule declines.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * Keeps IDL variables plain, so that a variable named like a routine ("image", "plot") is not
 * colored as a call. A word is a variable when an assignment ("x =", "x +=", "x ##="), a
 * subscript ("x["), a field ("x.") or a method call ("x->") follows it. A keyword given a value
 * ("color=") counts too, which keeps it plain as well.
 */
public class IDLVariableRule implements IRule {
	private final IWordDetector m_detector;
	private final IToken m_token;

	/**
	 * @param detector The detector of the word characters.
	 * @param token The token of variables.
	 */
	public IDLVariableRule(IWordDetector detector, IToken token) {
		m_detector = detector;
		m_token = token;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int c = scanner.read();
		// '!' begins a system variable, which this rule leaves to other rules.
		if (c == ICharacterScanner.EOF || c == '!' || !m_detector.isWordStart((char) c)) {
			scanner.unread();
			return Token.UNDEFINED;
		}
		int length = 0;
		do {
			length++;
			c = scanner.read();
		} while (c != ICharacterScanner.EOF && m_detector.isWordPart((char) c));
		// Puts back the character after the word, so the look-ahead starts there.
		scanner.unread();
		if (isFollowedByVariableUse(scanner))
			return m_token;
		// length includes the first character, so the scanner returns to the start of the word.
		for (; length > 0; length--)
			scanner.unread();
		return Token.UNDEFINED;
	}

	/**
	 * Looks at the text after the word without moving the scanner.
	 */
	private static boolean isFollowedByVariableUse(ICharacterScanner scanner) {
		StringBuilder next = new StringBuilder();
		int count = 0;
		int c;
		do {
			c = scanner.read();
			count++;
		} while (c == ' ' || c == '\t');
		// At most three characters after the blanks, enough for "##="; count tracks every read so
		// that all of them can be undone.
		for (int i = 0; i < 3 && c != ICharacterScanner.EOF; i++) {
			next.append((char) c);
			c = scanner.read();
			count++;
		}
		for (; count > 0; count--)
			scanner.unread();
		// Example: "x ##= y" collects "##=", which fails the one-character tests and passes
		// through the "##" branch of the compound check.
		String s = next.toString();
		// A '.' directly followed by a digit does not count as a field.
		if (s.startsWith("[") || s.startsWith("->") || s.startsWith("=")
			|| (s.startsWith(".") && !(s.length() > 1 && Character.isDigit(s.charAt(1)))))
			return true;
		// Compound assignments: "+=", "-=", "*=", "/=", "^=", "#=", "##=", "<=", ">=".
		return s.length() >= 2 && "+-*/^#<>".indexOf(s.charAt(0)) >= 0
			&& (s.charAt(1) == '=' || (s.startsWith("##") && s.length() == 3 && s.charAt(2) == '='));
	}
}
