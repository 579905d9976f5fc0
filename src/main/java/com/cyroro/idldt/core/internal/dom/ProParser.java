/*
 * Reads the text one statement at a time and builds nodes of the compilation unit as it goes.
 * parse pulls statements from nextStatement, which also records standalone comments on the side.
 * statement then runs each through the bracket check, the routine header reader, the main-program
 * range, structure and DEFSYSV extraction, and block counting. The open routine, the block depth
 * and the main-program range carry over between statements, so statements must arrive in text
 * order. Comments are matched to headers, and properties to classes, only after the loop, because
 * both need every routine and structure to exist.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLKeyword;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Reads the text of a .pro file into a compilation unit: its routines (PRO and FUNCTION, plain
 * or Class::method) with their parameters, keywords and comments, the main program, the named
 * structures ("{name, tag:value, INHERITS other}", classes when defined in NAME__DEFINE), the
 * properties of those classes and the DEFSYSV system variables.
 * <p>
 * Statements end at a line end, unless a '$' continues them, or at a lone '&amp;'. Blocks open
 * with BEGIN, CASE and SWITCH and close with END and its forms; an END outside any block closes
 * the routine or the main program. The first fault (unbalanced brackets, a malformed routine
 * header, a routine header inside an open routine, a stray ENDIF and the like) stops the parse:
 * what precedes it is kept, and a routine left open ends with the last statement before the
 * fault or the end of the text.
 */
final class ProParser {

	/**
	 * OP covers every single character that does not start a word, number or string, plus the
	 * two-character "::", "->" and "&&".
	 */
	private static final int IDENT = 0;
	private static final int NUMBER = 1;
	private static final int STRING = 2;
	private static final int OP = 3;

	/**
	 * Lower case, because Token.word lowercases the text before any lookup.
	 */
	private static final HashSet<String> END_WORDS = new HashSet<String>(Arrays.asList("end", "endif",
			"endelse", "endfor", "endforeach", "endwhile", "endrep", "endcase", "endswitch"));

	/** Statements that declare rather than run, and so make no main program. */
	private static final HashSet<String> DECLARATIONS = new HashSet<String>(Arrays.asList("forward_function",
			"compile_opt", "common"));

	/** A token of a statement. */
	private static final class Token {
		final int m_kind;
		final int m_start;
		final int m_end;
		final String m_text;

		Token(int kind, int start, int end, String text) {
			m_kind = kind;
			m_start = start;
			m_end = end;
			m_text = text;
		}

		boolean is(String op) {
			return m_kind == OP && m_text.equals(op);
		}

		String word() {
			// Strings and numbers give "", so they never match a word set and callers need not
			// check the kind first.
			return m_kind == IDENT ? m_text.toLowerCase(Locale.ROOT) : "";
		}
	}

	/** Stops the parse at a fault. */
	private static final class Fault extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private final IDLCompilationUnit m_cu;
	private final String m_text;
	private final int m_length;
	/**
	 * Lexer position in m_text; it only moves forward.
	 */
	private int m_pos;
	/** Start and end of each comment that is alone on its line. */
	private final ArrayList<int[]> m_comments = new ArrayList<int[]>();
	/** The routines, and for each the start and end of its header statement. */
	private final ArrayList<IDLRoutine> m_routines = new ArrayList<IDLRoutine>();
	private final ArrayList<int[]> m_headers = new ArrayList<int[]>();
	/**
	 * The routine whose header was read and whose END has not come yet, or null. m_depth is the
	 * open block count inside it or inside the main program.
	 */
	private IDLRoutine m_routine;
	private int m_depth;
	/**
	 * Stays -1 until the first executable statement outside a routine. m_mainEnd is the end of the
	 * last such statement or of the END that closes the main program.
	 */
	private int m_mainStart = -1;
	private int m_mainEnd;
	private boolean m_mainClosed;
	/**
	 * End of the last statement handled without a Fault. It closes a routine that is left open.
	 */
	private int m_lastEnd;

