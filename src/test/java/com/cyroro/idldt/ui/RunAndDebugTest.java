/*
 * Drives the IDL product as a user would, through commands and synthetic mouse events. The tests
 * then wait for the effects in the console, the IDL variables, the markers, the editor's
 * annotations and the tool bar's stack combo. Each test writes its own .pro file through
 * Driver.file, and settle is called after each command before waiting. The IDL session is shared
 * by all tests. After each test, the breakpoints of dbg9.pro are deleted and a thread left away
 * from its main level is terminated, so a stop in one test does not hold up the next.
 */
package com.cyroro.idldt.ui;

import static com.cyroro.idldt.tests.Driver.command;
import static com.cyroro.idldt.tests.Driver.consoleText;
import static com.cyroro.idldt.tests.Driver.enabled;
import static com.cyroro.idldt.tests.Driver.file;
import static com.cyroro.idldt.tests.Driver.open;
import static com.cyroro.idldt.tests.Driver.settle;
import static com.cyroro.idldt.tests.Driver.ui;
import static com.cyroro.idldt.tests.Driver.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLBreakpointManager;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.tests.Driver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Running and debugging a .pro file as a user does: the Run button (F8) compiles and runs the
 * active file (with code coverage on too, marking the lines run and not run), a compile error is
 * a problem marker and an annotation in the editor, a double-click in the ruler sets a
 * breakpoint, the run stops there and the stack combo on the tool bar shows the call stack,
 * stepping moves it, and Stop ends the program.
 */
public class RunAndDebugTest {

	/**
	 * Command ids of the Run and Stop actions. They are used both to run the actions and to check
	 * whether they are enabled.
	 */
	static final String RUN = "com.cyroro.idldt.ui.actions.run.run"; //$NON-NLS-1$
	static final String STOP = "com.cyroro.idldt.ui.actions.run.stop"; //$NON-NLS-1$

	/**
	 * Runs once before all tests, so that no command is sent before the IDL server is ready.
	 */
	@BeforeAll
	public static void ready() throws Exception {
		Driver.awaitServerReady();
		settle();
	}

	@AfterEach
	public void backToTheMainLevel() throws Exception {
		// file writes dbg9.pro with DBG and returns it, so its path is known even when the debug
		// test did not run.
		IDLThread thread = IPS.proxy().getDebugTarget().getThread();
		for (IIDLBreakpoint b : IDLBreakpointManager.getAllFromFile(
				file("dbg9.pro", DBG).getLocation().toOSString()))
			b.delete();
		// Any state other than 1, the one the debug test waits for after Stop, is ended so the
		// next test starts at the main level.
		if (thread.getThreadState() != 1)
			thread.terminate();
		settle();
	}

	@Test
	public void theRunButtonCompilesAndRunsTheActiveFile() throws Exception {
		IFile f = file("hello9.pro", "pro hello9\n  print, 'hello from ' + 'hello9'\nend\n");
		open(f);
		waitFor(() -> enabled(RUN), "Run enabled for the PRO editor");
		command(RUN);
		settle();
		// With (?s) the dot also matches newlines. The console must end with the echoed call, an
		// optional compile message, the printed line and a fresh prompt, e.g. "...IDL>
		// hello9\nhello from hello9\nIDL> ". The next line then requires the compile message
		// somewhere in the text.
		waitFor(() -> consoleText().matches("(?s).*IDL> hello9\n(% Compiled module: HELLO9\\.\n)?hello from hello9\nIDL> $"), () -> consoleText());
		assertTrue(consoleText().contains("% Compiled module: HELLO9."), consoleText());
	}

	static final String COV = "pro cov9\n  print, 'covered'\n  n = 2 * 21\nend\n\nfunction unrun9, v\n  return, v * 2\nend\n";

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	public void withCodeCoverageOnTheRunButtonRunsTheFileAndMarksItsLines() throws Exception {
		ProEditor editor = open(file("cov9.pro", COV));
		waitFor(() -> enabled(RUN), "Run enabled for the PRO editor");
		// The command is run as a toggle: this call turns code coverage on, and the call in
		// finally turns it off again even when a wait fails.
		command("com.cyroro.idldt.ui.commands.codeCoverage");
		try {
			command(RUN);
			settle();
			waitFor(() -> consoleText().endsWith("\ncovered\nIDL> "), () -> consoleText());
			// The kinds sort as strings, so notrun comes before run; the lines are COV's two
			// executed lines and its unrun function line.
			waitFor(() -> coverage(editor).equals("[notrun 7, run 2, run 3]"), () -> coverage(editor));
		} finally {
			command("com.cyroro.idldt.ui.commands.codeCoverage");
		}
	}

