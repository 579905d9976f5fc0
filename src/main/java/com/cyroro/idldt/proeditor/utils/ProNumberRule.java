/*
 * Recognizes numeric constants by reading one character at a time. Every read is counted, so a
 * failure can put all of them back. The integer part or radix form comes first, then an optional
 * fraction and exponent, then an integer suffix. end finally rejects any constant that runs into
 * identifier characters.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Matches IDL numeric constants: integers with their type suffix ("12B", "7UL", "5LL"), the
 * radix forms "0x1F", "0o17" and "0b101", and floating point numbers ("1.", ".5", "1.5e-3",
 * "2d0", "3D"). A constant that runs into other identifier characters ("12abc") is not matched.
 * Quoted radix constants ('1F'x, "17) belong to {@link ProStringRule}.
 */
public class ProNumberRule implements IRule {
	private final IToken m_token;

	/**
	 * @param token The token of numbers.
	 */
	public ProNumberRule(IToken token) {
		m_token = token;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		// A one-element array lets next and the helper methods add to the same count.
		int[] read = { 0 };
		int c = next(scanner, read);
		boolean isFloat = false;
		if (c == '.') {
			// A '.' without a digit after it is not a number, e.g. a field such as ".tag".
			if (!isDigit(peek(scanner))) {
				return fail(scanner, read);
			}
			readDigits(scanner, read, 10);
			isFloat = true;
		} else if (isDigit(c)) {
			// Only a leading '0' starts a radix form: for "0x1F", 'x' gives radix 16, then '1' and
			// 'F' are read as hexadecimal digits.
			int radix = (c == '0') ? radixOf(peek(scanner)) : 10;
			if (radix != 10) {
				next(scanner, read);
				if (readDigits(scanner, read, radix) > 0) {
					readIntegerSuffix(scanner, read);
					return end(scanner, read);
				}
				// No radix digits: "0B" is the byte constant 0.
				scanner.unread();
				// Keeps the count equal to the characters still consumed.
				read[0]--;
			}
			readDigits(scanner, read, 10);
			if (peek(scanner) == '.') {
				next(scanner, read);
				readDigits(scanner, read, 10);
				isFloat = true;
			}
		} else {
			return fail(scanner, read);
		}
		int e = peek(scanner);
		// 'd' and 'D' mark double precision; in "3D" the 'D' is read with no digits after it, and
		// the constant is still matched.
		if (e == 'e' || e == 'E' || e == 'd' || e == 'D') {
			next(scanner, read);
			int s = peek(scanner);
			if (s == '+' || s == '-') {
				next(scanner, read);
				if (readDigits(scanner, read, 10) == 0) {
					// "1e-" is the number 1 followed by other text.
					scanner.unread();
					scanner.unread();
					read[0] -= 2;
				}
			} else {
				readDigits(scanner, read, 10);
			}
		} else if (!isFloat) {
			// Suffixes are read only for integers without an exponent, so in "1.5L" the 'L' is
			// left unread and end rejects the constant.
			readIntegerSuffix(scanner, read);
		}
		return end(scanner, read);
	}

	/**
	 * The constant must not run into identifier characters.
	 */
	private IToken end(ICharacterScanner scanner, int[] read) {
		int c = peek(scanner);
		if (c != ICharacterScanner.EOF && ProWordDetector.isIDLIdentifierPart((char) c))
			return fail(scanner, read);
		return m_token;
	}

	/**
	 * Reads "B", "S", "U", "US", "L", "UL", "LL" or "ULL", ignoring case.
	 */
	private void readIntegerSuffix(ICharacterScanner scanner, int[] read) {
		// Example: in "7UL", 'U' is read, then 'L' is taken by the L branch below; "5LL" reads
		// both 'L's.
		int c = Character.toUpperCase((char) peek(scanner));
		if (c == 'B' || c == 'S') {
			next(scanner, read);
			return;
		}
		if (c == 'U') {
			next(scanner, read);
			c = Character.toUpperCase((char) peek(scanner));
			if (c == 'S' || c == 'B') {
				next(scanner, read);
				return;
			}
		}
		if (c == 'L') {
			next(scanner, read);
			if (Character.toUpperCase((char) peek(scanner)) == 'L')
				next(scanner, read);
		}
	}

	private static int readDigits(ICharacterScanner scanner, int[] read, int radix) {
		int count = 0;
		// The check below 128 stops Character.digit from accepting non-ASCII digits.
		while (Character.digit(peek(scanner), radix) >= 0 && peek(scanner) < 128) {
			next(scanner, read);
			count++;
		}
		return count;
	}

	private static int radixOf(int c) {
		switch (c) {
		case 'x': case 'X': return 16;
		case 'o': case 'O': return 8;
		case 'b': case 'B': return 2;
		default: return 10;
		}
	}

	private static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	private static int next(ICharacterScanner scanner, int[] read) {
		read[0]++;
		return scanner.read();
	}

	private static int peek(ICharacterScanner scanner) {
		int c = scanner.read();
		scanner.unread();
		return c;
	}

	private static IToken fail(ICharacterScanner scanner, int[] read) {
		for (; read[0] > 0; read[0]--)
			scanner.unread();
		return Token.UNDEFINED;
	}
}
