/*
 * Compiles a small two-routine program into the running interpreter, sets a line breakpoint in it,
 * and checks through the debug model that runs stop there. It also checks that frames and
 * variables match the interpreter's state, and that stepping, resuming, terminating, breakpoint
 * conditions, renaming and deleting all reach the interpreter. Each test starts from
 * compileAndBreak, which swaps in a recording log handler and waits until the interpreter lists
 * the breakpoint; clear undoes both. run and awaitBreakpoints turn queued, asynchronous work into
 * waits, so assertions read state only after the interpreter has finished.
 */
package com.cyroro.idldt.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.AbstractIDLBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IDLBreakpointManager;
import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;
import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Breakpoints, stepping, the call stack and the variables of each frame, through the debug model. */
public class DebuggerTest {

	static final IIPSProxy IDL = IPS.proxy();
	/**
	 * Collects the interpreter's output; m_out is cleared before each check so only the output of
	 * the step under test is compared.
	 */
	InterpreterConnectionTest.Recorder m_rec = new InterpreterConnectionTest.Recorder();
	/**
	 * The handler in place before the test, put back in clear so other tests log as before.
	 */
	IOutputLogHandler m_oldLog;
	String m_path;
	IDLThread m_thread;
	IDLExternalLineBreakpoint m_bp;

	@BeforeEach
	public void compileAndBreak() throws Exception {
		InterpreterConnectionTest.awaitServerReady();
		m_oldLog = IDL.getLogWindowHandler();
		IDL.setLogWindowHandler(m_rec);
		m_thread = IDL.getDebugTarget().getThread();
		// A fresh canonical temporary directory per test, so the path the interpreter lists is the
		// same string as m_path when awaitBreakpoints replaces it with FILE.
		File file = new File(Files.createTempDirectory("dbg").toFile().getCanonicalFile(), "dbg_demo.pro");
		Files.writeString(file.toPath(), "pro dbg_inner, n, total\n  square = n * n\n  total = total + square\n"
				+ "  print, 'inner ' + strtrim(n, 2)\nend\npro dbg_demo\n  total = 0\n  for i = 1, 4 do dbg_inner, i, total\n"
				+ "  print, 'total ' + strtrim(total, 2)\nend\n");
		m_path = file.getPath();
		InterpreterConnectionTest.run(".compile '" + m_path + "'");
		m_bp = new IDLExternalLineBreakpoint(new Path(m_path), 3, 40);
		// Adding the breakpoint to the manager is what sends it to the interpreter.
		IDLBreakpointManager.getBreakpointManager().addBreakpoint(m_bp);
		// Waits until the interpreter lists exactly this one breakpoint, then clears the recorder
		// so each test starts from empty output.
		awaitBreakpoints("    3  FILE\n");
		m_rec.m_out.setLength(0);
	}

	@AfterEach
	public void clear() throws Exception {
		// Removes whatever breakpoints of the file remain; the once case may already have removed
		// its own.
		IDLBreakpointManager.getBreakpointManager().removeBreakpoints(IDLBreakpointManager.getAllFromFile(m_path), true);
		// A test that fails while stopped would leave the interpreter at a breakpoint, so that run
		// is ended before the next test.
		if (m_thread.isSuspended())
			run(() -> m_thread.terminate());
		IDL.setLogWindowHandler(m_oldLog);
	}

	interface Action {
		void run() throws Exception;
	}

	/** Does something that queues commands, and waits until the interpreter has done them. */
	static void run(Action action) throws Exception {
		action.run();
		// The action only queues commands, so results are read after the interpreter reports
		// itself available again.
		InterpreterConnectionTest.waitFor(IDL::isIDLAvailable);
	}

	/** Waits until the interpreter's breakpoints (HELP, /BREAKPOINTS) show the change of a marker. */
	void awaitBreakpoints(String listed) throws Exception {
		// Each poll clears the recorder before listing, so only the latest listing is compared;
		// the comparison is exact, so a stale or extra breakpoint keeps the wait going until its
		// timeout.
		InterpreterConnectionTest.waitFor(() -> {
			m_rec.m_out.setLength(0);
			InterpreterConnectionTest.run("help, /breakpoints");
			return m_rec.m_out.toString().replace(m_path, "FILE").equals("Breakpoints:\n" + listed);
		});
	}

