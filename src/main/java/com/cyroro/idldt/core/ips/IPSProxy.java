/*
 * Runs the interpreter process and serializes all traffic with it. A daemon command thread starts
 * the process, reads to the first prompt, then takes queued requests one at a time. A second
 * daemon thread reads the process's output, splits each line into a message array and puts it on
 * m_replies. Whoever holds m_wire writes a request and consumes the replies: execute handles
 * events up to PROMPT, and query collects up to VAR, NOVAR or END. Out-of-turn lines take only
 * m_writeLock. State goes to the state listeners, output to m_log, and events to the GUI handler,
 * the command line and the debug target.
 */
package com.cyroro.idldt.core.ips;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.ICommandLineHandler;
import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.idldt.core.IGUIHandler;
import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.interpreter.ICompilerError;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateChangeListener;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker;
import com.cyroro.idldt.core.ips.messages.idltojava.Output;
import com.cyroro.idldt.core.ips.messages.javatoidl.JavaToIDLMessage;
import com.cyroro.idldt.core.projects.IDLProjectManager;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.jdml.ips.CompileErrorContext;
import com.cyroro.jdml.ips.IDLPreferencesDTO;
import com.cyroro.jdml.ips.IDLVariable;
import com.cyroro.jdml.ips.KeyboardEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;

/**
 * The connection to the IDL interpreter. It starts the interpreter as a separate process,
 * IDL_DIR/bin/idl -ips, from the IDL directory setting, runs the queued requests one after the
 * other on its command thread and tells the workbench what the interpreter does.
 * <p>
 * The protocol is one line per message, its fields tab separated, each with backslash, tab and
 * line ends escaped. Requests: EXEC flag command (flag 1 puts it in the interpreter's recall
 * buffer; a space, not a tab, follows the flag), GETVAR name, GETPREFS, SETPREF name value,
 * STACK, EXIT; and, out of turn, INPUT
 * line, KEY character, RESULT n, ABORT, TTY width height, CLEARRECALL. The interpreter answers a
 * command with OUT and ERR lines and events (CWD, COMPILE, COMPERR, READ, KEY, NOTIFY, OPEN, HELP,
 * RESET, STOP, EXITING) up to PROMPT; a query with VAR or NOVAR, or with PREF, or STACK, FRAME and
 * V lines, up to END.
 */
public class IPSProxy implements IIPSProxy {

	/**
	 * A sentinel compared by identity. The reader adds it when the stream ends, and next puts it
	 * back so every later take also sees the end.
	 */
	private static final String[] EOF = { "EOF" };

	/** The interpreter states; the names are those the console shows and compares. */
	private static final class State implements IInterpreterStateTracker {
		/**
		 * setState only ever receives these constants, so comparing with == is enough.
		 */
		static final String NOT_INITIALIZED = "Not Initialized", IDLE = "Idle", EXECUTING = "Executing", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				WAITING_LINE = "Waiting For IO Line", WAITING_KEY = "Waiting For Keyboard", BLOCKED = "Blocked"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		volatile String m_name = NOT_INITIALIZED;
		/**
		 * Set from a KEY event: "KEY 0" makes it true, and any other value false.
		 */
		volatile boolean m_bufferedKeys;

		public boolean isInitialized() {
			return m_name != NOT_INITIALIZED;
		}

		public boolean isIdle() {
			return m_name == IDLE;
		}

		public boolean isBlocked() {
			return m_name == BLOCKED;
		}

		public boolean isExpectingKey() {
			return m_name == WAITING_KEY;
		}

		public boolean isExpectingTextLine() {
			return m_name == WAITING_LINE;
		}

		public boolean useBufferedKeys() {
			return m_bufferedKeys;
		}

		public boolean isKeyValid(KeyboardEvent e) {
			return isExpectingKey() && e != null && e.getCharacter() != 0;
		}

		public String getStateName() {
			return m_name;
		}
	}

