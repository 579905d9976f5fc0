/*
 * Colors the ignored text after a line continuation, using the column that a PatternFlagRule
 * recorded. The flag rule must come right before this rule. At the position after its match the
 * flag rule fails and keeps the column, and this rule then finds the scanner at that column.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * IDL ignores the text after a " $" line continuation. Right after its flag rule matched the
 * continuation, this rule returns the rest of the line as a comment. Example: in
 * "x = a + $ first part" the text " first part" is a comment.
 */
public class ProContinuationCommentRule implements IRule {
	private final IToken m_token;
	private final PatternFlagRule m_flagRule;

	/**
	 * @param commentToken The token of the ignored text.
	 * @param flagRule The rule matching the continuation, placed just before this rule.
	 */
	public ProContinuationCommentRule(IToken commentToken, PatternFlagRule flagRule) {
		m_token = commentToken;
		m_flagRule = flagRule;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int column = m_flagRule.getColumn();
		if (column < 0)
			return Token.UNDEFINED;
		// Cleared on every look, so a column left over from an earlier line can never match later.
		m_flagRule.reset();
		if (scanner.getColumn() != column)
			return Token.UNDEFINED;
		int count = 0;
		int c = scanner.read();
		while (c != ICharacterScanner.EOF && c != '\n' && c != '\r') {
			count++;
			c = scanner.read();
		}
		// Puts back the line end, or EOF, so the comment token excludes it.
		scanner.unread();
		// Nothing after the '$': there is no comment to color.
		return count == 0 ? Token.UNDEFINED : m_token;
	}
}
