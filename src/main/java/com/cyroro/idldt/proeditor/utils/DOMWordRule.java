/*
 * Colors IDL routine calls in the code scanner by classifying each word from its surroundings and
 * asking the active code model where the routine comes from. evaluate reads the word and joins a
 * "Class::method" name into one word. It takes the routine kind from a following '(' or from the
 * code before the word on its line, through routineContext. It then maps the answer of
 * lookUpRoutine to one of five tokens, caching the answer per kind and name in the rule instance.
 * lookUpRoutine is also used on its own, for example by Proposal to choose the formatting of a
 * routine name.
 */
package com.cyroro.idldt.proeditor.utils;

import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * Colors the routine calls that the IDL code model knows. A word followed by '(' is looked up as
 * a function; a word in the place of a statement (at the line start, after "then", "else", "do",
 * "&", a label and so on) or after "pro" as a procedure, and a word after "function" or
 * "forward_function" as a function. Routines of the interpreter or its library get the system
 * tokens, routines of the user's files the user tokens. Every other word, including a
 * "Class::method" name, is consumed with the plain token, so no later rule colors part of it.
 * <p>
 * The code scanner makes a new rule each time the code model changes, so the answers this rule
 * keeps for the words it has seen never go stale.
 */
public class DOMWordRule implements IRule {
	/** {@link #lookUpRoutine} result: the code model does not know the routine. */
	public static final int ROUTINE_UNKNOWN = 0;
	/** {@link #lookUpRoutine} result: a routine of the interpreter or of its library. */
	public static final int ROUTINE_SYSTEM = 1;
	/** {@link #lookUpRoutine} result: a routine of the user's files. */
	public static final int ROUTINE_USER = 2;

	/** Text before a word that puts the word in the place of a procedure call. */
	private static final Pattern PROCEDURE_PLACE = Pattern.compile(
		"(?is)(|.*&|.*[^:]:|.*\\b(then|else|do|begin|of|pro|repeat))\\s*");
	/** Text before a word that makes the word a function name. */
	private static final Pattern FUNCTION_PLACE = Pattern.compile(
		"(?is)(.*\\bfunction|\\s*forward_function\\b.*)\\s*");

	private final IWordDetector m_detector;
	private final IToken m_systemProcedure;
	private final IToken m_systemFunction;
	private final IToken m_userProcedure;
	private final IToken m_userFunction;
	private final IToken m_other;
	/** The token found for each word, keyed by kind and lower-case name. */
	private final Map<String, IToken> m_known = new HashMap<String, IToken>();

	public DOMWordRule(IWordDetector detector, IToken systemProcedure, IToken systemFunction,
			IToken userProcedure, IToken userFunction, IToken other) {
		m_detector = detector;
		m_systemProcedure = systemProcedure;
		m_systemFunction = systemFunction;
		m_userProcedure = userProcedure;
		m_userFunction = userFunction;
		m_other = other;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int c = scanner.read();
		// '!' starts a system variable, which is not a routine; putting the character back leaves
		// the scanner where it was for the next rule.
		if (c == ICharacterScanner.EOF || c == '!' || !m_detector.isWordStart((char) c)) {
			scanner.unread();
			return Token.UNDEFINED;
		}
		StringBuilder word = new StringBuilder();
		word.append((char) c);
		c = readWordPart(scanner, word);
		// A "Class::method" name is one word.
		if (c == ':') {
			// Two characters are read to tell "::" from a single ':', such as a label; when no
			// method name follows, both are put back.
			int c2 = scanner.read();
			int c3 = scanner.read();
			if (c2 == ':' && c3 != ICharacterScanner.EOF && m_detector.isWordStart((char) c3)) {
				word.append("::").append((char) c3);
				c = readWordPart(scanner, word);
			} else {
				scanner.unread();
				scanner.unread();
			}
		}
		// Puts back the character that ended the word, so the scanner sits just after the word and
		// the returned token covers only the word.
		scanner.unread();
		// A '(' after optional blanks makes the word a function call, e.g. "total (x)".
		int kind = (nextNonBlank(scanner) == '(') ? IIDLDOMManager.FIND_FUNCTIONS : 0;
		if (kind == 0) {
			// The column gives the whole line up to the end of the word; codeOnly keeps text
			// inside strings and comments from making a routine place.
			String line = ProPairMatcher.codeOnly(textBefore(scanner, scanner.getColumn()));
			// Dropping the word leaves the code before it: "if a then plot" gives "if a then ", a
			// procedure place.
			kind = routineContext(line.substring(0, Math.max(0, line.length() - word.length())));
		}
		// Words in no routine place are still consumed, with the plain token.
		if (kind == 0)
			return m_other;
		// The kind is part of the key, so the same name keeps separate answers as a function and
		// as a procedure.
		String key = kind + word.toString().toLowerCase();
		IToken token = m_known.get(key);
		if (token == null) {
			int source = lookUpRoutine(word.toString(), kind);
			if (source == ROUTINE_SYSTEM)
				token = (kind == IIDLDOMManager.FIND_FUNCTIONS) ? m_systemFunction : m_systemProcedure;
			else if (source == ROUTINE_USER)
				token = (kind == IIDLDOMManager.FIND_FUNCTIONS) ? m_userFunction : m_userProcedure;
			else
				token = m_other;
			// Nothing is cached while no code model is active, so a word answered "unknown" then
			// is looked up again on a later pass.
			if (IDLDOMManager.getActiveManager() != null)
				m_known.put(key, token);
		}
		return token;
	}