	static String value(IDLStackFrame frame, String name) throws Exception {
		// getIDLVariable returns null for an unknown name, which makes this throw rather than
		// return a value.
		return frame.getIDLVariable(name).getValue().getValueString();
	}

	@Test
	public void breakpointStopsTheRunWhichStepsAndResumes() throws Exception {
		InterpreterConnectionTest.run("dbg_demo");
		assertTrue(m_thread.isSuspended());
		assertEquals(3, m_thread.getThreadState());
		assertTrue(IDL.isDebugging());
		assertArrayEquals(new IBreakpoint[] { m_bp }, m_thread.getBreakpoints());
		IStackFrame[] frames = m_thread.getStackFrames();
		assertEquals(3, frames.length);
		String[] names = { "DBG_INNER", "DBG_DEMO", "$MAIN$" };
		int[] lines = { 3, 8, 0 };
		for (int i = 0; i < 3; i++) {
			IDLStackFrame frame = (IDLStackFrame) frames[i];
			assertEquals(names[i], frame.getName());
			assertEquals(lines[i], frame.getLineNumber());
			assertEquals(3 - i, frame.getLevel());
		}
		IDLStackFrame top = (IDLStackFrame) frames[0];
		assertEquals(m_path, top.getFilePath());
		assertEquals("1 0 1", value(top, "n") + " " + value(top, "TOTAL") + " " + value(top, "square"));
		assertTrue(top.getIDLVariable("n").isParam());
		assertFalse(top.getIDLVariable("square").isParam());
		// A local of the stopped routine can be renamed but not deleted, while the caller's total
		// is expected not to be renamable.
		assertTrue(top.getIDLVariable("square").supportsRename());
		assertFalse(top.getIDLVariable("square").supportsDelete());
		assertFalse(((IDLStackFrame) frames[1]).getIDLVariable("total").supportsRename());
		// System variables such as !DIR sit under a category node of the main frame and cannot be
		// renamed.
		IDLVariable dir = m_thread.getMainIDLStackFrame().getIDLVariable("!DIR");
		assertTrue(dir.getParent().isCategory());
		assertFalse(dir.supportsRename());

		run(() -> m_thread.stepOver());
		assertSame(top, m_thread.getTopIDLStackFrame());
		assertEquals(4, top.getLineNumber());
		assertEquals("1", value(top, "total"));
		assertTrue(top.getIDLVariable("total").hasValueChanged());
		assertEquals("", m_rec.m_out.toString().replaceAll("(?m)^[%>].*\n", ""));

		// Resuming runs to the breakpoint again on the second call, n = 2.
		run(() -> m_thread.resume());
		assertTrue(m_thread.isSuspended());
		assertEquals("2", value(m_thread.getTopIDLStackFrame(), "n"));

		// With the breakpoint removed, the next resume runs to the end: no frames remain,
		// debugging is off, and the output ends with the last inner line and total 30.
		run(() -> IDLBreakpointManager.getBreakpointManager().removeBreakpoint(m_bp, true));
		run(() -> m_thread.resume());
		assertEquals(1, m_thread.getThreadState());
		assertEquals(0, m_thread.getStackFrames().length);
		assertFalse(IDL.isDebugging());
		assertTrue(m_rec.m_out.toString().endsWith("inner 4\ntotal 30\n"), m_rec.m_out.toString());
	}

	@Test
	public void conditionsCountsAndOnce() throws Exception {
		m_bp.setBreakCondition("n eq 3");
		awaitBreakpoints("    3  FILE  CONDITION=n eq 3\n");
		InterpreterConnectionTest.run("dbg_demo");
		assertEquals("3", value(m_thread.getTopIDLStackFrame(), "n"));
		run(() -> m_thread.terminate());
		assertEquals(1, m_thread.getThreadState());

		// The condition is cleared first so the listing shows only AFTER; with AFTER=2 the run
		// stops on the call with n = 2.
		m_bp.setBreakCondition("");
		m_bp.setBreakAfter(2);
		awaitBreakpoints("    3  FILE  AFTER=2\n");
		InterpreterConnectionTest.run("dbg_demo");
		assertEquals("2", value(m_thread.getTopIDLStackFrame(), "n"));
		run(() -> m_thread.terminate());

		// A once breakpoint stops the first call, n = 1, then disappears both from the file's
		// markers and from the interpreter's listing, and the resumed run finishes with total 30.
		m_bp.setBreakAfter(0);
		m_bp.setBreakOnce(true);
		assertTrue(m_bp.hasConditions());
		awaitBreakpoints("    3  FILE  ONCE\n");
		InterpreterConnectionTest.run("dbg_demo");
		assertEquals("1", value(m_thread.getTopIDLStackFrame(), "n"));
		InterpreterConnectionTest.waitFor(() -> IDLBreakpointManager.getAllFromFile(m_path).length == 0);
		awaitBreakpoints("");
		run(() -> m_thread.resume());
		assertFalse(m_thread.isSuspended());
		assertTrue(m_rec.m_out.toString().endsWith("total 30\n"));
	}

