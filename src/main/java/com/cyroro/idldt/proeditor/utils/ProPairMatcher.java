/*
 * Finds the partner of a bracket for bracket highlighting. match takes the character before the
 * caret and looks up its pair in m_pairs. It then uses codeOnly to check that the bracket is code,
 * and scans forward for a closing bracket or backward for an opening one, counting nesting depth.
 * Every line is blanked by codeOnly before scanning, so brackets in strings and comments never
 * count. match records which side the caret bracket was on for getAnchor; clear and dispose reset
 * that to -1.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ICharacterPairMatcher;

/**
 * Finds the partner of the bracket just before an offset, skipping brackets inside IDL strings
 * and comments. The pairs are given as an array of opening and closing characters, such as
 * {'(', ')', '[', ']'}. The region returned spans both brackets.
 */
public class ProPairMatcher implements ICharacterPairMatcher {
	/**
	 * Opening characters sit at even indexes and each closing partner at the next odd index;
	 * indexOf and match rely on this layout.
	 */
	private final char[] m_pairs;
	/**
	 * LEFT after a match that started at an opening bracket, RIGHT after one that started at a
	 * closing bracket, -1 after clear; a failed match leaves the value unchanged.
	 */
	private int m_anchor = -1;

	/**
	 * @param pairs The bracket pairs: opening and closing characters in turn.
	 */
	public ProPairMatcher(char[] pairs) {
		m_pairs = pairs;
	}

	public void dispose() {
		clear();
	}

	public void clear() {
		m_anchor = -1;
	}

	/**
	 * @param document The document.
	 * @param offset The caret offset; the bracket looked at is the character before it.
	 * @return The region from the opening to the closing bracket, or null when the character
	 *         before the offset is no bracket of code or has no partner.
	 */
	public IRegion match(IDocument document, int offset) {
		if (document == null || offset < 1 || offset > document.getLength())
			return null;
		try {
			int pos = offset - 1;
			// indexOf returns the first index holding the character, so a character listed in two
			// pairs always resolves to the first.
			int index = indexOf(document.getChar(pos));
			if (index < 0)
				return null;
			IRegion line = document.getLineInformationOfOffset(pos);
			String code = codeOnly(document.get(line.getOffset(), line.getLength()));
			// codeOnly keeps the line length, so the bracket has the same column in the blanked
			// line; a space there means it was inside a string or comment.
			if (code.charAt(pos - line.getOffset()) == ' ')
				return null;
			// Rounding the index down to even selects the pair: with {'(', ')', '[', ']'} and ']'
			// at index 3, open is m_pairs[2] '[' and close is m_pairs[3] ']'.
			char open = m_pairs[index - index % 2];
			char close = m_pairs[index - index % 2 + 1];
			boolean forward = (index % 2 == 0);
			int partner = forward ? findClosing(document, pos, open, close) : findOpening(document, pos, open, close);
			if (partner < 0)
				return null;
			m_anchor = forward ? LEFT : RIGHT;
			// Both regions include the two brackets: an opening bracket at 10 whose partner is at
			// 14 gives Region(10, 5).
			return forward ? new Region(pos, partner - pos + 1) : new Region(partner, pos - partner + 1);
		} catch (BadLocationException e) {
			return null;
		}
	}

	public int getAnchor() {
		return m_anchor;
	}

	private int indexOf(char c) {
		for (int i = 0; i < m_pairs.length; i++) {
			if (m_pairs[i] == c)
				return i;
		}
		return -1;
	}

	/**
	 * Depth starts at 0 and the bracket at pos raises it to 1, so the closing bracket returned is
	 * the one that brings depth back to 0; -1 when the document ends first.
	 */
	private static int findClosing(IDocument document, int pos, char open, char close) throws BadLocationException {
		int depth = 0;
		for (int lineNo = document.getLineOfOffset(pos); lineNo < document.getNumberOfLines(); lineNo++) {
			IRegion line = document.getLineInformation(lineNo);
			String code = codeOnly(document.get(line.getOffset(), line.getLength()));
			// On the first line scanning starts at pos; on later lines pos minus the line offset
			// is negative, so scanning starts at column 0.
			int start = Math.max(0, pos - line.getOffset());
			for (int i = start; i < code.length(); i++) {
				char c = code.charAt(i);
				if (c == open) {
					depth++;
				} else if (c == close && --depth == 0) {
					return line.getOffset() + i;
				}
			}
		}
		return -1;
	}

	private static int findOpening(IDocument document, int pos, char open, char close) throws BadLocationException {
		int depth = 0;
		for (int lineNo = document.getLineOfOffset(pos); lineNo >= 0; lineNo--) {
			IRegion line = document.getLineInformation(lineNo);
			String code = codeOnly(document.get(line.getOffset(), line.getLength()));
			// On the starting line scanning starts at pos; on earlier lines pos lies past the line
			// end, so scanning starts at the last character, and an empty line gives -1 and is
			// skipped.
			int start = Math.min(code.length() - 1, pos - line.getOffset());
			for (int i = start; i >= 0; i--) {
				char c = code.charAt(i);
				if (c == close) {
					depth++;
				} else if (c == open && --depth == 0) {
					return line.getOffset() + i;
				}
			}
		}
		return -1;
	}

	/**
	 * Blanks out the strings and the comment of one line of IDL code, keeping its length, so that
	 * only code characters are left. Strings are in single quotes, double quotes (a double quote
	 * before an octal digit starts a number instead) or backquotes, a doubled quote stands for the
	 * quote itself, and a ';' outside strings starts the comment. Example: "print, 'a;b' ; x"
	 * gives "print,            ".
	 * 
	 * @param line A line of IDL code without its delimiter.
	 * @return The line with every character of strings and comments replaced by a space.
	 */
	public static String codeOnly(String line) {
		char[] chars = line.toCharArray();
		int i = 0;
		while (i < chars.length) {
			char c = chars[i];
			// A ';' outside a string blanks the rest of the line, and i reaching the end also ends
			// the outer loop.
			if (c == ';') {
				for (; i < chars.length; i++)
					chars[i] = ' ';
			} else if (c == '\'' || c == '`' || (c == '"' && !(i + 1 < chars.length && chars[i + 1] >= '0' && chars[i + 1] <= '7'))) {
				chars[i++] = ' ';
				while (i < chars.length) {
					boolean end = (chars[i] == c);
					chars[i++] = ' ';
					if (end) {
						// A doubled quote is blanked and the string goes on; backquoted strings
						// have no such escape, so a second backquote opens a new string. An
						// unclosed string is blanked to the end of the line.
						if (i < chars.length && chars[i] == c && c != '`') {
							chars[i++] = ' ';
						} else {
							break;
						}
					}
				}
			} else {
				i++;
			}
		}
		return new String(chars);
	}
}