	/**
	 * Reads identifier characters into the word.
	 * @return The first character that is not part of the word (already read).
	 */
	private int readWordPart(ICharacterScanner scanner, StringBuilder word) {
		int c = scanner.read();
		while (c != ICharacterScanner.EOF && m_detector.isWordPart((char) c)) {
			word.append((char) c);
			c = scanner.read();
		}
		return c;
	}

	/**
	 * @return The next character that is not a blank, without moving the scanner.
	 */
	static int nextNonBlank(ICharacterScanner scanner) {
		// count includes the non-blank character, so every read is undone.
		int count = 0;
		int c;
		do {
			c = scanner.read();
			count++;
		} while (c == ' ' || c == '\t');
		for (; count > 0; count--)
			scanner.unread();
		return c;
	}

	/**
	 * Reads the text just before the scanner position without moving the scanner. Characters
	 * before the start of the document are left out.
	 * 
	 * @param scanner The scanner.
	 * @param count The number of characters to go back.
	 * @return Up to count characters before the position, in document order.
	 */
	static String textBefore(ICharacterScanner scanner, int count) {
		if (count <= 0)
			return "";
		// Stepping back by the column reaches the start of the line; reads that return EOF are
		// skipped.
		for (int i = 0; i < count; i++)
			scanner.unread();
		StringBuilder text = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			int c = scanner.read();
			if (c != ICharacterScanner.EOF)
				text.append((char) c);
		}
		return text.toString();
	}

	/**
	 * Tells which kind of routine a word not followed by '(' names, from the code before it on
	 * its line.
	 * 
	 * @param codePrefix The line up to the word, strings and comments blanked out.
	 * @return {@link IIDLDOMManager#FIND_PROCEDURES}, {@link IIDLDOMManager#FIND_FUNCTIONS} or 0
	 *         when the word is in no place of a routine name.
	 */
	public static int routineContext(String codePrefix) {
		// Tested first: a prefix ending in "function" matches, and so does any prefix beginning
		// with "forward_function", which makes every later name on that line a function, e.g. "b"
		// in "forward_function a, b".
		if (FUNCTION_PLACE.matcher(codePrefix).matches())
			return IIDLDOMManager.FIND_FUNCTIONS;
		// Procedure places, ignoring case and trailing blanks: an empty prefix, one ending in '&',
		// in a single ':' after another character (a label, not "::"), or in then, else, do,
		// begin, of, pro or repeat.
		if (PROCEDURE_PLACE.matcher(codePrefix).matches())
			return IIDLDOMManager.FIND_PROCEDURES;
		return 0;
	}

	/**
	 * Looks a routine up in the active code model: first the interpreter's own routines, then the
	 * user's files, then the library.
	 * 
	 * @param name The routine name, "Class::method" for a method.
	 * @param kind The kind flags of {@link IIDLDOMManager}, such as FIND_FUNCTIONS.
	 * @return {@link #ROUTINE_SYSTEM}, {@link #ROUTINE_USER} or {@link #ROUTINE_UNKNOWN}, which is
	 *         also the answer while no code model is active.
	 */
	public static int lookUpRoutine(String name, int kind) {
		// With no active manager every name is unknown, and evaluate then caches nothing.
		IIDLDOMManager manager = IDLDOMManager.getActiveManager();
		if (manager == null)
			return ROUTINE_UNKNOWN;
		// The order settles names found in several places: a name in the catalog is system even if
		// a user file defines it, and a name in user files is user even if the library has it.
		if (found(manager.findRoutines(name, kind | IIDLDOMManager.FIND_IN_CATALOG)))
			return ROUTINE_SYSTEM;
		if (found(manager.findRoutines(name, kind | IIDLDOMManager.FIND_IN_USER_FILES)))
			return ROUTINE_USER;
		if (found(manager.findRoutines(name, kind | IIDLDOMManager.FIND_IN_LIBRARY)))
			return ROUTINE_SYSTEM;
		return ROUTINE_UNKNOWN;
	}

	private static boolean found(IIDLRoutine[] routines) {
		return routines != null && routines.length > 0;
	}
}
