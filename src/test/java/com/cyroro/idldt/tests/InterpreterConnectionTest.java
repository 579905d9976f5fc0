/*
 * Runs IDL statements through the IPS command queue against the interpreter that the core starts,
 * and checks what comes back: printed output, variables, errors, compile reports, the working
 * directory, preferences, notifications and typed input. Each test swaps in a Recorder as both log
 * and GUI handler in connect and puts the previous handlers back in disconnect, so the assertions
 * read the recorder's buffers and event list. run queues a statement, and the tests read output
 * and variables right after it returns, with no wait. Only typed input is polled with waitFor.
 * awaitServerReady is shared with the editor and profiler tests.
 */
package com.cyroro.idldt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.ICommandLineHandler;
import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.idldt.core.IGUIHandler;
import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.interpreter.ICompilerError;
import com.cyroro.idldt.core.ips.messages.idltojava.Output;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.jdml.ips.IDLPreferencesDTO;
import com.cyroro.jdml.ips.IDLVariable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The interpreter that the core starts, reached through IPS as the user interface reaches it. */
public class InterpreterConnectionTest {

	/** Records output and GUI requests. */
	static class Recorder implements IOutputLogHandler, IGUIHandler {
		/**
		 * StringBuffer appends are synchronized. Output written by the interpreter connection and
		 * read by the test thread goes through one lock per append.
		 */
		final StringBuffer m_out = new StringBuffer(), m_err = new StringBuffer();
		final List<ICompilerError> m_errors = new ArrayList<>();
		final List<String> m_events = new ArrayList<>();

		/**
		 * Context 0 is treated as normal output; any other context goes to the error buffer. The
		 * error-stream test depends on this split.
		 */
		public void idlOutput(int context, String s) {
			(context == 0 ? m_out : m_err).append(s);
		}

		public void idlOutput(Output msg) {
			idlOutput(msg.getContext(), msg.getString());
		}

		/**
		 * The prompt echo goes into the output buffer too. A test that expects exact output
		 * therefore also shows that no line was echoed.
		 */
		public void echoAfterPrompt(String cmd) {
			m_out.append("> ").append(cmd).append('\n');
		}

		/**
		 * Left empty: the recorder keeps what it got and passes nothing on.
		 */
		public void transfer(IOutputLogHandler log) {
		}

		public void handleCompileError(ICompilerError error) {
			m_errors.add(error);
		}

		public void alertCompileFile(String path) {
			// Events are kept as "kind argument" strings in arrival order, so a test can check the
			// last event or search for an exact entry.
			m_events.add("compile " + path);
		}

		public void handleWorkingDirChanged(String dir) {
			m_events.add("cd " + dir);
		}

		public void handleOpenFile(String path) {
			m_events.add("open " + path);
		}

		public void handleHelpTopic(String topic) {
		}

		public void handleReset() {
		}

		public void handleDeathHint() {
		}

		public void handleIDLProcessGone() {
		}

		public Object getVariableEditor() {
			return null;
		}
	}

	static final IIPSProxy IDL = IPS.proxy();
	Recorder m_rec = new Recorder();
	IOutputLogHandler m_oldLog;
	IGUIHandler m_oldGui;

	static void run(String command) {
		IPS.commands().queueSilentExecuteString(command, false, true);
	}

	/**
	 * Polls every 100 ms for up to 300 tries, about 30 seconds, then asserts once more so a
	 * timeout fails the test instead of passing silently.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The latch is counted down by the listener and never by this thread. If the listener is not
	 * called within 60 seconds, the assertion fails with "server ready".
	 */
	static void awaitServerReady() throws InterruptedException {
		CountDownLatch ready = new CountDownLatch(1);
		IDL.addServerReadyListener(() -> {
			// This assertion runs on whatever thread calls the listener, so a failure there does
			// not fail the test directly; the latch then times out instead.
			assertTrue(IDL.isInitialized());
			ready.countDown();
		});
		assertTrue(ready.await(60, TimeUnit.SECONDS), "server ready");
	}

	/**
	 * JUnit makes a new instance, and so a new Recorder, for each test. The buffers are cleared
	 * after the recorder is installed so the test sees only its own output.
	 */
	@BeforeEach
	public void connect() throws InterruptedException {
		awaitServerReady();
		m_oldLog = IDL.getLogWindowHandler();
		m_oldGui = IDL.getGUIHandler();
		IDL.setLogWindowHandler(m_rec);
		IDL.setGUIHandler(m_rec);
		m_rec.m_out.setLength(0);
		m_rec.m_err.setLength(0);
	}

	/**
	 * Puts back the handlers saved in connect, so later tests and the workbench get the output
	 * again.
	 */
	@AfterEach
	public void disconnect() {
		IDL.setLogWindowHandler(m_oldLog);
		IDL.setGUIHandler(m_oldGui);
	}