	/**
	 * @param cu The unit to fill.
	 * @param text The .pro text.
	 */
	ProParser(IDLCompilationUnit cu, String text) {
		m_cu = cu;
		m_text = text;
		m_length = text.length();
	}

	/**
	 * Fills the unit.
	 */
	void parse() {
		try {
			for (List<Token> st = nextStatement(); st != null; st = nextStatement()) {
				statement(st);
				// Updated only after statement returns, so a statement that throws Fault is not
				// counted.
				m_lastEnd = st.get(st.size() - 1).m_end;
			}
		} catch (Fault fault) {
			// The parse stops here; what was read before the fault is kept.
		}
		if (m_routine != null) {
			// A routine still open here never reached its END, so its range stops at the last
			// statement read in full.
			m_routine.setSourceEnd(m_lastEnd);
		}
		if (m_mainStart >= 0) {
			m_cu.setMainProgRange(m_mainStart, m_mainEnd - m_mainStart);
		}
		for (int i = 0; i < m_routines.size(); i++) {
			// Done after reading, because an IDLdoc block may sit below the header and all
			// standalone comments must be known first.
			attachComment(m_routines.get(i), m_headers.get(i));
		}
		for (IIDLStructure s : m_cu.getStructures()) {
			// Runs last because the GetProperty method may be defined after the __define routine.
			// GetProperty goes first so that its readable flag wins for duplicate names.
			if (s.isClass()) {
				addProperties((IDLStructure) s, "getproperty", true);
				addProperties((IDLStructure) s, "setproperty", false);
			}
		}
	}

	// ---------------------------------------------------------------- lexer

	private List<Token> nextStatement() {
		ArrayList<Token> st = new ArrayList<Token>();
		while (m_pos < m_length) {
			char c = m_text.charAt(m_pos);
			// A newline ends a statement only when the statement has tokens, so blank lines are
			// skipped. It is tested before the general whitespace check.
			if (c == '\n') {
				m_pos++;
				if (!st.isEmpty()) {
					return st;
				}
			} else if (Character.isWhitespace(c)) {
				m_pos++;
			} else if (c == ';') {
				comment();
			} else if (c == '$') {
				continuation();
			} else if (c == '&' && !m_text.startsWith("&&", m_pos)) {
				m_pos++;
				if (!st.isEmpty()) {
					return st;
				}
			} else {
				st.add(token());
			}
		}
		// null means the text is exhausted. A final statement with no newline is still returned.
		return st.isEmpty() ? null : st;
	}

	/** Reads a comment up to the line end; one alone on its line is remembered. */
	private void comment() {
		int start = m_pos;
		int end = m_text.indexOf('\n', start);
		end = end < 0 ? m_length : end;
		m_pos = end;
		// The '\r' of a CRLF line is dropped from the stored range, but m_pos stays on the '\n' so
		// that nextStatement still ends the statement there.
		while (end > start && m_text.charAt(end - 1) == '\r') {
			end--;
		}
		int i = start - 1;
		// Walks back over spaces and tabs. The comment is standalone when it reaches a newline or
		// the start of the text: "  ; note" is recorded and "x = 1 ; note" is not.
		while (i >= 0 && (m_text.charAt(i) == ' ' || m_text.charAt(i) == '\t')) {
			i--;
		}
		if (i < 0 || m_text.charAt(i) == '\n') {
			m_comments.add(new int[] { start, end });
		}
	}

	/**
	 * At a '$': the rest of the line is ignored and the statement goes on at the next line that
	 * is neither blank nor only a comment.
	 */
	private void continuation() {
		boolean skipLine;
		do {
			int end = m_text.indexOf('\n', m_pos);
			m_pos = end < 0 ? m_length : end + 1;
			int i = m_pos;
			while (i < m_length && (m_text.charAt(i) == ' ' || m_text.charAt(i) == '\t' || m_text.charAt(i) == '\r')) {
				i++;
			}
			// A following line that is blank or holds only a comment is consumed as well, and such
			// a comment is still recorded through comment(). The loop stops at the first line with
			// code or at the end of the text.
			skipLine = i < m_length && (m_text.charAt(i) == '\n' || m_text.charAt(i) == ';');
			if (skipLine) {
				m_pos = i;
				if (m_text.charAt(i) == ';') {
					comment();
				}
			}
		} while (skipLine);
	}

