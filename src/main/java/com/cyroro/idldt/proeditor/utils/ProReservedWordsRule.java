/*
 * Recognizes IDL reserved words for syntax colouring. evaluate reads a whole word through the
 * detector, and when its upper-cased form is in RESERVED_WORDS it returns the reserved word token
 * held by the code scanner. Otherwise it puts back every character it read, so other rules can try
 * the same text.
 */
package com.cyroro.idldt.proeditor.utils;

import com.cyroro.idldt.proeditor.pro.ProCodeScanner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * Matches the reserved words of the IDL language, ignoring case, and returns the reserved word
 * token of the code scanner.
 */
public class ProReservedWordsRule implements IRule {
	/** The reserved words of IDL, in upper case. */
	private static final Set<String> RESERVED_WORDS = new HashSet<String>(Arrays.asList(
		"AND", "BEGIN", "BREAK", "CASE", "COMMON", "COMPILE_OPT", "CONTINUE", "DO", "ELSE", "END",
		"ENDCASE", "ENDELSE", "ENDFOR", "ENDFOREACH", "ENDIF", "ENDREP", "ENDSWITCH", "ENDWHILE",
		"EQ", "FOR", "FOREACH", "FORWARD_FUNCTION", "FUNCTION", "GE", "GOTO", "GT", "IF",
		"INHERITS", "LE", "LT", "MOD", "NE", "NOT", "OF", "ON_IOERROR", "OR", "PRO", "REPEAT",
		"SWITCH", "THEN", "UNTIL", "WHILE", "XOR"));

	private final ProCodeScanner m_scanner;
	private final IWordDetector m_detector;

	/**
	 * @param scanner The code scanner whose reserved word token is returned.
	 * @param detector The detector of the word characters.
	 */
	public ProReservedWordsRule(ProCodeScanner scanner, IWordDetector detector) {
		m_scanner = scanner;
		m_detector = detector;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int c = scanner.read();
		// A '!' start is refused even when the detector accepts it, so a name such as !pi never
		// counts as a reserved word.
		if (c == ICharacterScanner.EOF || c == '!' || !m_detector.isWordStart((char) c)) {
			scanner.unread();
			return Token.UNDEFINED;
		}
		StringBuilder word = new StringBuilder();
		do {
			word.append((char) c);
			c = scanner.read();
		} while (c != ICharacterScanner.EOF && m_detector.isWordPart((char) c));
		// The read that ended the word, EOF included, is undone so the token ends at the last word
		// character.
		scanner.unread();
		// The whole word is compared, so a reserved word at the start of a longer name, as in
		// "endifx", does not match.
		if (isReservedWord(word.toString()))
			return m_scanner.reservedWordToken;
		// One unread per word character returns the scanner to where evaluate began, as a rule
		// that answers UNDEFINED must.
		for (int i = 0; i < word.length(); i++)
			scanner.unread();
		return Token.UNDEFINED;
	}

	/**
	 * @param word A word.
	 * @return True when the word is a reserved word of IDL, in any case.
	 */
	public static boolean isReservedWord(String word) {
		return RESERVED_WORDS.contains(word.toUpperCase());
	}
}
