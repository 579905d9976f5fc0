/*
 * Colours field names in IDL structure definitions. evaluate reads an identifier, looks ahead over
 * blanks for a single ':', and rewinds the scanner to the start of the name. It then asks
 * isInStructure whether the text before the name, fetched through DOMWordRule.textBefore, has an
 * unclosed '{' as its innermost bracket. Only then does it read the name again and return the
 * field token, so after every refusal the scanner is back where it started.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Matches the field names of structure definitions: an identifier followed by ':' (not "::")
 * inside braces, as "tag" in "{name, tag: 0}". The braces may open on an earlier line that the
 * current one continues with '$'. A label ("loop:"), a case value or a subscript range ("a[i:j]")
 * is no field.
 */
public class ProStructFieldDefinitionRule implements IRule {
	/** How far back the opening brace of a structure is looked for. */
	private static final int LOOK_BACK = 4000;

	private final IToken m_token;

	/**
	 * @param token The token of structure fields.
	 */
	public ProStructFieldDefinitionRule(IToken token) {
		m_token = token;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int c = scanner.read();
		if (c == ICharacterScanner.EOF || c == '!' || !ProWordDetector.isIDLIdentifierStart((char) c)) {
			scanner.unread();
			return Token.UNDEFINED;
		}
		int length = 0;
		do {
			length++;
			c = scanner.read();
		} while (c != ICharacterScanner.EOF && ProWordDetector.isIDLIdentifierPart((char) c));
		scanner.unread();
		// count includes every lookahead read, including the character that ends the blanks, so
		// exactly that many unreads undo the lookahead.
		boolean colon = false;
		int count = 0;
		do {
			c = scanner.read();
			count++;
		} while (c == ' ' || c == '\t');
		if (c == ':') {
			c = scanner.read();
			count++;
			// A second ':' makes "::", as in a method or class name, which is no field.
			colon = (c != ':');
		}
		for (; count > 0; count--)
			scanner.unread();
		for (int i = 0; i < length; i++)
			scanner.unread();
		// The scanner is back at the start of the name.
		if (!colon || !isInStructure(DOMWordRule.textBefore(scanner, LOOK_BACK)))
			return Token.UNDEFINED;
		for (int i = 0; i < length; i++)
			scanner.read();
		return m_token;
	}

	/**
	 * Tells whether the innermost open bracket before the end of the text is a '{', following the
	 * text back over lines that end in a '$' continuation.
	 */
	private static boolean isInStructure(String before) {
		// The -1 limit keeps trailing empty strings, so when the text ends in a line break the
		// current line stays as an empty last element instead of being dropped.
		String[] lines = before.split("\r\n|\r|\n", -1);
		int depth = 0;
		for (int n = lines.length - 1; n >= 0; n--) {
			String code = ProPairMatcher.codeOnly(lines[n]);
			int end = code.length();
			if (n < lines.length - 1) {
				// An earlier line counts only when it is continued with '$'.
				String trimmed = code.trim();
				// codeOnly has already blanked any comment after the '$', so a line such as "x =
				// {a, $ ; note" still counts as continued.
				if (!trimmed.endsWith("$"))
					return false;
				end = code.lastIndexOf('$');
			}
			for (int i = end - 1; i >= 0; i--) {
				char ch = code.charAt(i);
				// Scanning right to left, a closing bracket raises depth and its opening one
				// lowers it, and the first opening bracket met at depth 0 decides. For "{name, "
				// before "tag" that bracket is '{', so tag is a field; for "a[" before "i" in
				// "a[i:j]" it is '[', so i is not.
				if (ch == ')' || ch == ']' || ch == '}') {
					depth++;
				} else if (ch == '(' || ch == '[' || ch == '{') {
					if (depth == 0)
						return ch == '{';
					depth--;
				}
			}
		}
		// With no open bracket at all, as before the label in "loop:", the name is not a field.
		return false;
	}
}