	private Token token() {
		int start = m_pos;
		char c = m_text.charAt(start);
		// A leading '!' makes a system variable such as !PI a single IDENT.
		if (Character.isLetter(c) || c == '_' || c == '!') {
			m_pos++;
			while (m_pos < m_length && identifierPart(m_pos)) {
				m_pos++;
			}
			return make(IDENT, start);
		}
		// A '.' followed by a digit starts a number, as in ".5". A lone '.' is an operator.
		if (Character.isDigit(c) || (c == '.' && start + 1 < m_length && Character.isDigit(m_text.charAt(start + 1)))) {
			number();
			return make(NUMBER, start);
		}
		if (c == '\'' || c == '"') {
			return string(c);
		}
		// These three pairs become one OP token; any other character is an OP on its own.
		m_pos += (m_text.startsWith("::", start) || m_text.startsWith("->", start) || m_text.startsWith("&&", start)) ? 2 : 1;
		return make(OP, start);
	}

	private boolean identifierPart(int i) {
		char c = m_text.charAt(i);
		if (c == '$') {
			// A '$' stays in the word only when a letter, digit or '_' follows it. Otherwise
			// nextStatement reads it as a continuation: "a$b" is one identifier, while "a$ ; x"
			// ends the word at the '$'.
			return i + 1 < m_length && (Character.isLetterOrDigit(m_text.charAt(i + 1)) || m_text.charAt(i + 1) == '_');
		}
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/** Reads digits, a fraction, an exponent and type suffixes (1, 2.5d, 1e-3, 10UL). */
	private void number() {
		digits();
		if (m_pos < m_length && m_text.charAt(m_pos) == '.') {
			m_pos++;
			digits();
		}
		// Digits after the exponent letter, with an optional sign, are consumed, as in "1e-3". The
		// letter alone is consumed only when no sign and no letter follow it, so "2.5d" ends after
		// the d while "1e+x" stops before the e.
		if (m_pos < m_length && "eEdD".indexOf(m_text.charAt(m_pos)) >= 0) {
			int i = m_pos + 1;
			if (i < m_length && (m_text.charAt(i) == '+' || m_text.charAt(i) == '-')) {
				i++;
			}
			if (i < m_length && Character.isDigit(m_text.charAt(i))) {
				m_pos = i;
				digits();
			} else if (i == m_pos + 1 && (i >= m_length || !Character.isLetter(m_text.charAt(i)))) {
				m_pos = i;
			}
		}
		// Any run of suffix letters is taken, so "10UL" ends after UL.
		while (m_pos < m_length && "bBsSlLuU".indexOf(m_text.charAt(m_pos)) >= 0) {
			m_pos++;
		}
	}

	private void digits() {
		while (m_pos < m_length && Character.isDigit(m_text.charAt(m_pos))) {
			m_pos++;
		}
	}

	/** Reads a quoted string (a doubled quote stands for itself) or an octal number "17. */
	private Token string(char quote) {
		int start = m_pos;
		for (int i = start + 1; i < m_length && m_text.charAt(i) != '\n'; i++) {
			if (m_text.charAt(i) == quote) {
				if (i + 1 < m_length && m_text.charAt(i + 1) == quote) {
					// A doubled quote is skipped as a pair: in 'it''s' the scan jumps the pair and
					// ends at the last quote.
					i++;
				} else {
					m_pos = i + 1;
					return make(STRING, start);
				}
			}
		}
		// With no closing quote on the line, a double quote followed by a digit from 0 to 7 is
		// read as a number, so "17 becomes a NUMBER.
		if (quote == '"' && start + 1 < m_length && m_text.charAt(start + 1) >= '0' && m_text.charAt(start + 1) <= '7') {
			m_pos = start + 1;
			number();
			return make(NUMBER, start);
		}
		// IDL closes a string left open at the end of its line.
		int end = m_text.indexOf('\n', start);
		m_pos = end < 0 ? m_length : end;
		// Trailing '\r' is left out, but the quote character itself always stays in the token.
		while (m_pos > start + 1 && m_text.charAt(m_pos - 1) == '\r') {
			m_pos--;
		}
		return make(STRING, start);
	}

	private Token make(int kind, int start) {
		return new Token(kind, start, m_pos, m_text.substring(start, m_pos));
	}

	// ---------------------------------------------------------------- statements

	private void statement(List<Token> st) throws Fault {
		// Runs first so that a Fault stops the parse before any node of this statement is created.
		checkBrackets(st);
		Token first = st.get(0);
		String word = first.word();
		if (word.equals("pro") || word.equals("function")) {
			// "pro" or "function" followed by '=', '.', '[' or '(' is a variable use such as "pro
			// = 1", not a header.
			boolean assignment = st.size() > 1 && st.get(1).m_kind == OP && "=.[(".contains(st.get(1).m_text);
			if (!assignment) {
				header(st, word.equals("function"));
				return;
			}
		}
		if (m_routine == null && m_mainClosed) {
			// IDL reads nothing after the END of the main program.
			return;
		}
		// Declarations neither start nor extend the main program, and nothing inside a routine
		// does.
		if (m_routine == null && !DECLARATIONS.contains(word)) {
			if (m_mainStart < 0) {
				m_mainStart = first.m_start;
			}
			m_mainEnd = st.get(st.size() - 1).m_end;
		}
		// Structures and system variables are collected both inside routines and in the main
		// program.
		structures(st);
		if (word.equals("defsysv")) {
			systemVariable(st);
		}
		blocks(st);
	}

	private void checkBrackets(List<Token> st) throws Fault {
		StringBuilder open = new StringBuilder();
		for (Token t : st) {
			if (t.m_kind != OP) {
				continue;
			}
			// Openers are pushed onto a stack string, and each closer must match the top. "a[(1])"
			// throws at ']' because the top is '('.
			int kind = "([{".indexOf(t.m_text);
			if (kind >= 0) {
				open.append(t.m_text);
			} else if ((kind = ")]}".indexOf(t.m_text)) >= 0) {
				if (open.length() == 0 || open.charAt(open.length() - 1) != "([{".charAt(kind)) {
					throw new Fault();
				}
				open.setLength(open.length() - 1);
			}
		}
		if (open.length() > 0) {
			throw new Fault();
		}
	}

	/** PRO|FUNCTION name[::method][, param][, KEY=var]... */
	private void header(List<Token> st, boolean isFunction) throws Fault {
		// Throws when a header appears inside an open routine or when no identifier follows PRO or
		// FUNCTION.
		if (m_routine != null || st.size() < 2 || st.get(1).m_kind != IDENT) {
			throw new Fault();
		}
		Token first = st.get(0);
		Token name = st.get(1);
		Token nameEnd = name;
		int i = 2;
		// "::" followed by an identifier extends the name to "Class::method"; nameEnd marks where
		// the name substring stops.
		if (i + 1 < st.size() && st.get(i).is("::") && st.get(i + 1).m_kind == IDENT) {
			nameEnd = st.get(i + 1);
			i += 2;
		}
		ArrayList<Token[]> args = new ArrayList<Token[]>();
		while (i < st.size()) {
			// Each argument must be ", ident", optionally followed by "= ident". Anything else,
			// such as a trailing comma or a literal, throws. "PRO p, a, KEY=k" yields parameter a
			// and keyword KEY.
			if (!st.get(i).is(",") || i + 1 >= st.size() || st.get(i + 1).m_kind != IDENT) {
				throw new Fault();
			}
			Token arg = st.get(i + 1);
			i += 2;
			if (i < st.size() && st.get(i).is("=")) {
				if (i + 1 >= st.size() || st.get(i + 1).m_kind != IDENT) {
					throw new Fault();
				}
				args.add(new Token[] { arg, st.get(i + 1) });
				i += 2;
			} else {
				args.add(new Token[] { arg });
			}
		}
		int end = st.get(st.size() - 1).m_end;
		// The source range stops at the end of the header for now; blocks, or parse, later moves
		// its end to the closing END.
		IDLRoutine routine = new IDLRoutine(m_cu, m_text.substring(name.m_start, nameEnd.m_end), isFunction,
				first.m_start, end - first.m_start, name.m_start, nameEnd.m_end - name.m_start);
		for (Token[] arg : args) {
			Token a = arg[0];
			if (arg.length == 1) {
				// The nodes are not kept here; getParameters and getKeywords find them through
				// routine, their parent.
				new IDLParameter(routine, a.m_text, a.m_start, a.m_end - a.m_start, a.m_start, a.m_end - a.m_start);
			} else {
				new IDLKeyword(routine, a.m_text, a.m_text + "=" + arg[1].m_text, a.m_start, arg[1].m_end - a.m_start,
						a.m_start, a.m_end - a.m_start);
			}
		}
		m_routine = routine;
		// Reset so that blocks left open before the header cannot absorb the routine's END.
		m_depth = 0;
		m_routines.add(routine);
		m_headers.add(new int[] { first.m_start, end });
	}

	/** Counts block words; an END outside any block closes the routine or the main program. */
	private void blocks(List<Token> st) throws Fault {
		for (int i = 0; i < st.size(); i++) {
			Token t = st.get(i);
			String word = t.word();
			// Skips non-words, members after '.' or '->' such as "self.end", and words being
			// assigned such as "case = 2", so they are not counted as block words.
			if (word.isEmpty() || (i > 0 && (st.get(i - 1).is(".") || st.get(i - 1).is("->")))
					|| (i + 1 < st.size() && st.get(i + 1).is("="))) {
				continue;
			}
			if (word.equals("begin") || word.equals("case") || word.equals("switch")) {
				m_depth++;
			} else if (END_WORDS.contains(word)) {
				// An END form first closes the innermost block. At depth zero only a plain END is
				// allowed, and it closes the routine or the main program. For "IF x THEN BEGIN",
				// "ENDIF", "END", the depth goes from 1 to 0 and then the routine is closed.
				if (m_depth > 0) {
					m_depth--;
				} else if (!word.equals("end")) {
					throw new Fault();
				} else if (m_routine != null) {
					m_routine.setSourceEnd(t.m_end);
					m_routine = null;
				} else {
					m_mainEnd = t.m_end;
					m_mainClosed = true;
				}
			}
		}
	}

	/** Finds the named structure definitions "{name, tag:value, INHERITS other, ...}". */
	private void structures(List<Token> st) {
		for (int i = 0; i < st.size(); i++) {
			if (!st.get(i).is("{")) {
				continue;
			}
			int close = i + 1;
			// Counts nesting to find the matching '}'; checkBrackets has already ensured it
			// exists. The loop leaves close one past it, hence the decrement.
			for (int depth = 1; depth > 0; close++) {
				depth += st.get(close).is("{") ? 1 : (st.get(close).is("}") ? -1 : 0);
			}
			close--;
			// Requires "{", a name, "," and at least one token before '}'. So "{a:1}" and
			// "{name,}" are skipped, while "{name, x}" passes.
			if (i + 3 >= close || st.get(i + 1).m_kind != IDENT || !st.get(i + 2).is(",")) {
				continue;
			}
			Token name = st.get(i + 1);
			// The first definition of a name in the unit wins, and later ones are skipped.
			if (m_cu.getChildOfTypeAndName(IDOMNode.STRUCTURE, name.m_text) != null) {
				continue;
			}
			int start = st.get(i).m_start;
			IDLStructure s = new IDLStructure(m_cu, name.m_text, start, st.get(close).m_end - start, name.m_start,
					name.m_end - name.m_start);
			// "{Point, ...}" inside PRO point__define makes Point a class, because the comparison
			// ignores case.
			s.setClass(m_routine != null && m_routine.getElementName().equalsIgnoreCase(name.m_text + "__define"));
			// Items are split at top-level commas. The outer loop still visits inner braces, so a
			// named structure nested in a value is recorded too.
			for (int j = i + 3; j < close;) {
				int k = itemEnd(st, j, close);
				field(s, st, j, k);
				j = k + 1;
			}
		}
	}

	/** @return The index of the ',' ending the item that starts at from, or limit. */
	private static int itemEnd(List<Token> st, int from, int limit) {
		// Depth keeps the commas in "[1,2]" or "f(a,b)" from ending an item.
		int depth = 0;
		for (int i = from; i < limit; i++) {
			Token t = st.get(i);
			if (t.m_kind == OP && "([{".contains(t.m_text)) {
				depth++;
			} else if (t.m_kind == OP && ")]}".contains(t.m_text)) {
				depth--;
			} else if (depth == 0 && t.is(",")) {
				return i;
			}
		}
		return limit;
	}

	/** Adds the field of the tokens [from, to): "tag : value" or "INHERITS name". */
	private void field(IDLStructure s, List<Token> st, int from, int to) {
		// Skips items with fewer than two tokens or not starting with an identifier, such as a
		// bare tag.
		if (to - from < 2 || st.get(from).m_kind != IDENT) {
			return;
		}
		Token first = st.get(from);
		Token last = st.get(to - 1);
		// Exactly "INHERITS name" makes an inherit field named after the inherited structure, with
		// a source range from INHERITS through the name.
		if (to - from == 2 && first.word().equals("inherits") && last.m_kind == IDENT) {
			s.createField(last.m_text, null, true, last.m_text, first.m_start, last.m_end - first.m_start,
					last.m_start, last.m_end - last.m_start);
		} else if (to - from > 2 && st.get(from + 1).is(":")) {
			// The value is the trimmed source text from the token after ':' to the item's end, so
			// "x : fltarr(3)" stores "fltarr(3)".
			String value = m_text.substring(st.get(from + 2).m_start, last.m_end).trim();
			s.createField(first.m_text, value, false, s.getElementName(), first.m_start, last.m_end - first.m_start,
					first.m_start, first.m_end - first.m_start);
		}
	}

	/** DEFSYSV, '!name', value[, readonly] */
	private void systemVariable(List<Token> st) {
		// Requires DEFSYSV, ',', a quoted name, ',' and a value token. A name given through a
		// variable is ignored.
		if (st.size() < 5 || !st.get(1).is(",") || st.get(2).m_kind != STRING || !st.get(3).is(",")) {
			return;
		}
		Token quoted = st.get(2);
		// Drops the surrounding quotes, so '!v' gives !v. Names without '!' or already defined in
		// the unit are skipped.
		String name = quoted.m_text.substring(1, quoted.m_text.length() - 1);
		if (!name.startsWith("!") || m_cu.getChildOfTypeAndName(IDOMNode.SYSTEM_VARIABLE, name) != null) {
			return;
		}
		// The value ends at the next top-level comma, so "DEFSYSV, '!v', [1,2], 1" stores "[1,2]".
		// A comma right after the name's comma leaves the value empty.
		int k = itemEnd(st, 4, st.size());
		String value = k > 4 ? m_text.substring(st.get(4).m_start, st.get(k - 1).m_end).trim() : "";
		int start = st.get(0).m_start;
		new IDLSysVar(m_cu, name, value, start, st.get(st.size() - 1).m_end - start, quoted.m_start + 1, name.length());
	}

	// ---------------------------------------------------------------- comments and properties

	/**
	 * Gives the routine its comment: an IDLdoc block (";+" to ";-") just above the header or
	 * just below it, else the plain comment lines right above the header.
	 */
	private void attachComment(IDLRoutine routine, int[] header) {
		int above = -1;
		int below = -1;
		for (int c = 0; c < m_comments.size(); c++) {
			// Comments are stored in text order, so above ends as the last one before the header
			// and below as the first one after it.
			if (m_comments.get(c)[1] <= header[0]) {
				above = c;
			} else if (below < 0 && m_comments.get(c)[0] >= header[1]) {
				below = c;
			}
		}
		// Line ends between the nearest comment above and the header, or -1 when code lies between
		// them or no comment exists.
		int gapAbove = above >= 0 ? newlines(m_comments.get(above)[1], header[0]) : -1;
		// The ";-" line may be separated from the header by blank lines only.
		if (gapAbove >= 0 && commentText(above).startsWith(";-")) {
			int c = above;
			// Climbs through comments on consecutive lines to the ";+". A blank line or code in
			// between stops the climb, and then this block is not used.
			while (c > 0 && !commentText(c).startsWith(";+") && newlines(m_comments.get(c - 1)[1], m_comments.get(c)[0]) == 1) {
				c--;
			}
			if (commentText(c).startsWith(";+")) {
				// Only the lines between the markers are kept: ";+", "; Draws", ";-" gives "
				// Draws\n".
				routine.setComment(joinComments(c + 1, above - 1), true);
				return;
			}
		}
		// The ";+" must follow the header with only white space between. The block runs over
		// consecutive lines to the first ";-", and without that line nothing is taken from below.
		if (below >= 0 && newlines(header[1], m_comments.get(below)[0]) >= 0 && commentText(below).startsWith(";+")) {
			for (int c = below + 1; c < m_comments.size() && newlines(m_comments.get(c - 1)[1], m_comments.get(c)[0]) == 1; c++) {
				if (commentText(c).startsWith(";-")) {
					routine.setComment(joinComments(below + 1, c - 1), true);
					return;
				}
			}
		}
		// A plain comment is used only when it ends on the line right above the header. All
		// comment lines directly above it are joined.
		if (gapAbove == 1) {
			int c = above;
			while (c > 0 && newlines(m_comments.get(c - 1)[1], m_comments.get(c)[0]) == 1) {
				c--;
			}
			routine.setComment(joinComments(c, above), false);
		}
	}

	/** @return The number of line ends in [from, to), or -1 when there is more than white space. */
	private int newlines(int from, int to) {
		int count = 0;
		// A comment ending just before a newline, with the header on the next line, gives 1. '\r'
		// counts as white space.
		for (int i = from; i < to; i++) {
			char c = m_text.charAt(i);
			if (c == '\n') {
				count++;
			} else if (!Character.isWhitespace(c)) {
				return -1;
			}
		}
		return count;
	}

	private String commentText(int index) {
		int[] c = m_comments.get(index);
		return m_text.substring(c[0], c[1]);
	}

	/** @return The comments [from, to] without their leading ';', one a line. */
	private String joinComments(int from, int to) {
		StringBuilder b = new StringBuilder();
		for (int c = from; c <= to; c++) {
			// Only the ';' is removed, so the space that usually follows it stays.
			b.append(commentText(c).substring(1)).append('\n');
		}
		return b.toString();
	}

	/** Adds the keywords of the class's GetProperty or SetProperty method as properties. */
	private void addProperties(IDLStructure s, String method, boolean readable) {
		for (IIDLRoutine r : m_cu.getRoutines()) {
			// Matches "Class::GetProperty" ignoring case, and every routine with that name
			// contributes its keywords.
			if (!r.getElementName().equalsIgnoreCase(s.getElementName() + "::" + method)) {
				continue;
			}
			for (IIDLKeyword k : r.getKeywords()) {
				String name = k.getElementName();
				// Skips _EXTRA, _REF_EXTRA and any name already present ignoring case, so each
				// property is added once.
				if (!name.equalsIgnoreCase("_extra") && !name.equalsIgnoreCase("_ref_extra")
						&& !hasProperty(s, name)) {
					// The property's ranges point at "KEY=var" in the method header.
					new IDLProperty(s, name, readable, k.getSourceRange().getOffset(), k.getSourceRange().getLength(),
							k.getNameRange().getOffset(), k.getNameRange().getLength());
				}
			}
		}
	}

	private static boolean hasProperty(IDLStructure s, String name) {
		for (DOMNode p : s.children()) {
			if (p.getElementType() == IDOMNode.PROPERTY && p.getElementName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