	@Test
	public void statementsPrintAndVariablesAreRead() {
		run("a = 3 + 4");
		run("print, a");
		// Exact text, padding included: 3 + 4 gives the integer 7, which print writes as seven
		// spaces, the digit and a newline.
		assertEquals("       7\n", m_rec.m_out.toString());
		assertEquals("7", IPS.commands().getIDLVariable("a").getString());
		// 7 * 2.5 is 17.5. strtrim with 2 removes the padding, giving "17.5000", and prepending
		// 'x' gives "x17.5000".
		run("s = 'x' + strtrim(a * 2.5, 2)");
		assertEquals("x17.5000", IPS.commands().getIDLVariable("s").getString());
		// An undefined name comes back as null rather than as a variable with an empty value.
		assertNull(IPS.commands().getIDLVariable("never_defined"));
		assertTrue(IPS.commands().getIDLVariable("!DIR").getString().length() > 0);
	}

	@Test
	public void errorsGoToTheErrorStream() {
		run("no_such_procedure, 1");
		run("print, undefined_variable");
		// Both failures, each with its halt line, land in the error buffer in the order the
		// statements ran, and nothing reaches the output buffer.
		assertEquals("% Attempt to call undefined procedure: 'NO_SUCH_PROCEDURE'.\n% Execution halted at: $MAIN$\n"
				+ "% Variable is undefined: UNDEFINED_VARIABLE.\n% Execution halted at: $MAIN$\n", m_rec.m_err.toString());
		assertEquals("", m_rec.m_out.toString());
	}

	@Test
	public void cdChangesTheWorkingDirectory() throws Exception {
		// The canonical path is used so that the string the interpreter reports compares equal to
		// it. The space in the prefix checks that a quoted path with a blank works.
		File dir = Files.createTempDirectory("idl cd").toFile().getCanonicalFile();
		run("cd, '" + dir.getPath() + "'");
		assertEquals(dir.getPath(), IDL.getCurrentWorkingDir());
		assertTrue(m_rec.m_events.contains("cd " + dir.getPath()));
		// A cd to a directory that does not exist must leave the working directory unchanged and
		// report the failure on the error stream.
		run("cd, '" + new File(dir, "missing").getPath() + "'");
		assertEquals(dir.getPath(), IDL.getCurrentWorkingDir());
		assertTrue(m_rec.m_err.toString().startsWith("% CD: Unable to change current directory"));
		// current= stores the working directory in a variable without changing it.
		run("cd, current=old");
		assertEquals(dir.getPath(), IPS.commands().getIDLVariable("old").getString());
	}

	@Test
	public void compileReportsErrorsAndCompiledRoutinesRun() throws Exception {
		File dir = Files.createTempDirectory("idlpro").toFile().getCanonicalFile();
		File bad = new File(dir, "bad_routine.pro");
		Files.writeString(bad.toPath(), "pro bad_routine\n  a = 1\n  b = (3 +\nend\n");
		run(".compile '" + bad.getPath() + "'");
		assertEquals(1, m_rec.m_errors.size());
		ICompilerError error = m_rec.m_errors.get(0);
		assertEquals(bad.getPath(), error.getContext().getNativeFilePath());
		assertEquals(3, error.getContext().getLineNumber());
		assertEquals(11, error.getContext().getCharNumber());
		assertEquals("Syntax error.", error.getErrorMessage());
		assertTrue(m_rec.m_err.toString().endsWith("% 1 Compilation error(s) in module BAD_ROUTINE.\n"));
		// A routine whose compile failed stays undefined, so calling it gives the
		// undefined-procedure error.
		run("bad_routine");
		assertTrue(m_rec.m_err.toString().contains("undefined procedure: 'BAD_ROUTINE'"));

		File good = new File(dir, "good_routine.pro");
		// good_routine calls the function twice, which is defined after it in the same file. The
		// leading comment line shifts both routines down one line.
		Files.writeString(good.toPath(), "; doubles x\npro good_routine, x, label=l\n  print, l + strtrim(twice(x), 2)\nend\n"
				+ "function twice, v\n  return, v * 2\nend\n");
		run(".compile '" + good.getPath() + "'");
		// A successful compile is reported to the GUI handler as a "compile" event with the file's
		// path, and it is the latest event.
		assertEquals("compile " + good.getPath(), m_rec.m_events.get(m_rec.m_events.size() - 1));
		assertTrue(IDL.getCompileTime(good.getPath()) > 0);
		run("good_routine, 21, label='got '");
		// The compile messages for both modules come before the printed result: 21 doubled is 42,
		// prefixed with the label 'got '.
		assertEquals("% Compiled module: GOOD_ROUTINE.\n% Compiled module: TWICE.\ngot 42\n", m_rec.m_out.toString());
	}

