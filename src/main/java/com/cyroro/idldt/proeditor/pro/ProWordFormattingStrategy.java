/*
 * Rewrites inserted text line by line. format re-indents each line and hands the rest to
 * formatCodeLine. formatCodeLine finds the words of the code, kindOf picks a formatting preference
 * from the characters around each word, and applyCase turns that preference's value into a case.
 * formatterStarts sets the indentation that later format calls share, and formatterStops clears
 * it, so calls must come in the order start, format, stop. Case changes are kept only when they
 * preserve length, so only the leading whitespace moves the positions array.
 */
package com.cyroro.idldt.proeditor.pro;

import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.proeditor.utils.DOMWordRule;
import com.cyroro.idldt.proeditor.utils.ProPairMatcher;
import com.cyroro.idldt.proeditor.utils.ProReservedWordsRule;
import com.cyroro.idldt.proeditor.utils.ProWordDetector;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.formatter.IFormattingStrategy;
import org.eclipse.jface.text.templates.TemplateVariable;

/**
 * Formats IDL text that is inserted into the editor, such as templates and pasted code.
 * <p>
 * Each line after the first (the first too when it starts a line) is put under the indentation
 * given to {@link #formatterStarts(String)}, and the tabs that indent it in the text become the
 * indentation string given to {@link #format(String, boolean, String, int[])}. The words of the
 * code get the case that the formatting preferences choose for their kind: reserved words,
 * system and user routines, keywords, system variables, structures and structure fields
 * (IDLDT_..._FORMATTING: 0 leaves the word, 1 upper case, 2 lower case, 3 upper case first
 * letter). Strings and comments are left as they are.
 */
public class ProWordFormattingStrategy implements IFormattingStrategy {
	private static final int CASE_UPPER = 1;
	private static final int CASE_LOWER = 2;
	private static final int CASE_FIRST_UPPER = 3;

	/** The indentation of the line the formatted text goes into. */
	private String m_initialIndentation = "";

	public void formatterStarts(String initialIndentation) {
		// Null counts as no indentation.
		m_initialIndentation = (initialIndentation == null) ? "" : initialIndentation;
	}

	public void formatterStops() {
		m_initialIndentation = "";
	}

	/**
	 * @param content The text to format.
	 * @param isLineStart True when the text starts a line, so its first line is indented too.
	 * @param indentation The string that stands for one leading tab of the text.
	 * @param positions Offsets in the text to move with it, or null.
	 * @return The formatted text.
	 */
	public String format(String content, boolean isLineStart, String indentation, int[] positions) {
		StringBuilder result = new StringBuilder(content.length() + 64);
		List<int[]> shifts = new ArrayList<int[]>();
		int lineStart = 0;
		// The condition allows lineStart to equal the length, so text ending in a line break still
		// gets a final empty line. The break below ends the loop at the first line with no
		// separator after it. For example, "a\nb" gives the lines "a" and "b" and stops after "b".
		for (int lineNo = 0; lineStart <= content.length(); lineNo++) {
			int end = lineEnd(content, lineStart);
			int next = nextLineStart(content, end);
			String line = content.substring(lineStart, end);
			int blank = 0;
			while (blank < line.length() && (line.charAt(blank) == ' ' || line.charAt(blank) == '\t'))
				blank++;
			String lead = line.substring(0, blank);
			// Blank lines, and the first line of text inserted mid-line, keep their leading
			// whitespace, so empty lines gain no trailing indentation.
			if ((lineNo > 0 || isLineStart) && blank < line.length()) {
				String newLead = m_initialIndentation
					+ ((indentation == null || indentation.length() == 0) ? lead : lead.replace("\t", indentation));
				// Each entry records the line's start in the original text and its growth, since
				// only the lead changes length.
				shifts.add(new int[] { lineStart, newLead.length() - lead.length() });
				lead = newLead;
			}
			result.append(lead).append(formatCodeLine(line.substring(blank)));
			// The separator is copied as found, so "\r\n" and "\r" survive unchanged.
			result.append(content, end, next);
			if (next == end)
				break;
			lineStart = next;
		}
		if (positions != null) {
			for (int i = 0; i < positions.length; i++) {
				int shift = 0;
				for (int[] s : shifts) {
					// A position moves by the growth of every re-indented line that starts at or
					// before it. For example, if two lines each grow by 2, a position on the
					// second line moves by 4.
					if (s[0] <= positions[i])
						shift += s[1];
				}
				positions[i] += shift;
			}
		}
		return result.toString();
	}