	/** The code coverage annotations of the editor of COV, each as its kind and line, sorted. */
	static String coverage(ProEditor editor) {
		// Works only for an editor of COV, because line numbers are counted in COV's text and not
		// in the editor's document.
		IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		List<String> list = new ArrayList<>();
		for (Iterator<Annotation> i = model.getAnnotationIterator(); i.hasNext();) {
			Annotation a = i.next();
			if (a.getType().startsWith("com.cyroro.idldt.ui.codecoverage"))
				list.add(a.getType().substring(32) + " " + COV.substring(0, model.getPosition(a).getOffset()).split("\n", -1).length);
		}
		// A null comparator sorts in natural order, so the string does not depend on the model's
		// iteration order.
		list.sort(null);
		return list.toString();
	}

	@Test
	public void runAndPrintSelectedText() throws Exception {
		IFile f = file("sel9.pro", "sel_x = 6\nsel_y = sel_x * 7\nend\n");
		ProEditor editor = open(f);
		ui(() -> {
			// Length 27 spans "sel_x = 6\n" (10 characters) and "sel_y = sel_x * 7" (17
			// characters), stopping before the last newline.
			editor.getSelectionProvider().setSelection(new TextSelection(0, 27)); // both lines
			return null;
		});
		command("com.cyroro.idldt.ui.commands.runSelectedText");
		settle();
		// The variable is polled until the run has set it; 42 is 6 * 7.
		waitFor(() -> IPS.commands().getIDLVariable("sel_y") != null, "the selected lines run");
		assertEquals("42", IPS.commands().getIDLVariable("sel_y").getString());
		ui(() -> {
			// Offset 18 is 10 for the first line plus 8 for "sel_y = ", and length 9 covers the
			// expression.
			editor.getSelectionProvider().setSelection(new TextSelection(18, 9)); // "sel_x * 7"
			return null;
		});
		command("com.cyroro.idldt.ui.commands.printSelectedText");
		settle();
		// Printing the selection echoes it after the prompt as a PRINT statement.
		waitFor(() -> consoleText().contains("IDL> PRINT, sel_x * 7\n"), "the print of the selection");
	}

	@Test
	public void aCompileErrorIsAProblemMarkerAndAnAnnotationInTheEditor() throws Exception {
		IFile f = file("broken9.pro", "pro broken9\n  x = (1 +\nend\n");
		ProEditor editor = open(f);
		waitFor(() -> enabled("com.cyroro.idldt.ui.actions.run.compile"), "Compile enabled");
		command("com.cyroro.idldt.ui.actions.run.compile");
		settle();
		waitFor(() -> {
			try {
				// findMarkers throws CoreException, which the condition cannot throw, so an error
				// counts as "not yet". DEPTH_ZERO looks at the file alone, and false leaves out
				// subtypes of the marker type.
				return f.findMarkers("com.cyroro.idldt.core.ui.marker.IDLCompileErrorMarker", false, IResource.DEPTH_ZERO).length == 1;
			} catch (Exception e) {
				return false;
			}
		}, "the error's marker on the file");
		IMarker marker = f.findMarkers("com.cyroro.idldt.core.ui.marker.IDLCompileErrorMarker", false, IResource.DEPTH_ZERO)[0];
		assertEquals(2, marker.getAttribute(IMarker.LINE_NUMBER, 0));
		assertEquals(IMarker.SEVERITY_ERROR, marker.getAttribute(IMarker.SEVERITY, 0));
		waitFor(() -> {
			IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
			for (Iterator<Annotation> i = model.getAnnotationIterator(); i.hasNext();) {
				Annotation a = i.next();
				// The annotation must wrap this very marker, matched with equals, and not just any
				// marker annotation.
				if (a instanceof MarkerAnnotation && ((MarkerAnnotation) a).getMarker().equals(marker))
					return true;
			}
			return false;
		}, "the error's annotation in the editor");

		// mended and compiled again, the error goes
		file("broken9.pro", "pro broken9\n  x = (1 + 2)\nend\n");
		// Recompiling the mended text is what the marker's removal is awaited from.
		command("com.cyroro.idldt.ui.actions.run.compile");
		settle();
		waitFor(() -> {
			try {
				return f.findMarkers("com.cyroro.idldt.core.ui.marker.IDLCompileErrorMarker", false, IResource.DEPTH_ZERO).length == 0;
			} catch (Exception e) {
				return false;
			}
		}, "the marker gone");
		settle();
		// the editor's title image followed the marker's coming and going
		assertFalse(ui(() -> editor.getTitleImage() == null || editor.getTitleImage().isDisposed()));
	}

	static final String DBG = "pro dbg9_inner, n\n  sq = n * n\n  print, 'sq ' + strtrim(sq, 2)\nend\n"
			+ "pro dbg9\n  for i = 1, 2 do dbg9_inner, i\nend\n";

