package idlstandin;

import idlstandin.Parser.Arg;
import idlstandin.Parser.Expr;
import idlstandin.Parser.Stmt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the IDL interpreter, a host program that can't be had: a small interpreter of an
 * IDL subset (statements, .compile of .pro files, compiled procedures and functions, system
 * variables, cd, preferences, breakpoints, stepping and the call stack, the profiler and code
 * coverage, help from the routine catalog). Started with -ips it
 * speaks the core's line protocol on its standard streams: requests EXEC, GETVAR, GETPREFS,
 * SETPREF, STACK, and out of band INPUT, KEY, RESULT, ABORT, TTY, CLEARRECALL; it answers with
 * OUT, ERR, PROMPT, CWD, COMPILE, COMPERR, READ, KEY, NOTIFY, OPEN, RESET, STOP, EXITING,
 * VAR, NOVAR, PREF, STACK, FRAME, V and END lines (fields tab separated, each escaped).
 * The preferences set through SETPREF are kept in the per-user directory (that of
 * APP_USER_DIR_QUERY, under the user's home or, where set, the IDLSTANDIN_HOME directory) and
 * read back at the start.
 * Without -ips it is a plain command-line interpreter.
 */
public final class Interpreter {

	/** A variable's storage; parameters share their caller's cell. */
	static final class Cell {
		Value m_value;

		Cell(Value v) {
			m_value = v;
		}
	}

	/** A compiled procedure, function or main program. */
	static final class Routine implements Serializable {
		String m_name;
		boolean m_function;
		String m_file;
		final List<String> m_params = new ArrayList<>();
		final Map<String, String> m_keywords = new LinkedHashMap<>();
		final List<Stmt> m_body = new ArrayList<>();
		boolean m_error;
		/** The lines run since the routine was compiled, for code coverage. */
		final Set<Integer> m_ran = new TreeSet<>();

		/** The lines of the body that hold statements. */
		Set<Integer> lines() {
			Set<Integer> lines = new TreeSet<>();
			for (Stmt s : m_body)
				lines.add(s.m_line);
			return lines;
		}
	}

	/** The profiler counts of a routine: calls, and the time in it and in the routines it called. */
	static final class Profile {
		boolean m_system;
		int m_calls;
		long m_self, m_children;
	}

	/** A breakpoint by file and line, with its condition, AFTER count and ONCE flag. */
	static final class Breakpoint {
		String m_file;
		int m_line;
		String m_condition;
		int m_after;
		boolean m_once;
		int m_hits;
	}

	/** A level of the call stack: $MAIN$ (no routine, or the main program) or a running routine. */
	static final class Frame {
		Routine m_routine;
		final Map<String, Cell> m_vars = new LinkedHashMap<>();
		int m_line;

		Frame(Routine r) {
			m_routine = r;
		}

		String name() {
			return m_routine == null ? "$MAIN$" : m_routine.m_name;
		}
	}

	/** Unwinds a routine on RETURN. */
	private static final class Return extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final Value m_value;

		Return(Value v) {
			super(null, null, false, false);
			m_value = v;
		}
	}

	/** Unwinds everything to the main level (RETALL, a reset). */
	private static final class RetAll extends RuntimeException {
		private static final long serialVersionUID = 1L;

		RetAll() {
			super(null, null, false, false);
		}
	}

	private static final String RELEASE = "1.0";
	/** The home of the per-user directories: IDLSTANDIN_HOME where set, else the user's home. */
	private static final String HOME = System.getenv().getOrDefault("IDLSTANDIN_HOME", System.getProperty("user.home"));

	private final boolean m_ips;
	private final PrintStream m_out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
	private final BlockingQueue<String> m_input = new LinkedBlockingQueue<>();
	private final List<String> m_recall = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Routine> m_routines = new HashMap<>();
	private final Map<String, Cell> m_sysvars = new LinkedHashMap<>();
	private final Map<String, String> m_prefs = new TreeMap<>();
	private final List<Frame> m_frames = new ArrayList<>();
	private final List<Breakpoint> m_breakpoints = new ArrayList<>();
	private final Set<String> m_readOnly = new HashSet<>();
	private int m_suspended;
	private int m_stepMode;
	private int m_stepDepth;
	private final String m_idlDir;
	private volatile boolean m_interrupt;
	private volatile int m_width = 80;
	private String m_cwd;
	private Routine m_main;
	private final Map<String, Profile> m_profile = new TreeMap<>();
	private boolean m_profileUser, m_profileSystem;
	/** The time that the routines called by the running routine took, in nanoseconds. */
	private long m_childTime;

	private Interpreter(boolean ips) {
		m_ips = ips;
		String dir = System.getenv("IDL_DIR");
		m_idlDir = dir != null ? dir : new File(".").getAbsolutePath();
		m_cwd = canonical(new File(System.getProperty("user.dir")));
		m_prefs.put("IDL_DIR", m_idlDir);
		m_prefs.put("IDL_PATH", new File(m_idlDir, "lib").getPath());
		m_prefs.put("IDL_PROMPT", "IDL> ");
		m_prefs.put("IDL_RBUF_SIZE", "20");
		m_prefs.put("IDL_START_DIR", "");
		m_prefs.put("IDL_TMPDIR", System.getProperty("java.io.tmpdir"));
		resetSession();
		Properties saved = savedPreferences();
		for (String name : saved.stringPropertyNames())
			setPreference(name, saved.getProperty(name));
	}

	/**
	 * Runs the interpreter; "-ips" selects the line protocol.
	 *
	 * @param args the command-line arguments
	 */
	public static void main(String[] args) {
		new Interpreter(Arrays.asList(args).contains("-ips")).run();
	}

	private void resetSession() {
		m_routines.clear();
		m_sysvars.clear();
		m_frames.clear();
		m_frames.add(new Frame(null));
		m_main = null;
		m_profile.clear();
		m_profileUser = m_profileSystem = false;
		m_readOnly.clear();
		m_readOnly.addAll(Arrays.asList("!DIR", "!PI", "!VERSION"));
		sys("!DIR", Value.string(m_idlDir));
		sys("!PATH", Value.string(m_prefs.get("IDL_PATH")));
		sys("!PROMPT", Value.string(m_prefs.get("IDL_PROMPT")));
		sys("!PI", Value.number(Value.FLOAT, Math.PI));
		// The !VERSION structure here has only ARCH, OS, OS_FAMILY, RELEASE, BUILD_DATE and
		// MEMORY_BITS. IDL's own !VERSION also has OS_NAME and FILE_OFFSET_BITS, so code written
		// for IDL that reads those tags finds no such field here.
		sys("!VERSION", Value.struct(new String[] { "ARCH", "OS", "OS_FAMILY", "RELEASE", "BUILD_DATE", "MEMORY_BITS" },
				new Value[] { Value.string(System.getProperty("os.arch")), Value.string(System.getProperty("os.name").toLowerCase()),
						Value.string(File.separatorChar == '/' ? "unix" : "Windows"), Value.string(RELEASE),
						Value.string("Dec 15 2025"), Value.number(Value.INT, 64) }));
	}

	private void sys(String name, Value v) {
		m_sysvars.put(name, new Cell(v));
	}

	private void run() {
		Thread reader = new Thread(this::readInput, "input");
		reader.setDaemon(true);
		reader.start();
		emit("OUT", "IDL stand-in " + RELEASE + " (" + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ").");
		emit("CWD", m_cwd);
		emit("PROMPT", prompt());
		while (true) {
			try {
				loop(false);
			} catch (RetAll r) {
				while (m_frames.size() > 1)
					m_frames.remove(m_frames.size() - 1);
				emit("PROMPT", prompt());
			}
		}
	}

	private void readInput() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				if (m_ips && line.equals("ABORT"))
					m_interrupt = true;
				if (m_ips && line.startsWith("TTY "))
					m_width = Integer.parseInt(line.split(" ")[1]);
				else if (m_ips && line.equals("CLEARRECALL"))
					m_recall.clear();
				else
					m_input.add(line);
			}
		} catch (IOException | NumberFormatException e) {
			// the connection is gone
		}
		m_input.add("EXIT");
	}

	/**
	 * Takes the next request; with a kind, waits for that out-of-band answer (INPUT, KEY, RESULT)
	 * and returns its text.
	 */
	private String take(String kind) {
		while (true) {
			String line;
			try {
				line = m_input.take();
			} catch (InterruptedException e) {
				line = "EXIT";
			}
			if (line.equals("EXIT"))
				System.exit(0);
			if (!m_ips)
				return kind == null ? "EXEC 1 " + line : line;
			if (line.equals("ABORT")) {
				if (kind != null) {
					m_interrupt = false;
					throw new IdlError("Interrupted.");
				}
				continue;
			}
			if (kind == null || line.startsWith(kind + " "))
				return kind == null ? line : unescape(line.substring(kind.length() + 1));
		}
	}

	/** Serves requests until a nested loop is resumed; returns the resuming command. */
	private String loop(boolean nested) {
		if (nested)
			emit("PROMPT", prompt());
		while (true) {
			String line = take(null);
			int space = line.indexOf(' ');
			String kind = space < 0 ? line : line.substring(0, space);
			String arg = space < 0 ? "" : line.substring(space + 1);
			switch (kind) {
			case "GETVAR":
				getVariable(arg);
				break;
			case "GETPREFS":
				for (Map.Entry<String, String> p : m_prefs.entrySet())
					emit("PREF", p.getKey(), p.getValue());
				emit("END");
				break;
			case "SETPREF":
				String[] p = arg.split("\t", 2);
				commitPreference(unescape(p[0]), p.length > 1 ? unescape(p[1]) : "");
				emit("END");
				break;
			case "STACK":
				stack();
				break;
			case "EXEC":
				m_interrupt = false;
				String text = unescape(arg.substring(2));
				if (arg.charAt(0) == '1' && !text.isBlank())
					recall(text);
				String resume = execute(text);
				if (resume != null && nested)
					return resume;
				if (!nested)
					m_stepMode = 0;
				emit("PROMPT", prompt());
				break;
			default:
				break;
			}
		}
	}

	private void recall(String text) {
		m_recall.add(text);
		int size = Math.max(1, Integer.parseInt(m_prefs.get("IDL_RBUF_SIZE").trim()));
		while (m_recall.size() > size)
			m_recall.remove(0);
	}

	private void setPreference(String name, String value) {
		m_prefs.put(name, value);
		if (name.equals("IDL_PROMPT"))
			sys("!PROMPT", Value.string(value));
		else if (name.equals("IDL_PATH"))
			sys("!PATH", Value.string(value));
	}

	/** The file of the preferences set through SETPREF, in the per-user directory. */
	private File preferenceFile() {
		return new File(userDir("", "pref", true, true), "idl.pref");
	}

	private Properties savedPreferences() {
		Properties saved = new Properties();
		try (Reader in = Files.newBufferedReader(preferenceFile().toPath(), StandardCharsets.UTF_8)) {
			saved.load(in);
		} catch (IOException e) {
			// none kept yet
		}
		return saved;
	}

	/** SETPREF: sets the preference and keeps it in the preference file. */
	private void commitPreference(String name, String value) {
		setPreference(name, value);
		Properties saved = savedPreferences();
		saved.setProperty(name, value);
		try (Writer out = Files.newBufferedWriter(preferenceFile().toPath(), StandardCharsets.UTF_8)) {
			saved.store(out, "IDL stand-in preferences");
		} catch (IOException e) {
			// not kept: the preference holds for this session
		}
	}

	private void getVariable(String name) {
		String n = name.trim().toUpperCase();
		Cell c = n.startsWith("!") ? m_sysvars.get(n) : top().m_vars.get(n);
		if (c == null || c.m_value == null)
			emit("NOVAR");
		else
			emit("VAR", String.valueOf(c.m_value.m_type), c.m_value.m_array ? "1" : "0",
					c.m_value.m_array ? c.m_value.format().trim() : c.m_value.text(0));
	}

	private String prompt() {
		return m_sysvars.get("!PROMPT").m_value.text(0);
	}

	private Frame top() {
		return m_frames.get(m_frames.size() - 1);
	}

	/** Runs a line typed at the prompt; returns the command when it resumes a stopped program. */
	private String execute(String text) {
		String t = text.trim();
		try {
			if (t.startsWith("."))
				return executive(t);
			if (t.startsWith("?")) {
				onlineHelp(t.substring(1).trim());
				return null;
			}
			for (Stmt s : Parser.parse(t, 0))
				run(s, top());
		} catch (IdlError e) {
			if (e.m_col > 0) {
				emit("ERR", t);
				emit("ERR", " ".repeat(e.m_col - 1) + "^");
				emit("ERR", "% " + e.getMessage());
			} else
				report(e);
		} catch (IndexOutOfBoundsException e) {
			report(new IdlError("Incorrect number of arguments."));
		} catch (StackOverflowError e) {
			report(new IdlError("Program code area full."));
		} catch (Return r) {
			// RETURN at the main level ends the command
		}
		return null;
	}

	private void report(IdlError e) {
		emit("ERR", "% " + e.getMessage());
		for (int i = m_frames.size() - 1; i >= 0; i--)
			emit("ERR", (i == m_frames.size() - 1 ? "% Execution halted at: " : "%                       ") + where(m_frames.get(i)));
	}

	private static String where(Frame f) {
		return f.name() + (f.m_line > 0 ? " " + f.m_line : "") + (f.m_routine != null ? " " + f.m_routine.m_file : "");
	}

	private String executive(String t) {
		String[] parts = t.split("\\s+", 2);
		String rest = parts.length > 1 ? parts[1].trim() : "";
		switch (parts[0].toUpperCase()) {
		case ".COMPILE":
		case ".COM":
			for (String name : fileNames(rest))
				compile(name);
			return null;
		case ".GO":
			if (m_main == null)
				throw new IdlError("Main program not compiled.");
			Frame main = m_frames.get(0);
			main.m_routine = m_main;
			try {
				for (Stmt s : m_main.m_body)
					run(s, main);
			} finally {
				main.m_routine = null;
				main.m_line = 0;
			}
			return null;
		case ".RESET_SESSION":
		// Both resets do the same here. In IDL, .FULL_RESET_SESSION also removes the routines
		// loaded from DLMs.
		case ".FULL_RESET_SESSION":
			resetSession();
			emit("RESET");
			if (m_suspended > 0)
				throw new RetAll();
			return null;
		case ".CONTINUE":
		case ".C":
		case ".STEP":
		case ".S":
		case ".STEPOVER":
		case ".SO":
		case ".OUT":
		case ".O":
			if (m_suspended == 0)
				throw new IdlError("Can't continue from this point.");
			return parts[0].toUpperCase();
		case ".EDIT":
			for (String name : fileNames(rest))
				emit("OPEN", file(name, true).getPath());
			return null;
		default:
			throw new IdlError("Syntax error.");
		}
	}

	private static List<String> fileNames(String text) {
		List<String> names = new ArrayList<>();
		StringBuilder b = new StringBuilder();
		char quote = 0;
		for (char c : (text + " ").toCharArray()) {
			if (quote != 0 && c == quote)
				quote = 0;
			else if (quote == 0 && (c == '\'' || c == '"'))
				quote = c;
			else if (quote == 0 && (c == ' ' || c == ',')) {
				if (b.length() > 0)
					names.add(b.toString());
				b.setLength(0);
			} else
				b.append(c);
		}
		return names;
	}

	/** A .pro file by name: relative to the working directory, else found on !PATH. */
	private File file(String name, boolean mayBeMissing) {
		String n = name.toLowerCase().endsWith(".pro") ? name : name + ".pro";
		File f = new File(n);
		if (!f.isAbsolute())
			f = new File(m_cwd, n);
		if (!f.isFile() && new File(n).getParent() == null) {
			for (String dir : m_sysvars.get("!PATH").m_value.text(0).split(File.pathSeparator)) {
				File candidate = new File(dir, n);
				if (candidate.isFile())
					return new File(canonical(candidate));
			}
		}
		if (!f.isFile() && !mayBeMissing)
			throw new IdlError("Error opening file. File: " + n);
		return new File(canonical(f));
	}

	private static String canonical(File f) {
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}

	private void compile(String name) {
		File f = file(name, false);
		String path = f.getPath();
		List<String> lines;
		try {
			lines = Files.readAllLines(f.toPath());
		} catch (IOException e) {
			throw new IdlError("Error opening file. File: " + path);
		}
		emit("COMPILE", path);
		Routine current = null;
		Routine main = new Routine();
		main.m_name = "$MAIN$";
		main.m_file = path;
		int errors = 0;
		boolean ended = false;
		String module = main.m_name;
		for (int i = 0; i < lines.size(); i++) {
			int lineNumber = i + 1;
			String raw = Parser.stripComment(lines.get(i)).stripTrailing();
			while (raw.endsWith("$") && i + 1 < lines.size())
				raw = raw.substring(0, raw.length() - 1) + " " + Parser.stripComment(lines.get(++i)).stripTrailing();
			String text = raw.trim();
			if (text.isEmpty())
				continue;
			String first = text.split("[\\s,]", 2)[0].toUpperCase();
			try {
				if (current == null && (first.equals("PRO") || first.equals("FUNCTION"))) {
					current = header(text, first.equals("FUNCTION"), path);
				} else if (first.equals("END") && text.length() == 3) {
					Routine done = current != null ? current : main;
					if (!done.m_error && (done != main || !main.m_body.isEmpty())) {
						if (done == main)
							m_main = main;
						else
							m_routines.put((done.m_function ? "F:" : "P:") + done.m_name, done);
						emit("OUT", "% Compiled module: " + done.m_name + ".");
					}
					ended = current == null;
					if (ended)
						break;
					current = null;
				} else {
					(current != null ? current : main).m_body.addAll(Parser.parse(raw, lineNumber));
				}
			} catch (IdlError e) {
				errors++;
				(current != null ? current : main).m_error = true;
				module = current != null ? current.m_name : main.m_name;
				syntaxError(path, lineNumber, Math.max(1, e.m_col), raw, e.getMessage());
			}
		}
		if (current != null || !main.m_body.isEmpty() && !ended) {
			errors++;
			module = current != null ? current.m_name : main.m_name;
			syntaxError(path, lines.size(), 1, "", "End of file encountered before end of program.");
		}
		if (errors > 0)
			emit("ERR", "% " + errors + " Compilation error(s) in module " + module + ".");
	}

	private void syntaxError(String path, int line, int col, String text, String message) {
		emit("ERR", text);
		emit("ERR", " ".repeat(col - 1) + "^");
		emit("ERR", "% " + message);
		emit("ERR", "  At: " + path + ", Line " + line);
		emit("COMPERR", path, String.valueOf(line), String.valueOf(col), message);
	}

	/** Parses "PRO name, p1, KEY=k" into a routine with its parameters and keywords. */
	private static Routine header(String text, boolean function, String file) {
		Routine r = new Routine();
		r.m_function = function;
		r.m_file = file;
		String[] parts = text.substring(function ? 8 : 3).split(",");
		r.m_name = parts[0].trim().toUpperCase();
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim().toUpperCase();
			int eq = p.indexOf('=');
			String name = eq < 0 ? p : p.substring(eq + 1).trim();
			if (!name.matches("[A-Z_][A-Z0-9_$]*")) {
				IdlError e = new IdlError("Syntax error.");
				e.m_col = text.indexOf(parts[i].trim()) + 1;
				throw e;
			}
			if (i > 0 && eq < 0)
				r.m_params.add(name);
			else if (i > 0)
				r.m_keywords.put(p.substring(0, eq).trim(), name);
		}
		return r;
	}

	private void run(Stmt s, Frame f) {
		if (s.m_line > 0)
			f.m_line = s.m_line;
		if (s.m_line > 0 && f.m_routine != null)
			f.m_routine.m_ran.add(s.m_line);
		String reason = stopReason(s, f);
		if (reason != null)
			stop(reason, f);
		while (true) {
			try {
				execute(s, f);
				return;
			} catch (IdlError e) {
				if (s.m_line == 0 || f.m_routine == null)
					throw e;
				report(e);
				stop("error", f);
			}
		}
	}

	/** Why the program stops before the statement (interrupt, step, breakpoint), or null. */
	private String stopReason(Stmt s, Frame f) {
		if (m_interrupt) {
			m_interrupt = false;
			return "interrupt";
		}
		if (s.m_line == 0 || f.m_routine == null)
			return null;
		int depth = m_frames.size();
		if (m_stepMode == 1 || m_stepMode == 2 && depth <= m_stepDepth || m_stepMode == 3 && depth < m_stepDepth)
			return "step";
		for (Breakpoint b : new ArrayList<>(m_breakpoints)) {
			if (b.m_line != s.m_line || !b.m_file.equals(f.m_routine.m_file))
				continue;
			try {
				if (b.m_condition != null && !eval(Parser.parse("_ = " + b.m_condition, 0).get(0).m_b, f).isTrue())
					continue;
			} catch (IdlError e) {
				continue;
			}
			if (++b.m_hits < b.m_after)
				continue;
			if (b.m_once)
				m_breakpoints.remove(b);
			return b.m_once ? "once" : "breakpoint";
		}
		return null;
	}

	/** Stops before a statement: serves commands until one resumes, then sets up the stepping. */
	private void stop(String reason, Frame f) {
		m_stepMode = 0;
		if (reason.equals("breakpoint") || reason.equals("once"))
			emit("OUT", "% Breakpoint at: " + where(f));
		else if (reason.equals("step"))
			emit("OUT", "% Stepped to: " + where(f));
		else if (reason.equals("interrupt"))
			emit("ERR", "% Interrupted at: " + where(f));
		emit("STOP", reason, f.m_routine != null ? f.m_routine.m_file : "", String.valueOf(f.m_line));
		String resume;
		m_suspended++;
		try {
			resume = loop(true);
		} finally {
			m_suspended--;
		}
		m_stepMode = resume.matches("\\.S|\\.STEP") ? 1 : resume.matches("\\.SO|\\.STEPOVER") ? 2 : resume.matches("\\.O|\\.OUT") ? 3 : 0;
		m_stepDepth = m_frames.size();
	}

	private void execute(Stmt s, Frame f) {
		switch (s.m_kind) {
		case Stmt.ASSIGN:
			assign(s.m_a, eval(s.m_b, f), f);
			break;
		case Stmt.CALL:
			long start = System.nanoTime();
			call(s.m_name, s.m_args, f);
			system(s.m_name, false, start);
			break;
		case Stmt.IF:
			if (eval(s.m_a, f).isTrue())
				run(s.m_then, f);
			else if (s.m_else != null)
				run(s.m_else, f);
			break;
		default:
			Value from = eval(s.m_a, f), to = eval(s.m_b, f);
			double step = s.m_c == null ? 1 : eval(s.m_c, f).num(0);
			int type = Math.max(from.m_type, Value.INT);
			for (double i = from.num(0); step > 0 ? i <= to.num(0) : i >= to.num(0); i += step) {
				cell(f, s.m_name).m_value = Value.number(type, i);
				run(s.m_then, f);
			}
		}
	}

	private static Cell cell(Frame f, String name) {
		return f.m_vars.computeIfAbsent(name, n -> new Cell(null));
	}

	private Value eval(Expr e, Frame f) {
		switch (e.m_kind) {
		case Expr.LIT:
			return e.m_value;
		case Expr.VAR:
			Cell c = f.m_vars.get(e.m_name);
			if (c == null || c.m_value == null)
				throw new IdlError("Variable is undefined: " + e.m_name + ".");
			return c.m_value;
		case Expr.SYS:
			return sysvar(e.m_name).m_value;
		case Expr.INDEX:
			return index(eval(e.m_a, f), e.m_b, f);
		case Expr.FIELD:
			return eval(e.m_a, f).field(e.m_name);
		case Expr.CALL:
			Cell var = f.m_vars.get(e.m_name);
			if (var != null && var.m_value != null && !e.m_args.isEmpty())
				return index(var.m_value, e.m_args.get(0).m_expr, f);
			long start = System.nanoTime();
			Value result = function(e.m_name, e.m_args, f);
			system(e.m_name, true, start);
			return result;
		case Expr.BIN:
			return Value.binary(e.m_name, eval(e.m_a, f), eval(e.m_b, f));
		case Expr.UN:
			return Value.unary(e.m_name, eval(e.m_a, f));
		case Expr.ARRAY:
			Value[] items = new Value[e.m_items.size()];
			for (int i = 0; i < items.length; i++)
				items[i] = eval(e.m_items.get(i), f);
			return Value.array(items);
		case Expr.STRUCT:
			Value[] fields = new Value[e.m_items.size()];
			for (int i = 0; i < fields.length; i++)
				fields[i] = eval(e.m_items.get(i), f);
			return Value.struct(e.m_tags.toArray(new String[0]), fields);
		default:
			throw new IdlError("Syntax error.");
		}
	}

	private Cell sysvar(String name) {
		Cell c = m_sysvars.get(name);
		if (c == null)
			throw new IdlError("Not a legal system variable: " + name + ".");
		return c;
	}

	/** The subscripts that an index expression selects from a value of the given size. */
	private int[] subscripts(Expr sub, int size, Frame f) {
		if (sub.m_kind == Expr.ALL)
			return range(0, size - 1);
		if (sub.m_kind == Expr.RANGE)
			return range((int) eval(sub.m_a, f).num(0), sub.m_b == null ? size - 1 : (int) eval(sub.m_b, f).num(0));
		Value v = eval(sub, f);
		int[] idx = new int[v.size()];
		for (int i = 0; i < idx.length; i++)
			idx[i] = (int) v.num(i);
		return idx;
	}

	private static int[] range(int low, int high) {
		if (high < low)
			throw new IdlError("Subscript range values of the form low:high must be >= 0, < size, with low <= high.");
		int[] idx = new int[high - low + 1];
		for (int i = 0; i < idx.length; i++)
			idx[i] = low + i;
		return idx;
	}

	private Value index(Value v, Expr sub, Frame f) {
		int[] idx = subscripts(sub, v.size(), f);
		boolean scalar = sub.m_kind != Expr.ALL && sub.m_kind != Expr.RANGE && !eval(sub, f).m_array;
		if (scalar)
			return v.element(idx[0]);
		Value[] items = new Value[idx.length];
		for (int i = 0; i < idx.length; i++)
			items[i] = v.element(idx[i]);
		return Value.array(items);
	}

	private void assign(Expr target, Value v, Frame f) {
		switch (target.m_kind) {
		case Expr.VAR:
			cell(f, target.m_name).m_value = v;
			break;
		case Expr.SYS:
			Cell c = sysvar(target.m_name);
			if (m_readOnly.contains(target.m_name))
				throw new IdlError("Attempt to write to a readonly variable: " + target.m_name + ".");
			if (c.m_value.m_type == Value.STRING && v.m_type != Value.STRING)
				v = Value.string(v.text(0));
			c.m_value = v;
			break;
		case Expr.FIELD:
			assign(target.m_a, eval(target.m_a, f).withField(target.m_name, v), f);
			break;
		case Expr.CALL:
			if (target.m_args.size() != 1 || f.m_vars.get(target.m_name) == null)
				throw new IdlError("Expression must be named variable in this context: <" + target.m_name + ">.");
			Expr var = new Expr(Expr.VAR);
			var.m_name = target.m_name;
			Expr x = new Expr(Expr.INDEX);
			x.m_a = var;
			x.m_b = target.m_args.get(0).m_expr;
			assign(x, v, f);
			break;
		default:
			Value old = eval(target.m_a, f);
			int[] idx = subscripts(target.m_b, old.size(), f);
			for (int i = 0; i < idx.length; i++)
				old = old.withElement(idx[i], v.element(v.m_array ? i : 0));
			assign(target.m_a, old, f);
		}
	}

	/** The cell that an argument passes: a named variable by reference, anything else by value. */
	private Cell reference(Expr e, Frame f) {
		return e.m_kind == Expr.VAR ? cell(f, e.m_name) : new Cell(eval(e, f));
	}

	private static List<Expr> positional(List<Arg> args) {
		List<Expr> list = new ArrayList<>();
		for (Arg a : args)
			if (a.m_keyword == null)
				list.add(a.m_expr);
		return list;
	}

	/**
	 * A keyword counts as set whenever it is written, so ONCE=0 or CLEAR=0 act as set, while in
	 * IDL a keyword given as zero is not set. The first keyword the name abbreviates is taken,
	 * without IDL's error on ambiguous abbreviations.
	 */
	private static Expr keyword(List<Arg> args, String name) {
		for (Arg a : args)
			if (a.m_keyword != null && name.startsWith(a.m_keyword))
				return a.m_expr;
		return null;
	}

	private void call(String name, List<Arg> args, Frame f) {
		List<Expr> pos = positional(args);
		switch (name) {
		// Only positional arguments are printed, and FORMAT and the other PRINT keywords are
		// ignored, while IDL applies them.
		case "PRINT":
			print(pos, f);
			return;
		case "HELP":
			if (keyword(args, "BREAKPOINTS") != null) {
				emit("OUT", "Breakpoints:");
				for (Breakpoint b : m_breakpoints)
					emit("OUT", String.format("%5d  %s", b.m_line, b.m_file) + (b.m_condition != null ? "  CONDITION=" + b.m_condition : "")
							+ (b.m_after > 1 ? "  AFTER=" + b.m_after : "") + (b.m_once ? "  ONCE" : ""));
				return;
			}
			help(pos, keyword(args, "RECALL_COMMANDS") != null, f);
			return;
		case "CD":
			Expr current = keyword(args, "CURRENT");
			if (current != null)
				assign(current, Value.string(m_cwd), f);
			if (!pos.isEmpty() || current == null) {
				File dir = new File(pos.isEmpty() ? System.getProperty("user.home") : eval(pos.get(0), f).text(0));
				if (!dir.isAbsolute())
					dir = new File(m_cwd, dir.getPath());
				if (!dir.isDirectory())
					throw new IdlError("CD: Unable to change current directory to: " + dir.getPath() + ".");
				m_cwd = canonical(dir);
				emit("CWD", m_cwd);
			}
			return;
		case "DELVAR":
			if (f != m_frames.get(0))
				throw new IdlError("DELVAR: Routine can only be called from the main level.");
			for (Expr e : pos)
				if (e.m_kind == Expr.VAR)
					f.m_vars.remove(e.m_name);
			return;
		case "DEFSYSV":
			String sys = eval(pos.get(0), f).text(0).toUpperCase();
			if (!sys.startsWith("!"))
				throw new IdlError("DEFSYSV: System variable name must begin with '!'.");
			// The third argument of DEFSYSV is ignored, so a new system variable never becomes
			// read-only. IDL's DEFSYSV makes it read-only when that argument is set.
			if (pos.size() > 1 && !m_readOnly.contains(sys))
				sys(sys, eval(pos.get(1), f));
			return;
		// Each variable gets its own READ request and reply line. IDL's READ takes the values for
		// several variables from one input line and honours FORMAT, which is ignored here.
		case "READ":
			Expr prompt = keyword(args, "PROMPT");
			for (Expr e : pos) {
				emit("READ", prompt != null ? eval(prompt, f).text(0) : ": ");
				String input = take("INPUT");
				Value old = e.m_kind == Expr.VAR && cell(f, e.m_name).m_value != null ? eval(e, f) : null;
				if (old != null && old.m_type == Value.STRING)
					assign(e, Value.string(input), f);
				else
					assign(e, Value.number(old == null ? Value.FLOAT : old.m_type, Value.string(input).num(0)), f);
			}
			return;
		case "BREAKPOINT":
			String file = file(eval(pos.get(0), f).text(0), true).getPath();
			int line = (int) eval(pos.get(1), f).num(0);
			m_breakpoints.removeIf(b -> b.m_file.equals(file) && b.m_line == line);
			if (keyword(args, "CLEAR") == null) {
				Breakpoint b = new Breakpoint();
				b.m_file = file;
				b.m_line = line;
				Expr condition = keyword(args, "CONDITION"), after = keyword(args, "AFTER");
				b.m_condition = condition != null ? eval(condition, f).text(0) : null;
				b.m_after = after != null ? (int) eval(after, f).num(0) : 0;
				b.m_once = keyword(args, "ONCE") != null;
				m_breakpoints.add(b);
			}
			return;
		case "RETALL":
			throw new RetAll();
		case "RETURN":
			throw new Return(pos.isEmpty() ? null : eval(pos.get(0), f));
		case "COMPILE_OPT":
			return;
		case "PROFILER":
			if (keyword(args, "REPORT") != null)
				profilerReport(eval(keyword(args, "FILENAME"), f).text(0));
			else if (keyword(args, "RESET") != null)
				m_profile.clear();
			else if (keyword(args, "SYSTEM") != null)
				m_profileSystem = keyword(args, "CLEAR") == null;
			else
				m_profileUser = keyword(args, "CLEAR") == null;
			return;
		// This only prints a line. It shows no dialog and looks for no updates, while IDL's
		// DIALOG_CHECK_UPDATES does.
		case "DIALOG_CHECK_UPDATES":
			emit("OUT", "IDL stand-in " + RELEASE + " is installed; it has no update site to check.");
			return;
		// This writes a Java-serialized map of names to values and routines, not IDL's save file
		// format. Only this interpreter's RESTORE reads these files, and it cannot read files
		// written by IDL's SAVE.
		case "SAVE":
			Map<String, Object> saved = new LinkedHashMap<>();
			boolean routines = keyword(args, "ROUTINES") != null;
			for (Expr e : pos)
				saved.put(e.m_name, eval(e, f));
			if (pos.isEmpty() && (!routines || keyword(args, "VARIABLES") != null))
				for (Map.Entry<String, Cell> v : f.m_vars.entrySet())
					if (v.getValue().m_value != null)
						saved.put(v.getKey(), v.getValue().m_value);
			if (routines)
				saved.putAll(m_routines);
			Expr to = keyword(args, "FILENAME");
			File saveFile = new File(m_cwd).toPath().resolve(to == null ? "idlsave.dat" : eval(to, f).text(0)).toFile();
			try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(saveFile.toPath()))) {
				out.writeObject(saved);
			} catch (IOException e) {
				throw new IdlError("SAVE: Error opening file. File: " + saveFile.getPath());
			}
			return;
		case "RESOLVE_ALL":
			Set<String> unresolved = new TreeSet<>();
			for (int count = -1; count != m_routines.size();) {
				count = m_routines.size();
				for (Routine r : new ArrayList<>(m_routines.values()))
					for (Stmt s : r.m_body)
						resolve(s, unresolved);
			}
			if (!unresolved.isEmpty() && keyword(args, "CONTINUE_ON_ERROR") == null)
				throw new IdlError("RESOLVE_ALL: Unable to resolve: " + String.join(", ", unresolved) + ".");
			return;
		case "RESTORE":
		case "_IDLITOPENSAV":
		case "_IDLITOPENISV":
			restore(eval(pos.get(0), f).text(0), !name.equals("RESTORE") || keyword(args, "VERBOSE") != null);
			return;
		// This reads the file's raw bytes into a byte array, whatever the file's format. IDL's
		// IOPEN reads images and other data through its format readers.
		case "IOPEN":
			File data = new File(m_cwd).toPath().resolve(eval(pos.get(0), f).text(0)).toFile();
			double[] bytes = new double[(int) data.length()];
			try {
				byte[] read = Files.readAllBytes(data.toPath());
				for (int i = 0; i < read.length; i++)
					bytes[i] = read[i] & 0xff;
			} catch (IOException e) {
				throw new IdlError("IOPEN: Unable to read file: " + data.getPath());
			}
			if (pos.size() > 1)
				assign(pos.get(1), Value.numbers(Value.BYTE, bytes), f);
			else
				cell(m_frames.get(0), data.getName().replaceFirst("\\.[^.]*$", "").toUpperCase().replaceAll("[^A-Z0-9_$]", "_")
						.replaceFirst("^([0-9$])", "_$1")).m_value = Value.numbers(Value.BYTE, bytes);
			return;
		case "EXIT":
			emit("EXITING");
			System.exit(0);
			return;
		default:
			Routine r = routine(name, false);
			if (r == null)
				throw new IdlError("Attempt to call undefined procedure: '" + name + "'.");
			invoke(r, args, f);
		}
	}

	private Value function(String name, List<Arg> args, Frame f) {
		List<Expr> pos = positional(args);
		switch (name) {
		case "N_ELEMENTS":
			Expr e = pos.get(0);
			boolean undefined = e.m_kind == Expr.VAR && (f.m_vars.get(e.m_name) == null || f.m_vars.get(e.m_name).m_value == null);
			return Value.number(Value.LONG, undefined ? 0 : eval(e, f).size());
		case "TEMPORARY":
			Value v = eval(pos.get(0), f);
			if (pos.get(0).m_kind == Expr.VAR)
				f.m_vars.get(pos.get(0).m_name).m_value = null;
			return v;
		case "STRTRIM":
			Value s = eval(pos.get(0), f);
			int mode = pos.size() > 1 ? (int) eval(pos.get(1), f).num(0) : 0;
			String[] out = new String[s.size()];
			for (int i = 0; i < out.length; i++) {
				String t = s.m_type == Value.STRING ? s.m_str[i] : Value.formatNumber(s.m_type, s.m_num[i]);
				out[i] = mode == 0 ? t.stripTrailing() : mode == 1 ? t.stripLeading() : t.strip();
			}
			return s.m_array ? Value.strings(out) : Value.string(out[0]);
		// This returns one string: the lines not run and the lines run, joined by a colon. IDL's
		// CODE_COVERAGE returns an array of line numbers instead: those not run, or with EXECUTED
		// those run.
		case "CODE_COVERAGE":
			String routine = eval(pos.get(0), f).text(0).toUpperCase();
			Routine cov = routine.equals("$MAIN$") ? m_main : m_routines.get((keyword(args, "FUNCTION") != null ? "F:" : "P:") + routine);
			if (cov == null)
				return Value.string("");
			Set<Integer> notRun = cov.lines();
			notRun.removeAll(cov.m_ran);
			return Value.string(join(notRun) + ":" + join(cov.m_ran));
		// The formatted arguments are concatenated, and the FORMAT keyword is not read, while
		// IDL's STRING applies it.
		case "STRING":
			StringBuilder b = new StringBuilder();
			for (Expr x : pos)
				b.append(eval(x, f).format());
			return Value.string(b.toString());
		case "GET_KBRD":
			boolean wait = pos.isEmpty() || eval(pos.get(0), f).isTrue();
			emit("KEY", wait ? "1" : "0");
			return Value.string(take("KEY"));
		case "STRJOIN":
			Value parts = eval(pos.get(0), f);
			String[] joined = new String[parts.size()];
			for (int i = 0; i < joined.length; i++)
				joined[i] = parts.text(i);
			return Value.string(String.join(pos.size() > 1 ? eval(pos.get(1), f).text(0) : "", joined));
		case "ROUTINE_INFO":
			boolean functions = keyword(args, "FUNCTIONS") != null;
			return Value.strings((keyword(args, "SYSTEM") != null ? systemRoutines(functions) : compiled(functions)).split(" "));
		// This creates the directory and returns this one path. IDL's APP_USER_DIR_QUERY only
		// returns directories that already exist and match.
		case "APP_USER_DIR_QUERY":
			return Value.strings(new String[] { userDir(eval(pos.get(0), f).text(0).toLowerCase(), eval(pos.get(1), f).text(0).toLowerCase(),
					keyword(args, "RESTRICT_IDL_RELEASE") != null, keyword(args, "RESTRICT_FAMILY") != null).getPath() });
		case "IDLNOTIFY":
			String[] texts = new String[3];
			for (int i = 0; i < 3; i++)
				texts[i] = i < pos.size() ? eval(pos.get(i), f).text(0) : "";
			emit("NOTIFY", texts);
			return Value.number(Value.LONG, Value.string(take("RESULT")).num(0));
		default:
			Routine r = routine(name, true);
			if (r == null)
				throw new IdlError("Attempt to call undefined function: '" + name + "'.");
			Value result = invoke(r, args, f);
			if (result == null)
				throw new IdlError("Function " + name + " did not return a value.");
			return result;
		}
	}

	/** A compiled routine, compiled first from NAME.pro in the working directory or on !PATH. */
	private Routine routine(String name, boolean function) {
		String key = (function ? "F:" : "P:") + name;
		if (!m_routines.containsKey(key) && file(name.toLowerCase(), true).isFile())
			compile(name.toLowerCase());
		return m_routines.get(key);
	}

	private Value invoke(Routine r, List<Arg> args, Frame caller) {
		Frame f = new Frame(r);
		int n = 0;
		for (Arg a : args) {
			String var;
			if (a.m_keyword != null) {
				var = null;
				// When an abbreviation fits several keywords of the routine, the last one in
				// declaration order gets the argument. IDL instead rejects the call as an
				// ambiguous keyword abbreviation.
				for (Map.Entry<String, String> k : r.m_keywords.entrySet())
					if (k.getKey().startsWith(a.m_keyword))
						var = k.getValue();
				if (var == null)
					throw new IdlError("Keyword " + a.m_keyword + " not allowed in call to: " + r.m_name);
			} else {
				if (n >= r.m_params.size())
					throw new IdlError(r.m_name + ": Incorrect number of arguments.");
				var = r.m_params.get(n++);
			}
			f.m_vars.put(var, reference(a.m_expr, caller));
		}
		for (String p : r.m_params)
			cell(f, p);
		for (String k : r.m_keywords.values())
			cell(f, k);
		m_frames.add(f);
		long start = System.nanoTime(), outer = m_childTime;
		m_childTime = 0;
		try {
			for (Stmt s : r.m_body)
				run(s, f);
			return null;
		} catch (Return ret) {
			return ret.m_value;
		} finally {
			m_frames.remove(f);
			long time = System.nanoTime() - start;
			if (m_profileUser)
				count(r.m_name, false, time - m_childTime, m_childTime);
			m_childTime = outer + time;
		}
	}

	/** Counts a call of a system routine that took the time since start, when it was one. */
	private void system(String name, boolean function, long start) {
		long time = System.nanoTime() - start;
		if (m_profileSystem && !m_routines.containsKey((function ? "F:" : "P:") + name)) {
			count(name, true, time, 0);
			m_childTime += time;
		}
	}

	private void count(String name, boolean system, long self, long children) {
		Profile p = m_profile.computeIfAbsent(name, n -> new Profile());
		p.m_system = system;
		p.m_calls++;
		p.m_self += self;
		p.m_children += children;
	}

	/**
	 * Writes the profiler report: a title, the date, the column heads, then a line a routine with
	 * its calls, own and children's time in seconds, lines run and lines in all, 1 for a system
	 * routine, and its name.
	 */
	private void profilerReport(String fileName) {
		List<String> lines = new ArrayList<>();
		lines.add("IDL profiler report");
		lines.add(new java.util.Date().toString());
		lines.add("  Calls  Time  Children  Run  Lines  System  Module");
		for (Map.Entry<String, Profile> e : m_profile.entrySet()) {
			Profile p = e.getValue();
			Routine r = p.m_system ? null : m_routines.containsKey("P:" + e.getKey()) ? m_routines.get("P:" + e.getKey()) : m_routines.get("F:" + e.getKey());
			lines.add(String.format(Locale.ROOT, "  %d %.6f %.6f %d %d %d %s", p.m_calls, p.m_self / 1e9, p.m_children / 1e9,
					r == null ? 0 : r.m_ran.size(), r == null ? 0 : r.lines().size(), p.m_system ? 1 : 0, e.getKey()));
		}
		try {
			Files.write(new File(fileName).toPath(), lines);
		} catch (IOException e) {
			throw new IdlError("PROFILER: Error opening file. File: " + fileName);
		}
	}

	/** The per-user directory of an application (APP_USER_DIR_QUERY), created when missing. */
	private File userDir(String author, String app, boolean release, boolean family) {
		File dir = new File(HOME, ".idl/" + (author.isEmpty() ? "idl" : author) + "/" + app + (release ? "-" + RELEASE : "")
				+ (family ? "-" + m_sysvars.get("!VERSION").m_value.field("OS_FAMILY").text(0) : ""));
		dir.mkdirs();
		return dir;
	}

	/**
	 * "? topic": the topic's entry of the routine catalog, as the help viewer would show it;
	 * "? HELP_CONTENTS" lists the catalog's topics, one a line.
	 */
	private void onlineHelp(String topic) {
		boolean contents = topic.equalsIgnoreCase("HELP_CONTENTS");
		try {
			for (String line : Files.readAllLines(new File(m_idlDir, "catalog.txt").toPath())) {
				String[] words = line.trim().split("[\\s,;]+", 3);
				if (line.startsWith("#") || words.length < 2)
					continue;
				if (contents)
					emit("OUT", words[1]);
				else if (words[1].equalsIgnoreCase(topic)) {
					emit("OUT", line.substring(words[0].length()).trim());
					return;
				}
			}
			if (contents)
				return;
		} catch (IOException e) {
			// no catalog: no help
		}
		emit("ERR", "% No help found for: " + topic + ".");
	}

	/** The lines comma separated; as IDL gives -1 for no index, no lines give "-1". */
	private static String join(Set<Integer> lines) {
		StringBuilder b = new StringBuilder();
		for (int line : lines)
			b.append(b.length() > 0 ? "," : "").append(line);
		return b.length() > 0 ? b.toString() : "-1";
	}

	private void print(List<Expr> items, Frame f) {
		StringBuilder line = new StringBuilder();
		for (Expr e : items) {
			Value v = eval(e, f);
			for (int i = 0; i < v.size(); i++) {
				String piece = v.m_type == Value.STRUCT ? v.format()
						: v.m_type == Value.STRING ? (line.length() > 0 ? " " : "") + v.m_str[i] : Value.formatNumber(v.m_type, v.m_num[i]);
				if (line.length() > 0 && line.length() + piece.length() > m_width) {
					emit("OUT", line.toString());
					line.setLength(0);
				}
				line.append(piece);
			}
		}
		emit("OUT", line.toString());
	}

	private void help(List<Expr> items, boolean recall, Frame f) {
		if (recall) {
			emit("OUT", "Recall buffer length: " + m_recall.size());
			synchronized (m_recall) {
				for (int i = m_recall.size() - 1, n = 1; i >= 0; i--, n++)
					emit("OUT", String.format("%4d  %s", n, m_recall.get(i)));
			}
			return;
		}
		if (items.isEmpty()) {
			emit("OUT", "% At " + f.name() + (f.m_line > 0 ? " " + f.m_line : ""));
			for (Map.Entry<String, Cell> v : f.m_vars.entrySet())
				emit("OUT", String.format("%-16s%s", v.getKey(), v.getValue().m_value == null ? "UNDEFINED = <Undefined>" : v.getValue().m_value.describe()));
			emit("OUT", "Compiled Procedures:");
			emit("OUT", compiled(false));
			emit("OUT", "Compiled Functions:");
			emit("OUT", compiled(true));
			return;
		}
		for (Expr e : items) {
			String name = e.m_kind == Expr.VAR || e.m_kind == Expr.SYS ? e.m_name : "<Expression>";
			Value v = e.m_kind == Expr.VAR && (f.m_vars.get(e.m_name) == null || f.m_vars.get(e.m_name).m_value == null) ? null : eval(e, f);
			emit("OUT", String.format("%-16s%s", name, v == null ? "UNDEFINED = <Undefined>" : v.describe()));
		}
	}

	/** Answers STACK: the frames from the top, each with its variables, then the system variables. */
	private void stack() {
		emit("STACK", String.valueOf(m_suspended));
		for (int i = m_frames.size() - 1; i >= 0; i--) {
			Frame f = m_frames.get(i);
			emit("FRAME", String.valueOf(i + 1), f.name(), String.valueOf(f.m_line), f.m_routine != null ? f.m_routine.m_file : "");
			for (Map.Entry<String, Cell> v : f.m_vars.entrySet()) {
				boolean param = f.m_routine != null && (f.m_routine.m_params.contains(v.getKey()) || f.m_routine.m_keywords.containsValue(v.getKey()));
				variable(0, v.getKey(), v.getValue().m_value, param ? "p" : "");
			}
			if (i == 0) {
				emit("V", "0", "System Variables", "0", "c", "", "", "");
				for (Map.Entry<String, Cell> v : m_sysvars.entrySet())
					variable(1, v.getKey(), v.getValue().m_value, m_readOnly.contains(v.getKey()) ? "r" : "");
			}
		}
		emit("END");
	}

	/** One variable line (depth, name, type, flags, value, detail, common block), then its elements or fields. */
	private void variable(int depth, String name, Value v, String flags) {
		if (v == null) {
			emit("V", String.valueOf(depth), name, "0", flags, "<Undefined>", "<Undefined>", "");
			return;
		}
		String text = v.m_type == Value.STRUCT ? "<Anonymous>" : v.m_array ? "Array[" + v.size() + "]" : v.text(0);
		emit("V", String.valueOf(depth), name, String.valueOf(v.m_type), flags + (v.m_array ? "a" : ""), text,
				v.m_array || v.m_type == Value.STRUCT ? v.format().trim() : text, "");
		if (v.m_type == Value.STRUCT)
			for (int i = 0; i < v.m_tags.length; i++)
				variable(depth + 1, v.m_tags[i], v.m_fields[i], "");
		else if (v.m_array)
			for (int i = 0; i < v.size(); i++)
				variable(depth + 1, "[" + i + "]", v.element(i), "");
	}

	/** The built-in procedures or functions, as the catalog of the IDL directory lists them. */
	private String systemRoutines(boolean functions) {
		List<String> names = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(new File(m_idlDir, "catalog.txt").toPath())) {
				String[] words = line.split("[\\s,;]+");
				if (words[0].equals(functions ? "function" : "pro") && !words[1].startsWith("."))
					names.add(words[1]);
			}
		} catch (IOException e) {
			throw new IdlError("ROUTINE_INFO: Unable to read the routine catalog: " + e.getMessage());
		}
		return String.join(" ", names);
	}

	/**
	 * RESOLVE_ALL: compiles from !PATH each routine that the statement calls and that is neither
	 * built in nor compiled; the names that no file defines are added to the unresolved ones.
	 */
	private void resolve(Object node, Set<String> unresolved) {
		String name = node instanceof Stmt && ((Stmt) node).m_kind == Stmt.CALL ? ((Stmt) node).m_name
				: node instanceof Expr && ((Expr) node).m_kind == Expr.CALL ? ((Expr) node).m_name : null;
		boolean function = node instanceof Expr;
		if (name != null && !(" " + systemRoutines(function) + " ").contains(" " + name + " ") && routine(name, function) == null)
			unresolved.add(name);
		List<Object> parts = new ArrayList<>();
		if (node instanceof Stmt) {
			Stmt s = (Stmt) node;
			parts.addAll(Arrays.asList(s.m_a, s.m_b, s.m_c, s.m_then, s.m_else));
			if (s.m_args != null)
				for (Arg a : s.m_args)
					parts.add(a.m_expr);
		} else if (node instanceof Expr) {
			Expr e = (Expr) node;
			parts.addAll(Arrays.asList(e.m_a, e.m_b));
			if (e.m_items != null)
				parts.addAll(e.m_items);
			if (e.m_args != null)
				for (Arg a : e.m_args)
					parts.add(a.m_expr);
		}
		for (Object part : parts)
			if (part != null)
				resolve(part, unresolved);
	}

	/** RESTORE: a SAVE file's variables into the main level, its routines among the compiled ones. */
	@SuppressWarnings("unchecked")
	private void restore(String name, boolean verbose) {
		File file = new File(m_cwd).toPath().resolve(name).toFile();
		Map<String, Object> saved;
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
			saved = (Map<String, Object>) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new IdlError("RESTORE: Error opening file. File: " + file.getPath());
		}
		for (Map.Entry<String, Object> e : saved.entrySet()) {
			Object item = e.getValue();
			if (item instanceof Routine)
				m_routines.put(e.getKey(), (Routine) item);
			else
				cell(m_frames.get(0), e.getKey()).m_value = (Value) item;
			if (verbose)
				emit("OUT", "% RESTORE: Restored " + (item instanceof Routine ? (((Routine) item).m_function ? "function: " : "procedure: ")
						+ ((Routine) item).m_name : "variable: " + e.getKey()) + ".");
		}
	}

	private String compiled(boolean functions) {
		List<String> names = new ArrayList<>();
		for (Routine r : m_routines.values())
			if (r.m_function == functions)
				names.add(r.m_name);
		Collections.sort(names);
		if (!functions)
			names.add(0, "$MAIN$");
		return String.join(" ", names);
	}

	/** Writes one message; in the protocol its fields are escaped and tab separated. */
	private void emit(String kind, String... fields) {
		if (m_ips) {
			StringBuilder b = new StringBuilder(kind);
			for (int i = 0; i < fields.length; i++)
				b.append(i == 0 ? ' ' : '\t').append(escape(fields[i]));
			synchronized (m_out) {
				m_out.println(b);
			}
		} else if (kind.equals("OUT")) {
			m_out.println(fields[0]);
		} else if (kind.equals("ERR")) {
			System.err.println(fields[0]);
		} else if (kind.equals("PROMPT") || kind.equals("READ")) {
			m_out.print(fields[0]);
			m_out.flush();
		}
	}

	static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				b.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n);
			} else
				b.append(c);
		}
		return b.toString();
	}
}