	/**
	 * Gives the IDLdoc tags (":Params:", ":Returns:", the ":in" of a parameter line and so on) of
	 * the comment text the case of the IDLdoc formatting preference. The text of the template
	 * variables is left alone, and no length changes, so the variable offsets stay valid.
	 * 
	 * @param content The evaluated template text.
	 * @param isLineStart False when the text continues a comment line, so that its first line is
	 *        comment text from the start; true when comments start at the ';' of each line.
	 * @param variables The variables of the template.
	 * @return The formatted text.
	 */
	public String formatIDLdocTemplates(String content, boolean isLineStart, TemplateVariable[] variables) {
		char[] text = content.toCharArray();
		// Text that continues a comment line starts inside the comment; otherwise a ';' has to
		// open it. Every line break ends the comment.
		boolean inComment = !isLineStart;
		for (int i = 0; i < text.length; i++) {
			char c = text[i];
			if (c == '\n' || c == '\r') {
				inComment = false;
			} else if (c == ';') {
				inComment = true;
			} else if (inComment && c == ':' && i + 1 < text.length && Character.isLetter(text[i + 1])) {
				int end = i + 1;
				while (end < text.length && (Character.isLetterOrDigit(text[end]) || text[end] == '_'))
					end++;
				// A tag is skipped when any part of its name overlaps a template variable, so the
				// text of the variable keeps its case.
				if (!isInVariable(i + 1, end, variables)) {
					String tag = applyCase(new String(text, i + 1, end - i - 1), UIPreferenceManager.IDLDT_IDLDOC_FORMATTING);
					// A case change that alters the length is dropped, which keeps the variable
					// offsets valid.
					if (tag.length() == end - i - 1)
						tag.getChars(0, tag.length(), text, i + 1);
				}
				// Scanning resumes right after the name, so a ':' closing the tag is looked at
				// next.
				i = end - 1;
			}
		}
		return new String(text);
	}

	/**
	 * @param word A word.
	 * @param preferenceKey The formatting preference of the word's kind.
	 * @return The word in the case the preference chooses.
	 */
	public static String applyCase(String word, String preferenceKey) {
		IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
		// A missing store, or an unset preference read as 0, leaves the word as it is.
		int style = (store == null) ? 0 : store.getInt(preferenceKey);
		switch (style) {
		case CASE_UPPER:
			return word.toUpperCase();
		case CASE_LOWER:
			return word.toLowerCase();
		case CASE_FIRST_UPPER:
			String lower = word.toLowerCase();
			// The first letter is raised, not the first character. For example, "wHERE" becomes
			// "Where" and "!dpi" becomes "!Dpi".
			for (int i = 0; i < lower.length(); i++) {
				if (Character.isLetter(lower.charAt(i)))
					return lower.substring(0, i) + Character.toUpperCase(lower.charAt(i)) + lower.substring(i + 1);
			}
			return lower;
		default:
			return word;
		}
	}

	private static boolean isInVariable(int start, int end, TemplateVariable[] variables) {
		if (variables == null)
			return false;
		for (TemplateVariable variable : variables) {
			for (int offset : variable.getOffsets()) {
				// Checks whether the half-open ranges start to end and offset to offset plus
				// length overlap.
				if (start < offset + variable.getLength() && offset < end)
					return true;
			}
		}
		return false;
	}

	/**
	 * Gives each word of the code of one line the case of its kind.
	 */
	private static String formatCodeLine(String line) {
		// Offsets found in the code are applied directly to the original line, so codeOnly must
		// keep the line's length.
		String code = ProPairMatcher.codeOnly(line);
		StringBuilder result = new StringBuilder(line);
		int i = 0;
		while (i < code.length()) {
			char c = code.charAt(i);
			// A word starts only at an identifier-start character not preceded by an identifier
			// character, so characters inside a word are stepped over one at a time.
			if (!ProWordDetector.isIDLIdentifierStart(c) || (i > 0 && ProWordDetector.isIDLIdentifierPart(code.charAt(i - 1)))) {
				i++;
				continue;
			}
			int end = wordEnd(code, i + 1);
			// "name::name" is taken as one word, such as a class-qualified method. The end + 2
			// bound makes sure a character follows the "::".
			if (end + 2 < code.length() && code.charAt(end) == ':' && code.charAt(end + 1) == ':'
				&& ProWordDetector.isIDLIdentifierStart(code.charAt(end + 2)))
				end = wordEnd(code, end + 3);
			String key = kindOf(code, i, end);
			String formatted = (key == null) ? null : applyCase(line.substring(i, end), key);
			// Replaced only when the case change keeps the length, so later offsets in the line
			// stay valid.
			if (formatted != null && formatted.length() == end - i)
				result.replace(i, end, formatted);
			i = end;
		}
		return result.toString();
	}

