/*
 * Tokenizes IDL system variables. evaluate accepts a '!' followed by an identifier start and reads
 * the identifier parts with ProWordDetector. It returns the system variable token and stops before
 * any '.', so a field after the name is scanned on its own.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Matches an IDL system variable: '!' followed by an identifier, such as "!pi" or "!d". A field
 * after it ("!d.x_size") is left to the structure field rules.
 */
public class ProSysvarRule implements IRule {
	private final IToken m_token;

	/**
	 * @param token The token of system variables.
	 */
	public ProSysvarRule(IToken token) {
		m_token = token;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int c = scanner.read();
		if (c != '!') {
			scanner.unread();
			return Token.UNDEFINED;
		}
		c = scanner.read();
		if (c == ICharacterScanner.EOF || c == '!' || !ProWordDetector.isIDLIdentifierStart((char) c)) {
			// Two unreads undo both the character after '!' and the '!' itself, leaving the
			// scanner where it began; "!!" and a lone '!' are refused.
			scanner.unread();
			scanner.unread();
			return Token.UNDEFINED;
		}
		do {
			c = scanner.read();
		} while (c != ICharacterScanner.EOF && ProWordDetector.isIDLIdentifierPart((char) c));
		scanner.unread();
		return m_token;
	}
}