	/** A wait of at most some milliseconds, true when what it waits for has come. */
	private interface Wait {
		boolean tryFor(long millis) throws InterruptedException;
	}

	/** A queued request and whether it is done. */
	private static final class Request {
		final JavaToIDLMessage m_message;
		final CountDownLatch m_done = new CountDownLatch(1);

		Request(JavaToIDLMessage message) {
			m_message = message;
		}
	}

	/** Keeps the output that arrives before a console shows it, and hands it over. */
	private final class PendingOutput implements IOutputLogHandler {
		/**
		 * Buffers output until a real handler is set; transfer then replays it in order and clears
		 * it.
		 */
		private final List<Output> m_output = new ArrayList<Output>();

		public synchronized void idlOutput(int context, String s) {
			m_output.add(new Output(context, s));
		}

		public void idlOutput(Output msg) {
			idlOutput(msg.getContext(), msg.getString());
		}

		public void echoAfterPrompt(String cmd) {
			// Uses the prompt current at the time, e.g. "IDL> print, 1\n".
			idlOutput(0, m_prompt + cmd + "\n"); //$NON-NLS-1$
		}

		public synchronized void transfer(IOutputLogHandler log) {
			for (Output o : m_output)
				log.idlOutput(o);
			m_output.clear();
		}
	}

	/**
	 * Held for a whole request-and-answer exchange, so replies are never split between two
	 * readers. It is reentrant, so execute can run the STACK query while holding it.
	 */
	private final ReentrantLock m_wire = new ReentrantLock();
	/**
	 * Only keeps whole lines from interleaving. Out-of-turn messages take this lock but not
	 * m_wire.
	 */
	private final Object m_writeLock = new Object();
	private final BlockingQueue<Request> m_queue = new LinkedBlockingQueue<Request>();
	/**
	 * Counts queued requests not yet finished; isIDLAvailable needs zero.
	 */
	private final AtomicInteger m_pending = new AtomicInteger();
	private final State m_state = new State();
	private final List<ServerReadyListener> m_readyListeners = new ArrayList<ServerReadyListener>();
	private final List<IDLNotifyListener> m_notifyListeners = new CopyOnWriteArrayList<IDLNotifyListener>();
	private final List<IInterpreterStateChangeListener> m_stateListeners = new CopyOnWriteArrayList<IInterpreterStateChangeListener>();
	private final Map<String, Long> m_compileTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * Replaced at each connect. A reader of an earlier process keeps its own queue, so its late
	 * lines and EOF never reach the new one, and read compares against this field to learn whether
	 * it is current.
	 */
	private volatile BlockingQueue<String[]> m_replies = new LinkedBlockingQueue<String[]>();
	private volatile Process m_process;
	private volatile Writer m_writer;
	private volatile Thread m_worker;
	/**
	 * Counted down when connect ends, whether it succeeded or failed; other threads wait on it in
	 * awaitStarted.
	 */
	private volatile CountDownLatch m_started = new CountDownLatch(1);
	private volatile boolean m_initialized;
	private volatile boolean m_stopping;
	private volatile String m_prompt = "IDL> "; //$NON-NLS-1$
	private volatile String m_cwd = ""; //$NON-NLS-1$
	private volatile IOutputLogHandler m_log = new PendingOutput();
	private volatile IGUIHandler m_gui;
	private volatile ICommandLineHandler m_commandLine;
	private volatile CommandHistory m_history;
	private volatile IDLDebugTarget m_target;

	/**
	 * Starts the interpreter on the command thread; requests queued before it is up wait for it.
	 *
	 * @param history The command history, kept in a file.
	 */
	synchronized void start(CommandHistory history) {
		// A second start while the thread runs does nothing.
		if (m_worker != null)
			return;
		m_history = history;
		m_stopping = false;
		// A fresh latch makes waiters after a restart wait for the new connect.
		m_started = new CountDownLatch(1);
		m_worker = new Thread(this::work, "IDL command thread"); //$NON-NLS-1$
		m_worker.setDaemon(true);
		m_worker.start();
	}