	@Test
	public void preferencesAreSetAndReadBack() {
		List<String> prompts = new ArrayList<>();
		ICommandLineHandler oldCommandLine = IDL.getCommandLineHandler();
		// A temporary command-line handler collects every prompt change so the test can check that
		// each preference change is reported once.
		IDL.setCommandLineHandler(new ICommandLineHandler() {
			public void promptChanged(String prompt) {
				prompts.add(prompt);
			}

			public void stateChanged() {
			}
		});
		setPreferences("IDL_PROMPT TEST> ");
		List<String> prefs = preferences();
		assertTrue(prefs.contains("IDL_PROMPT TEST> "), prefs.toString());
		// The prompt is read only after a statement has run following the preference change.
		run("x = 1");
		assertEquals("TEST> ", IDL.getCurrentPrompt());
		setPreferences("IDL_PROMPT IDL> ");
		run("x = 2");
		assertEquals("IDL> ", IDL.getCurrentPrompt());
		// The old handler goes back before the final check, so any later prompt change cannot
		// reach the list. This is not in a finally block, so a failed assertion above leaves the
		// temporary handler in place.
		IDL.setCommandLineHandler(oldCommandLine);
		assertEquals(List.of("TEST> ", "IDL> "), prompts);
	}

	/**
	 * Fills a preferences object through the command queue and copies its entries, each a "NAME
	 * value" string, into a list in index order.
	 */
	static List<String> preferences() {
		IDLPreferencesDTO got = new IDLPreferencesDTO();
		IPS.commands().queueGetIDLPreferences(got);
		List<String> prefs = new ArrayList<>();
		for (int i = 0; i < got.getNumPrefs(); i++)
			prefs.add(got.getPref(i));
		return prefs;
	}

	/**
	 * Sends all the given preferences in one object with a single queued call, not one call per
	 * preference.
	 */
	static void setPreferences(String... prefs) {
		IDLPreferencesDTO set = new IDLPreferencesDTO();
		for (String p : prefs)
			set.addPref(p);
		IPS.commands().queueSetIDLPreferences(set);
	}

	@Test
	public void preferencesSetAreKeptForTheNextStart() throws InterruptedException {
		// Two preferences are set before the restart; the test then checks that both survived it.
		setPreferences("IDL_PROMPT KEPT> ", "IDL_RBUF_SIZE 35");
		try {
			// the core plug-in's stop and start: the interpreter ends and starts again
			IPS.shutdown();
			IPS.start();
			awaitServerReady();
			assertEquals("KEPT> ", IDL.getCurrentPrompt());
			assertTrue(preferences().containsAll(List.of("IDL_PROMPT KEPT> ", "IDL_RBUF_SIZE 35")), preferences().toString());
		} finally {
			// Puts back the default prompt and buffer size whether or not the checks passed. As in
			// preferencesAreSetAndReadBack, a statement is run afterwards.
			setPreferences("IDL_PROMPT IDL> ", "IDL_RBUF_SIZE 20");
			run("x = 0");
		}
	}

	@Test
	public void helpContentsListsTheCatalogTopics() {
		// The help request is made outside the command queue. The statement queued after it is
		// what the test waits on before reading the output.
		IDLHelpUtilities.helpTopic("HELP_CONTENTS");
		run("x = 0");
		// The output is split into lines, so each name must appear as a line of its own, not
		// merely as part of some other line.
		assertTrue(Arrays.asList(m_rec.m_out.toString().split("\n")).containsAll(List.of("PRINT", "APP_USER_DIR_QUERY", ".COMPILE", "!PROMPT")),
				m_rec.m_out.toString());
		assertEquals("", m_rec.m_err.toString());
	}

	@Test
	public void programsWaitForTypedLinesAndNotify() throws Exception {
		String[] notified = new String[2];
		// The listener is registered under the name that idlnotify passes as its first argument.
		// It receives the remaining two arguments, and its return value becomes idlnotify's
		// result.
		IDL.addIDLNotifyListener(new IDLNotifyListener("TestNotify") {
			public long handleIDLNotification(IDLVariable first, IDLVariable second) {
				notified[0] = first.getString();
				notified[1] = second.getString();
				return 5;
			}
		});
		run("r = idlnotify('TestNotify', 'one', 'two')");
		assertEquals("5", IPS.commands().getIDLVariable("r").getString());
		assertEquals("one two", notified[0] + " " + notified[1]);

		// read waits for a typed line, so the program is still executing while the interpreter
		// expects text; the next sendTextLine supplies the answer.
		IDL.sendTextLine("read, n, prompt='n? '", false, false);
		waitFor(IDL::isExpectingTextLine);
		assertTrue(IDL.isExecuting());
		IDL.sendTextLine("42", false, false);
		waitFor(IDL::isIDLAvailable);
		// read stores the answer as a floating-point value, so "42" is read back as "42.0000".
		assertEquals("42.0000", IPS.commands().getIDLVariable("n").getString());
		// Only the read prompt reaches the output; neither sent line is echoed through
		// echoAfterPrompt.
		assertEquals("n? ", m_rec.m_out.toString());
	}
}