	private static int wordEnd(String code, int from) {
		int end = from;
		while (end < code.length() && ProWordDetector.isIDLIdentifierPart(code.charAt(end)))
			end++;
		return end;
	}

	/**
	 * @return The formatting preference of the word from start to end of the code line, or null
	 *         when the word is of no formatted kind.
	 */
	private static String kindOf(String code, int start, int end) {
		String word = code.substring(start, end);
		// Trimming makes spaces between a word and its neighbors irrelevant. For example, "x ,
		// /xlog" still sees ',' before '/'.
		String before = code.substring(0, start).trim();
		String after = code.substring(end).trim();
		char prev = before.length() > 0 ? before.charAt(before.length() - 1) : 0;
		char next = after.length() > 0 ? after.charAt(0) : 0;
		// isIDLIdentifierStart accepts '!', so a word such as "!pi" arrives here whole and is a
		// system variable.
		if (word.charAt(0) == '!')
			return UIPreferenceManager.IDLDT_SYSVAR_FORMATTING;
		// "/name" after a comma or opening parenthesis is a keyword set, as in "plot, x, /xlog".
		if (prev == '/') {
			String beforeSlash = before.substring(0, before.length() - 1).trim();
			if (beforeSlash.endsWith(",") || beforeSlash.endsWith("("))
				return UIPreferenceManager.IDLDT_KEYWORD_FORMATTING;
		}
		// "name=" after a comma or opening parenthesis is a keyword, as in "plot, x, color=2". An
		// "==" after the name does not count.
		if ((prev == ',' || prev == '(') && next == '=' && !after.startsWith("=="))
			return UIPreferenceManager.IDLDT_KEYWORD_FORMATTING;
		// After a dot, a word followed by '(' is a routine, otherwise a structure field, as in
		// "s.tag".
		if (prev == '.')
			return (next == '(') ? UIPreferenceManager.IDLDT_USER_ROUTINE_FORMATTING : UIPreferenceManager.IDLDT_STRUCT_FIELD_FORMATTING;
		// After "->", as in "obj->draw", the word is a routine.
		if (before.endsWith("->"))
			return UIPreferenceManager.IDLDT_USER_ROUTINE_FORMATTING;
		if (ProReservedWordsRule.isReservedWord(word))
			return UIPreferenceManager.IDLDT_RESERVED_WORD_FORMATTING;
		// A structure name comes right after '{' and is followed by ',', '}', '$' or the end of
		// the code, as "point" in "{point, x:0}". A name after "inherits" is one too.
		if ((prev == '{' && (next == ',' || next == '}' || next == '$' || next == 0))
			|| before.toLowerCase().matches(".*\\binherits"))
			return UIPreferenceManager.IDLDT_STRUCTURE_FORMATTING;
		// "name:" after '{' or ',' is a field name, as "x" in "{point, x:0}". "::" does not count.
		if (next == ':' && !after.startsWith("::") && (prev == '{' || prev == ','))
			return UIPreferenceManager.IDLDT_STRUCT_FIELD_FORMATTING;
		// A word followed by '(' is looked up as a function. Otherwise routineContext decides from
		// the code before the word, and 0 means the word cannot be a routine there.
		int kind = (next == '(') ? IIDLDOMManager.FIND_FUNCTIONS : DOMWordRule.routineContext(code.substring(0, start));
		if (kind == 0)
			return null;
		// Only words the lookup finds as system or user routines get a preference; all others keep
		// their case.
		switch (DOMWordRule.lookUpRoutine(word, kind)) {
		case DOMWordRule.ROUTINE_SYSTEM:
			return UIPreferenceManager.IDLDT_SYSTEM_ROUTINE_FORMATTING;
		case DOMWordRule.ROUTINE_USER:
			return UIPreferenceManager.IDLDT_USER_ROUTINE_FORMATTING;
		default:
			return null;
		}
	}

	/**
	 * Stops at the first '\n' or '\r', or at the end of the text.
	 */
	private static int lineEnd(String text, int from) {
		int i = from;
		while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r')
			i++;
		return i;
	}

	private static int nextLineStart(String text, int end) {
		if (end >= text.length())
			return end;
		// "\r\n" counts as one separator, and a lone '\r' or '\n' as one character. At the end of
		// the text this returns end itself, which is how format knows to stop.
		if (text.charAt(end) == '\r' && end + 1 < text.length() && text.charAt(end + 1) == '\n')
			return end + 2;
		return end + 1;
	}
}