	/**
	 * Ends the interpreter and the command thread.
	 */
	synchronized void shutdown() {
		// Set first so the reader does not report the ending process as gone, and so the work loop
		// ends.
		m_stopping = true;
		Process process = m_process;
		if (process != null) {
			// Asks the interpreter to exit, then gives it three seconds before destroying it.
			write("EXIT"); //$NON-NLS-1$
			try {
				if (!process.waitFor(3, TimeUnit.SECONDS))
					process.destroy();
			} catch (InterruptedException e) {
				process.destroy();
			}
		}
		// The interrupt wakes the thread from take, or from next, which then throws an
		// IllegalStateException that execute and query catch.
		if (m_worker != null)
			m_worker.interrupt();
		m_worker = null;
		m_process = null;
		m_initialized = false;
		setState(State.NOT_INITIALIZED);
		if (m_target != null)
			m_target.terminated();
		m_target = null;
		// Requests still queued never run. Their latches are released so synchronous callers stop
		// waiting, and m_pending drops by the same count.
		List<Request> left = new ArrayList<Request>();
		m_queue.drainTo(left);
		for (Request r : left)
			r.m_done.countDown();
		m_pending.addAndGet(-left.size());
	}

	private void work() {
		// If the start failed, the loop still drains requests. execute and query then return at
		// once, because awaitStarted finds no process.
		if (connect())
			ready();
		while (!m_stopping) {
			Request r;
			try {
				r = m_queue.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				// A failing request is logged so the thread keeps going. finally always releases
				// the waiter and the count.
				r.m_message.process();
			} catch (RuntimeException e) {
				IDLDTCorePlugin.log(e);
			} finally {
				m_pending.decrementAndGet();
				r.m_done.countDown();
			}
		}
	}

	/** Starts the process and reads up to its first prompt. */
	private boolean connect() {
		String dir = getIdlDir();
		File exe = new File(dir, "bin" + File.separator + "idl"); //$NON-NLS-1$ //$NON-NLS-2$
		final BlockingQueue<String[]> replies = new LinkedBlockingQueue<String[]>();
		// The new queue is set before the process starts, so no reply can go to an old queue.
		m_replies = replies;
		// Held during the start so no query reads replies before the first prompt has been
		// consumed.
		m_wire.lock();
		try {
			ProcessBuilder builder = new ProcessBuilder(exe.getPath(), "-ips").directory(startDirectory()) //$NON-NLS-1$
					.redirectError(ProcessBuilder.Redirect.INHERIT);
			builder.environment().put("IDL_DIR", dir); //$NON-NLS-1$
			final Process process = builder.start();
			m_process = process;
			m_writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
			Thread reader = new Thread(() -> read(process.getInputStream(), replies), "IDL output"); //$NON-NLS-1$
			reader.setDaemon(true);
			reader.start();
			waitForPrompt();
			return true;
		} catch (IOException | IllegalStateException e) {
			IDLDTCorePlugin.log(new IOException("The IDL interpreter could not be started from " + exe, e)); //$NON-NLS-1$
			m_process = null;
			return false;
		} finally {
			m_wire.unlock();
			// Released in every case, so no waiter hangs on a failed start.
			m_started.countDown();
		}
	}

	private static File startDirectory() {
		try {
			// Falls back to the user's home when the workspace cannot supply a location.
			return ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		} catch (RuntimeException e) {
			return new File(System.getProperty("user.home")); //$NON-NLS-1$
		}
	}

