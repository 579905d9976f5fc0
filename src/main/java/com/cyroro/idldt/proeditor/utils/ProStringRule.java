/*
 * Tokenizes IDL quoted literals. evaluate reads from an opening quote to its closing quote, then
 * looks at what follows to choose between the string token and the number token. radixOf and
 * isInRadix test radix-suffixed constants, and readIntegerSuffix pulls an integer type suffix into
 * the number token.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Matches IDL strings in single or double quotes, where a doubled quote stands for the quote
 * itself ('it''s'). A string without its closing quote runs to the end of the line. The quoted
 * numeric constants of IDL are numbers: a double quote followed by octal digits ("17, "377B) and
 * quoted digits followed by a radix letter ('1F'x, '17'o, '101'b).
 */
public class ProStringRule implements IRule {
	private final IToken m_stringToken;
	private final IToken m_numberToken;

	/**
	 * @param stringToken The token of strings.
	 * @param numberToken The token of quoted numeric constants.
	 */
	public ProStringRule(IToken stringToken, IToken numberToken) {
		m_stringToken = stringToken;
		m_numberToken = numberToken;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int quote = scanner.read();
		if (quote != '\'' && quote != '"') {
			scanner.unread();
			return Token.UNDEFINED;
		}
		int c = scanner.read();
		// For "377B the octal digits are read, the first other character is put back, and
		// readIntegerSuffix then takes the B.
		if (quote == '"' && c >= '0' && c <= '7') {
			while (c >= '0' && c <= '7')
				c = scanner.read();
			scanner.unread();
			readIntegerSuffix(scanner);
			return m_numberToken;
		}
		StringBuilder content = new StringBuilder();
		for (;;) {
			// The line end or EOF is put back so it stays out of the string token.
			if (c == ICharacterScanner.EOF || c == '\n' || c == '\r') {
				scanner.unread();
				return m_stringToken;
			}
			// A quote followed by the same quote is an escaped quote and is appended; any other
			// character after it ends the string.
			if (c == quote) {
				c = scanner.read();
				if (c != quote)
					break;
			}
			content.append((char) c);
			c = scanner.read();
		}
		// c is the character after the closing quote.
		int radix = radixOf(c);
		// The radix letter stays in the token because it is not unread: for '1F'x the content "1F"
		// is valid in base 16, so the number token runs through the x. An empty ''x, or a digit
		// outside the radix as in '19'o, stays a string.
		if (radix > 0 && content.length() > 0 && isInRadix(content, radix)) {
			readIntegerSuffix(scanner);
			return m_numberToken;
		}
		scanner.unread();
		return m_stringToken;
	}

	private static int radixOf(int c) {
		switch (c) {
		case 'x': case 'X': return 16;
		case 'o': case 'O': return 8;
		case 'b': case 'B': return 2;
		default: return 0;
		}
	}

	private static boolean isInRadix(CharSequence digits, int radix) {
		for (int i = 0; i < digits.length(); i++) {
			char d = digits.charAt(i);
			// Character.digit also accepts non-ASCII digits, so characters above 127 are refused
			// first.
			if (d > 127 || Character.digit(d, radix) < 0)
				return false;
		}
		return true;
	}

	/**
	 * Reads an integer type suffix such as "B", "U", "L", "UL" or "ULL" when one follows.
	 */
	private static void readIntegerSuffix(ICharacterScanner scanner) {
		int count = 0;
		int c = scanner.read();
		// Up to three of these letters are taken in any order, which covers "ULL"; the character
		// after them is put back.
		while (count < 3 && "bBsSuUlL".indexOf(c) >= 0 && c != ICharacterScanner.EOF) {
			count++;
			c = scanner.read();
		}
		scanner.unread();
	}
}