	@Test
	public void breakpointsAreMarkersFoundByFile() throws Exception {
		IMarker marker = m_bp.getMarker();
		// An external breakpoint is a persisted line breakpoint marker, and the manager maps that
		// marker back to the same object.
		assertEquals(AbstractIDLBreakpoint.MARKER_TYPE, marker.getType());
		assertTrue(marker.isSubtypeOf(IBreakpoint.LINE_BREAKPOINT_MARKER));
		assertTrue(marker.getAttribute(IBreakpoint.PERSISTED, false));
		assertSame(m_bp, IDLBreakpointManager.getBreakpointManager().getBreakpoint(marker));
		assertEquals(3, m_bp.getLine());
		assertEquals(40, m_bp.getDOMOffset());
		assertEquals("DBG_INNER", m_bp.getRoutineName());
		assertEquals(m_path, m_bp.getExternalPath());
		// matches is true only for the breakpoint's own path and line.
		assertTrue(m_bp.matches(m_path, 3));
		assertFalse(m_bp.matches(m_path, 4));
		assertArrayEquals(new IIDLBreakpoint[] { m_bp }, IDLBreakpointManager.getAllFromFile(m_path));
		// Lookup is by exact path, so a path with a suffix finds nothing.
		assertEquals(0, IDLBreakpointManager.getAllFromFile(m_path + ".other").length);

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("dbgproject");
		if (!project.exists())
			project.create(null);
		project.open(null);
		IFile file = project.getFile("main.pro");
		if (!file.exists())
			file.create(new ByteArrayInputStream("a = 1\nb = 2\nend\n".getBytes()), true, null);
		// For a file inside a workspace project the marker sits on the file itself, with no
		// external path or routine name, and is not persisted; it is never added to the manager,
		// so it is deleted directly before its project.
		IDLExternalLineBreakpoint inWorkspace = new IDLExternalLineBreakpoint(file.getLocation(), 2, 6, true);
		assertEquals(file, inWorkspace.getMarker().getResource());
		assertNull(inWorkspace.getExternalPath());
		assertNull(inWorkspace.getRoutineName());
		assertFalse(inWorkspace.getMarker().getAttribute(IBreakpoint.PERSISTED, true));
		inWorkspace.delete();
		project.delete(true, null);
	}

	@Test
	public void renameAndDeleteReachTheInterpreter() throws Exception {
		// A variable made at the command line lives in the main frame and can be both renamed and
		// deleted.
		InterpreterConnectionTest.run("to_rename = 5");
		IDLVariable v = m_thread.getMainIDLStackFrame().getIDLVariable("to_rename");
		assertTrue(v.supportsRename());
		assertTrue(v.supportsDelete());
		// A new name must be a valid identifier, and the variable's own name in another case is
		// refused.
		assertTrue(v.verifyName("renamed"));
		assertFalse(v.verifyName("1bad"));
		assertFalse(v.verifyName("TO_RENAME"));
		// After the rename the interpreter has only the new name, holding the old value, and the
		// frame finds it under that name.
		run(() -> v.setName("renamed"));
		assertNull(IPS.commands().getIDLVariable("to_rename"));
		assertEquals("5", IPS.commands().getIDLVariable("renamed").getString());
		IDLVariable renamed = m_thread.getMainIDLStackFrame().getIDLVariable("renamed");
		assertEquals("5", renamed.getValue().getValueString());
		// Deleting removes the variable from the interpreter and from the frame.
		run(() -> renamed.deleteVariable());
		assertNull(IPS.commands().getIDLVariable("renamed"));
		assertNull(m_thread.getMainIDLStackFrame().getIDLVariable("renamed"));
	}
}