	/** Marks the interpreter up and calls the server-ready listeners, on the command thread. */
	private void ready() {
		// The target exists before listeners run, so they can use getDebugTarget.
		m_target = new IDLDebugTarget();
		List<ServerReadyListener> listeners;
		// m_initialized is set under the same lock addServerReadyListener checks. Each listener is
		// therefore either in this copy or called at once by addServerReadyListener, never lost
		// and never called twice.
		synchronized (m_readyListeners) {
			m_initialized = true;
			listeners = new ArrayList<ServerReadyListener>(m_readyListeners);
			m_readyListeners.clear();
		}
		setState(State.IDLE);
		for (ServerReadyListener l : listeners) {
			try {
				l.serverReady();
			} catch (RuntimeException e) {
				IDLDTCorePlugin.log(e);
			}
		}
	}

	private void read(InputStream in, BlockingQueue<String[]> replies) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				int space = line.indexOf(' ');
				// Splits a line into its name and tab-separated fields. "COMPERR
				// a.pro\t12\t3\tmsg" gives {"COMPERR", "a.pro", "12", "3", "msg"}. The -1 keeps
				// empty fields, so "OUT " gives {"OUT", ""}. A line with no space is a one-element
				// message.
				String[] fields = space < 0 ? new String[0] : line.substring(space + 1).split("\t", -1); //$NON-NLS-1$
				String[] message = new String[fields.length + 1];
				message[0] = space < 0 ? line : line.substring(0, space);
				for (int i = 0; i < fields.length; i++)
					message[i + 1] = unescape(fields[i]);
				replies.add(message);
			}
		} catch (IOException e) {
			// the process is gone
		}
		replies.add(EOF);
		// Only the current reader, and only when not stopping, marks the interpreter down, ends
		// the debug target and tells the GUI the process is gone.
		if (!m_stopping && replies == m_replies) {
			m_initialized = false;
			setState(State.NOT_INITIALIZED);
			if (m_target != null)
				m_target.terminated();
			IGUIHandler gui = m_gui;
			if (gui != null)
				gui.handleIDLProcessGone();
		}
	}

	private String[] next() {
		try {
			String[] message = m_replies.take();
			if (message != EOF)
				return message;
			// Put back so the next caller also sees the end.
			m_replies.add(EOF);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the interrupt is then treated like a lost
			// process.
			Thread.currentThread().interrupt();
		}
		throw new IllegalStateException("The IDL interpreter has gone away."); //$NON-NLS-1$
	}

	private void write(String line) {
		synchronized (m_writeLock) {
			try {
				Writer writer = m_writer;
				// With no process, the line is silently dropped.
				if (writer != null && m_process != null) {
					writer.write(line);
					writer.write('\n');
					// Flushed at once, since each request is a single newline-ended line.
					writer.flush();
				}
			} catch (IOException e) {
				// the process is gone; the output reader reports it
			}
		}
	}

	/** Waits until the interpreter was started; false when it is not running. */
	private boolean awaitStarted() {
		if (m_worker == null)
			return false;
		// The command thread skips the wait because it releases the latch itself, in connect.
		// Waiting there while connect runs, for example from an event handler, would never end.
		if (Thread.currentThread() != m_worker) {
			try {
				m_started.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return m_process != null;
	}

	/**
	 * Queues a request; on the command thread it runs at once. A synchronous request is waited
	 * for.
	 *
	 * @param message The request.
	 */
	void queue(JavaToIDLMessage message) {
		if (Thread.currentThread() == m_worker) {
			// Queuing from the command thread and waiting would block on a request only this
			// thread can take, so the message runs inline.
			message.process();
			return;
		}
		Request r = new Request(message);
		// Counted before it is queued, so a request being taken is always counted; work lowers the
		// count after processing.
		m_pending.incrementAndGet();
		m_queue.add(r);
		if (message.isSynchronous()) {
			try {
				await(t -> r.m_done.await(t, TimeUnit.MILLISECONDS));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Waits. On the display thread it runs the display's queued runnables meanwhile: the command
	 * thread may need one of them (to show output) before it can answer.
	 *
	 * @param wait The wait.
	 */
	private static void await(Wait wait) throws InterruptedException {
		Display display = Display.getCurrent();
		boolean dispatched = false;
		// Off the display thread this is one unbounded wait. On it, each failed 10 ms try
		// dispatches one event. After a dispatched event the next try takes 0 ms, so a burst of
		// events is worked off without pauses. Trace: tryFor(10) false, then dispatch true, then
		// tryFor(0) false, then dispatch false, then tryFor(10).
		while (!wait.tryFor(display == null ? Long.MAX_VALUE : dispatched ? 0 : 10))
			dispatched = display.readAndDispatch();
	}

	/**
	 * Executes a command: at once on the command thread, else queued.
	 *
	 * @param command The command line.
	 * @param echo Whether the command is shown after the prompt.
	 * @param addToHistory Whether it goes into the command history and the recall buffer.
	 * @param wait Whether a queued command is waited for.
	 * @param updateDebugModel Whether the debug model follows the command.
	 */
	void executeString(final String command, final boolean echo, final boolean addToHistory, final boolean wait,
			final boolean updateDebugModel) {
		if (Thread.currentThread() == m_worker) {
			// On the command thread the state listeners are always told.
			execute(command, echo, addToHistory, updateDebugModel, true);
			return;
		}
		// A silent command waited for from another thread is a query of the workbench (the code
		// coverage, the version): like a call into the interpreter it leaves the interpreter's
		// state alone, so the state listeners, which may query in turn, are not told of it.
		final boolean track = echo || !wait;
		queue(new JavaToIDLMessage() {
			@Override
			public void process() {
				execute(command, echo, addToHistory, updateDebugModel, track);
			}

			@Override
			public boolean isSynchronous() {
				return wait;
			}
		});
	}

	private void execute(String command, boolean echo, boolean addToHistory, boolean updateDebugModel, boolean track) {
		// Without a process the command is dropped.
		if (!awaitStarted())
			return;
		// Held across the whole exchange, including the STACK query.
		m_wire.lock();
		try {
			if (echo)
				m_log.echoAfterPrompt(command);
			CommandHistory history = m_history;
			// Blank commands stay out of the history, which records a command before it is sent.
			if (addToHistory && history != null && command.trim().length() > 0)
				history.add(command);
			IDLDebugTarget target = updateDebugModel ? m_target : null;
			// a query leaves the program's state alone: its thread is not shown running
			if (target != null && track)
				target.commandStarted(command);
			if (track)
				setState(State.EXECUTING);
			// "EXEC 1 print, 1" with history, "EXEC 0 ..." without. Escaping turns a newline into
			// the two characters backslash and n, so the request stays one line.
			write("EXEC " + (addToHistory ? "1 " : "0 ") + escape(command)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Events are handled in order until the prompt, including READ and KEY waits and
			// NOTIFY callbacks.
			waitForPrompt();
			if (target != null)
				target.update(query("STACK")); //$NON-NLS-1$
		} catch (IllegalStateException e) {
			// the process is gone; the output reader reports it
		} finally {
			// Idle again only while the process is up; if the reader has marked it down,
			// NOT_INITIALIZED stays.
			if (m_initialized && track)
				setState(State.IDLE);
			m_wire.unlock();
		}
	}

	/** Handles the interpreter's messages up to its prompt. */
	private void waitForPrompt() {
		String[] m;
		while (!(m = next())[0].equals("PROMPT")) //$NON-NLS-1$
			event(m);
		// The command line hears only of a real change.
		if (!m[1].equals(m_prompt)) {
			m_prompt = m[1];
			ICommandLineHandler commandLine = m_commandLine;
			if (commandLine != null)
				commandLine.promptChanged(m[1]);
		}
	}

	private void event(final String[] m) {
		// Read once, so one handler serves the whole event even if setGUIHandler runs meanwhile.
		IGUIHandler gui = m_gui;
		switch (m[0]) {
		case "OUT": //$NON-NLS-1$
		case "ERR": //$NON-NLS-1$
			// Context 0 for OUT and 1 for ERR. The newline is added back because the reader
			// stripped the line end.
			m_log.idlOutput(new Output(m[0].equals("OUT") ? 0 : 1, m[1] + "\n")); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case "CWD": //$NON-NLS-1$
			m_cwd = m[1];
			if (gui != null)
				gui.handleWorkingDirChanged(m[1]);
			break;
		case "COMPILE": //$NON-NLS-1$
			// Keyed by canonical path, so getCompileTime finds the entry under any spelling of the
			// path. The time is when this event is handled.
			m_compileTimes.put(canonical(m[1]), System.currentTimeMillis());
			if (gui != null)
				gui.alertCompileFile(m[1]);
			break;
		case "COMPERR": //$NON-NLS-1$
			if (gui != null) {
				// Built only when a GUI handler exists. Field 1 is a file, fields 2 and 3 are
				// parsed as integers, and field 4 is the message.
				final CompileErrorContext context = new CompileErrorContext(m[1], Integer.parseInt(m[2]), Integer.parseInt(m[3]));
				gui.handleCompileError(new ICompilerError() {
					public String getErrorMessage() {
						return m[4];
					}

					public CompileErrorContext getContext() {
						return context;
					}
				});
			}
			break;
		case "READ": //$NON-NLS-1$
			// The READ text is shown without an added newline. The state stays WAITING_LINE until
			// sendTextLine answers it.
			m_log.idlOutput(new Output(0, m[1]));
			setState(State.WAITING_LINE);
			break;
		case "KEY": //$NON-NLS-1$
			m_state.m_bufferedKeys = m[1].equals("0"); //$NON-NLS-1$
			setState(State.WAITING_KEY);
			break;
		case "NOTIFY": //$NON-NLS-1$
			// BLOCKED while listeners run on this thread; the interpreter waits for RESULT.
			setState(State.BLOCKED);
			long result = 0;
			// Every listener with a matching id, compared ignoring case, is called, and the result
			// of the last one that returns is kept. With no match, or when all fail, the result is
			// 0.
			for (IDLNotifyListener l : m_notifyListeners) {
				if (l.getID().equalsIgnoreCase(m[1])) {
					try {
						result = l.handleIDLNotification(new IDLVariable(m[2]), new IDLVariable(m[3]));
					} catch (RuntimeException e) {
						IDLDTCorePlugin.log(e);
					}
				}
			}
			// Written for every NOTIFY, so the interpreter can go on.
			write("RESULT " + result); //$NON-NLS-1$
			setState(State.EXECUTING);
			break;
		case "OPEN": //$NON-NLS-1$
			if (gui != null)
				gui.handleOpenFile(m[1]);
			break;
		case "HELP": //$NON-NLS-1$
			if (gui != null)
				gui.handleHelpTopic(m[1]);
			break;
		case "RESET": //$NON-NLS-1$
			if (gui != null)
				gui.handleReset();
			break;
		case "STOP": //$NON-NLS-1$
			IDLDebugTarget target = m_target;
			if (target != null)
				target.stopped(m[1], m[2], Integer.parseInt(m[3]));
			break;
		case "EXITING": //$NON-NLS-1$
			// Marks stopping, so the process's end is not reported as loss and the work loop ends
			// after the current request.
			m_stopping = true;
			if (gui != null)
				gui.handleDeathHint();
			break;
		default:
			break;
		}
	}

	/** Sends a query and returns its answer, up to VAR, NOVAR or END. */
	private List<String[]> query(String request) {
		List<String[]> answer = new ArrayList<String[]>();
		// Without a process the answer is empty.
		if (!awaitStarted())
			return answer;
		try {
			// Waits for the wire while pumping UI events. A query from elsewhere waits until a
			// running command has reached its prompt, while execute's own STACK query gets the
			// lock at once.
			await(t -> m_wire.tryLock(t, TimeUnit.MILLISECONDS));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return answer;
		}
		try {
			write(request);
			String[] m;
			do {
				m = next();
				// Every message, including the final one, is kept; callers look at the last.
				answer.add(m);
			} while (!m[0].equals("VAR") && !m[0].equals("NOVAR") && !m[0].equals("END")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (IllegalStateException e) {
			// If the process goes away mid-query, the answer is empty.
			answer.clear();
		} finally {
			m_wire.unlock();
		}
		return answer;
	}

	/**
	 * @param name A variable of the current scope, or a system variable.
	 * @return Its value, or null when it is undefined.
	 */
	IDLVariable getVariable(String name) {
		List<String[]> answer = query("GETVAR " + escape(name)); //$NON-NLS-1$
		if (answer.isEmpty() || !answer.get(answer.size() - 1)[0].equals("VAR")) //$NON-NLS-1$
			return null;
		// Field 3 of the final VAR message holds the value.
		return new IDLVariable(answer.get(answer.size() - 1)[3]);
	}

	/**
	 * @param prefs Receives the interpreter's preferences, each "NAME value".
	 */
	void getPreferences(IDLPreferencesDTO prefs) {
		for (String[] m : query("GETPREFS")) //$NON-NLS-1$
			if (m[0].equals("PREF")) //$NON-NLS-1$
				prefs.addPref(m[1] + " " + m[2]); //$NON-NLS-1$
	}

	/**
	 * @param prefs Preferences to set, each "NAME value".
	 */
	void setPreferences(IDLPreferencesDTO prefs) {
		for (int i = 0; i < prefs.getNumPrefs(); i++) {
			String pref = prefs.getPref(i);
			int space = pref.indexOf(' ');
			String name = space < 0 ? pref : pref.substring(0, space);
			// "QUIET 1" sends "SETPREF QUIET\t1". A preference with no space sends an empty value.
			// The answer is read and dropped.
			query("SETPREF " + escape(name) + "\t" + escape(space < 0 ? "" : pref.substring(space + 1))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Sends a message out of turn (TTY, CLEARRECALL).
	 *
	 * @param line The message.
	 */
	void send(String line) {
		// Written at once, without the wire and without reading a reply, so it works while a
		// command runs.
		write(line);
	}

	private void setState(String name) {
		// An unchanged state sends no notification.
		if (m_state.m_name == name)
			return;
		m_state.m_name = name;
		// Listeners run on the caller's thread; a failing one is logged and the rest are still
		// called.
		for (IInterpreterStateChangeListener l : m_stateListeners) {
			try {
				l.stateChanged();
			} catch (RuntimeException e) {
				IDLDTCorePlugin.log(e);
			}
		}
	}

	static String escape(String s) {
		// Backslashes are doubled first, so the backslashes added for newline, return and tab are
		// not doubled again. A tab between "a" and "b" becomes "a", backslash, "t", "b".
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash followed by n, r or t gives that control character. Any other character
			// after a backslash stands for itself, so two backslashes give one. A trailing lone
			// backslash is kept.
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				b.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n);
			} else
				b.append(c);
		}
		return b.toString();
	}

	private static String canonical(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			// Falls back to the absolute path when the canonical one cannot be found.
			return new File(path).getAbsolutePath();
		}
	}

	public boolean isInitialized() {
		return m_initialized;
	}

	public boolean isIDLAvailable() {
		// Also false while any exchange holds the wire, such as a query from another thread.
		return m_initialized && m_state.isIdle() && m_pending.get() == 0 && !m_wire.isLocked();
	}

	public boolean isExecuting() {
		// True in every non-idle state once up, including waits for a line or a key and BLOCKED.
		return m_initialized && !m_state.isIdle();
	}

	public boolean isExpectingTextLine() {
		return m_state.isExpectingTextLine();
	}

	public boolean isDebugging() {
		IDLDebugTarget target = m_target;
		return target != null && target.isSuspended();
	}

	public IDLDebugTarget getDebugTarget() {
		return m_target;
	}

	public void addServerReadyListener(ServerReadyListener listener) {
		synchronized (m_readyListeners) {
			if (!m_initialized) {
				m_readyListeners.add(listener);
				return;
			}
		}
		// When the interpreter is already up, the listener is called here, on the caller's thread.
		listener.serverReady();
	}

	public void addIDLNotifyListener(IDLNotifyListener listener) {
		m_notifyListeners.add(listener);
	}

	public void addInterpreterStateListener(IInterpreterStateChangeListener listener) {
		// Duplicates are ignored, so each listener hears of a change once.
		if (!m_stateListeners.contains(listener))
			m_stateListeners.add(listener);
	}

	public void removeInterpreterStateListener(IInterpreterStateChangeListener listener) {
		m_stateListeners.remove(listener);
	}

	public IInterpreterStateTracker getStateManager() {
		return m_state;
	}

	public IOutputLogHandler getLogWindowHandler() {
		return m_log;
	}

	public synchronized void setLogWindowHandler(IOutputLogHandler log) {
		IOutputLogHandler old = m_log;
		// Null restores buffering. The old handler then hands its held output to the new one.
		m_log = log != null ? log : new PendingOutput();
		old.transfer(m_log);
	}

	public ICommandLineHandler getCommandLineHandler() {
		return m_commandLine;
	}

	public void setCommandLineHandler(ICommandLineHandler handler) {
		m_commandLine = handler;
	}

	public IGUIHandler getGUIHandler() {
		return m_gui;
	}

	public void setGUIHandler(IGUIHandler handler) {
		m_gui = handler;
	}

	public IIDLProjectManager getProjectManager() {
		return IDLProjectManager.getInstance();
	}

	public String getCurrentWorkingDir() {
		return m_cwd;
	}

	public String getCurrentPrompt() {
		return m_prompt;
	}

	public String getIdlDir() {
		// The core plug-in's IDL_DIR preference, defaulting to the IDL_DIR environment variable. A
		// separator is appended, so "idl" gives "idl/" on a system whose separator is "/".
		String dir = Platform.getPreferencesService().getString(IDLDTCorePlugin.PLUGIN_ID, "IDL_DIR", System.getenv("IDL_DIR"), null); //$NON-NLS-1$ //$NON-NLS-2$
		if (dir == null || dir.length() == 0)
			return ""; //$NON-NLS-1$
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	public long getCompileTime(String osFilePath) {
		// A null path gives 0.
		Long time = osFilePath == null ? null : m_compileTimes.get(canonical(osFilePath));
		return time == null ? 0 : time.longValue();
	}

	public ICommandHistory getCommandHistory() {
		return m_history;
	}

	public void sendTextLine(String line, boolean echo, boolean addToHistory) {
		// While a program waits for a line, the line goes out of turn as INPUT, with no echo and
		// no history whatever the flags. EXECUTING is set first, so a second line sent before the
		// next READ runs as a command.
		if (m_state.isExpectingTextLine()) {
			setState(State.EXECUTING);
			write("INPUT " + escape(line)); //$NON-NLS-1$
		} else {
			// Otherwise it is a queued command that is not waited for.
			executeString(line, echo, addToHistory, false, true);
		}
	}

	public void sendKey(KeyboardEvent e) {
		if (!m_state.isExpectingKey())
			return;
		setState(State.EXECUTING);
		// A null key, or one with character 0, sends "KEY " with an empty field.
		write("KEY " + (e == null || e.getCharacter() == 0 ? "" : escape(String.valueOf(e.getCharacter())))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void requestAbort() {
		// Sent out of turn, so it reaches the interpreter while a command runs.
		write("ABORT"); //$NON-NLS-1$
	}

	public void echoAfterPrompt(String cmd) {
		m_log.echoAfterPrompt(cmd);
	}
}
