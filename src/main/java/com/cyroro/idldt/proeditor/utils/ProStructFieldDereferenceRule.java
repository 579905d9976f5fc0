/*
 * Classifies the name after a '.' as a method function, a method procedure or a structure field.
 * It works with the PatternFlagRule, which supplies the column where such a name may start;
 * evaluate acts only at that column and clears the flag on every attempt. It then looks at the
 * text before the name and at the first non-blank character after it. DOMWordRule supplies that
 * text, the next non-blank character and the statement test.
 */
package com.cyroro.idldt.proeditor.utils;

import java.util.regex.Pattern;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * Matches the name right after a '.' that its flag rule found. Followed by '(' the name is a
 * method called as a function ("obj.GetData()"). Where a statement starts with the dotted name
 * and a ',' or the end of the statement follows, it is a method called as a procedure
 * ("obj.Plot, x"). Anything else is a structure field ("s.tag", "!d.x_size").
 */
public class ProStructFieldDereferenceRule implements IRule {
	/** The dotted names and blanks at the end of the text before a name, the dot included. */
	private static final Pattern TRAILING_CHAIN = Pattern.compile("[\\w$!.>\\-\\s]*$");

	private final IWordDetector m_detector;
	private final IToken m_fieldToken;
	private final IToken m_functionToken;
	private final IToken m_procedureToken;
	private final PatternFlagRule m_flagRule;

	public ProStructFieldDereferenceRule(IWordDetector detector, IToken fieldToken,
			IToken functionToken, IToken procedureToken, PatternFlagRule flagRule) {
		m_detector = detector;
		m_fieldToken = fieldToken;
		m_functionToken = functionToken;
		m_procedureToken = procedureToken;
		m_flagRule = flagRule;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int column = m_flagRule.getColumn();
		if (column < 0)
			return Token.UNDEFINED;
		// The flag is reset before the column check, so one flag serves a single attempt whether
		// or not a name follows.
		m_flagRule.reset();
		if (scanner.getColumn() != column)
			return Token.UNDEFINED;
		// Strings and comments in the text before the name are blanked, so their characters cannot
		// sway the statement test.
		String prefix = ProPairMatcher.codeOnly(DOMWordRule.textBefore(scanner, column));
		int c = scanner.read();
		if (c == ICharacterScanner.EOF || c == '!' || !m_detector.isWordStart((char) c)) {
			scanner.unread();
			return Token.UNDEFINED;
		}
		do {
			c = scanner.read();
		} while (c != ICharacterScanner.EOF && m_detector.isWordPart((char) c));
		scanner.unread();
		int next = DOMWordRule.nextNonBlank(scanner);
		if (next == '(')
			return m_functionToken;
		// Any of these after the name can follow a procedure name: ',' before arguments, ';' for a
		// comment, '&' for a second statement, '$' for a continuation, or the line end.
		boolean endsCall = next == ',' || next == ';' || next == '&' || next == '$'
			|| next == '\n' || next == '\r' || next == ICharacterScanner.EOF;
		// TRAILING_CHAIN strips the dotted chain such as "obj." or "self.data->" from the end of
		// the prefix, so routineContext sees only what precedes the whole call; a non-zero answer
		// is taken as a statement start.
		if (endsCall && DOMWordRule.routineContext(TRAILING_CHAIN.matcher(prefix).replaceFirst("")) != 0)
			return m_procedureToken;
		return m_fieldToken;
	}
}