	/** Double-clicks the editor's ruler beside a line (from 0). */
	static void doubleClickRuler(ProEditor editor, int line) {
		// Takes the row's top pixel from the StyledText, or line * 15 when the editor adapts to no
		// StyledText, and adds 3 to land inside the row. x = 2 aims at the ruler's first child
		// column.
		ui(() -> {
			IVerticalRulerInfo ruler = (IVerticalRulerInfo) editor.getAdapter(IVerticalRulerInfo.class);
			StyledText text = editor.getAdapter(org.eclipse.swt.widgets.Control.class) instanceof StyledText
					? (StyledText) editor.getAdapter(org.eclipse.swt.widgets.Control.class) : null;
			int y = (text != null ? text.getLinePixel(line) : line * 15) + 3;
			Control column = ((Composite) ruler.getControl()).getChildren()[0];
			// Sends button 1 events straight to the column's listeners, in the order a real
			// double-click produces. Only the double-click event carries count 2.
			for (int type : new int[] { SWT.MouseDown, SWT.MouseUp, SWT.MouseDown, SWT.MouseDoubleClick, SWT.MouseUp }) {
				Event e = new Event();
				e.button = 1;
				e.x = 2;
				e.y = y;
				e.count = type == SWT.MouseDoubleClick ? 2 : 1;
				column.notifyListeners(type, e);
			}
			return null;
		});
	}

	@Test
	public void aStopAtABreakpointShowsInTheStackComboAndStepsMoveIt() throws Exception {
		IFile f = file("dbg9.pro", DBG);
		ProEditor editor = open(f);
		String path = f.getLocation().toOSString();
		doubleClickRuler(editor, 1);
		waitFor(() -> IDLBreakpointManager.getAllFromFile(path).length == 1, "a breakpoint set from the ruler");
		assertEquals(2, IDLBreakpointManager.getAllFromFile(path)[0].getLine());

		// The combo is a static field of ToolBarImageMgr. It must be disabled while nothing is
		// stopped.
		StackComboContribution combo = ToolBarImageMgr.m_stackControl;
		assertNotNull(combo, "the stack combo is on the tool bar");
		assertFalse(ui(() -> combo.m_stackCombo.isEnabled()));

		waitFor(() -> enabled(RUN), "Run enabled");
		command(RUN);
		settle();
		IDLThread thread = IPS.proxy().getDebugTarget().getThread();
		waitFor(thread::isSuspended, "stopped at the breakpoint");
		waitFor(() -> combo.m_stackCombo.isEnabled(), "the combo enabled while stopped");
		assertArrayEquals(new String[] { "DBG9_INNER, line: 2", "DBG9, line: 6", "$MAIN$" }, ui(combo::getItems));
		assertEquals("DBG9_INNER, line: 2", ui(combo::getText));
		assertTrue(enabled(STOP));
		// While the thread is suspended, the action that runs, pauses and resumes reads Resume.
		assertEquals("Resume", ui(() -> findRunAction().getText()));

		// Step Over: the thread steps (the tool bar's button is the platform's step command)
		thread.stepOver();
		settle();
		waitFor(() -> "DBG9_INNER, line: 3".equals(combo.getText()), () -> "the combo after stepping: " + combo.getText());

		// Stop: back at the main level
		command(STOP);
		settle();
		waitFor(() -> thread.getThreadState() == 1, "stopped");
		// Polls at most 50 times at 100 ms, so up to 5 s, until the combo is disabled and holds a
		// single item.
		for (int i = 0; i < 50 && ui(() -> combo.m_stackCombo.isEnabled() || combo.getItems().length != 1); i++)
			Thread.sleep(100);
		assertArrayEquals(new String[] { "$MAIN$" }, ui(combo::getItems));
		assertFalse(ui(() -> combo.m_stackCombo.isEnabled()));
		assertEquals("$MAIN$", ui(combo::getText));

		// a second double-click removes the breakpoint
		doubleClickRuler(editor, 1);
		waitFor(() -> IDLBreakpointManager.getAllFromFile(path).length == 0, "the breakpoint removed from the ruler");
	}

	/** @return The Run, Pause or Resume action, as the Run menu holds it. */
	static org.eclipse.jface.action.IAction findRunAction() {
		// The internal WorkbenchWindow type is what gives access to the menu bar manager.
		org.eclipse.ui.internal.WorkbenchWindow window = (org.eclipse.ui.internal.WorkbenchWindow) UIPlugin.getActiveWorkbenchWindow();
		return find(window.getMenuBarManager().getItems());
	}

	/**
	 * Searches depth-first. Wrappers are unwrapped, an item with the RunPauseResume id returns its
	 * action, and nested managers such as menus are searched in turn. Returns null when no item
	 * matches.
	 */
	private static org.eclipse.jface.action.IAction find(org.eclipse.jface.action.IContributionItem[] items) {
		for (org.eclipse.jface.action.IContributionItem item : items) {
			// Sub items can wrap other sub items, so the loop unwraps until it reaches the inner
			// item.
			while (item instanceof org.eclipse.jface.action.SubContributionItem)
				item = ((org.eclipse.jface.action.SubContributionItem) item).getInnerItem();
			if (item instanceof org.eclipse.jface.action.ActionContributionItem
					&& "com.cyroro.idldt.toolbar.RunPauseResume".equals(item.getId()))
				return ((org.eclipse.jface.action.ActionContributionItem) item).getAction();
			if (item instanceof org.eclipse.jface.action.IContributionManager) {
				org.eclipse.jface.action.IAction found = find(((org.eclipse.jface.action.IContributionManager) item).getItems());
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
