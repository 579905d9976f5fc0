/*
 * Runs a compiled procedure twice while the profiler view is recording, then checks the call
 * counts the view lists. The view's toolbar actions are looked up through action. The test toggles
 * Start on and off the way a checked toolbar button would, and close clears the data and hides the
 * view after each test. row scans the table by routine name and returns null when a routine is
 * absent.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.Workbench.ui;
import static com.cyroro.idldt.tests.Workbench.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyroro.idldt.profiler.ProfilerView;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The profiler view, started and stopped by its toolbar action, fed by the interpreter's counts. */
public class ProfilerViewTest {
	ProfilerView m_view;

	/** The view's toolbar action of the id, as the view contributes it. */
	IAction action(String id) {
		// The toolbar item is looked up by the common action id prefix plus the given suffix, such
		// as "Start" or "Clear".
		return ((ActionContributionItem) m_view.getViewSite().getActionBars().getToolBarManager()
				.find("com.cyroro.idldt.ui.actions.profiler." + id)).getAction();
	}

	@AfterEach
	public void close() {
		ui(() -> {
			action("Clear").run();
			Workbench.page().hideView(m_view);
			return null;
		});
	}

	@Test
	public void viewShowsTheCallsOfAProcedureRunTwice() throws Exception {
		InterpreterConnectionTest.awaitServerReady();
		// prof_demo calls the function prof_half once per run, so two runs give two calls to each
		// routine.
		File file = new File(Files.createTempDirectory("prof").toFile(), "prof_demo.pro");
		Files.writeString(file.toPath(), "pro prof_demo\n  x = prof_half(8)\nend\nfunction prof_half, v\n  return, v / 2\nend\n");
		InterpreterConnectionTest.run(".compile '" + file.getPath() + "'");
		m_view = ui(() -> (ProfilerView) Workbench.page().showView("com.cyroro.idldt.ui.views.ProfilerView"));
		IAction start = ui(() -> action("Start"));
		ui(() -> {
			// The checked state is set before run, as a click on a toggle button would set it, and
			// the action reads it to decide whether to start or stop.
			start.setChecked(true);
			start.run();
			return null;
		});
		InterpreterConnectionTest.run("prof_demo");
		InterpreterConnectionTest.run("prof_demo");
		ui(() -> {
			start.setChecked(false);
			start.run();
			return null;
		});
		Table table = ui(() -> m_view.getViewer().getTable());
		// The rows appear after profiling stops, so the test waits for both names before it reads
		// the counts.
		waitFor(() -> row(table, "PROF_DEMO") != null && row(table, "PROF_HALF") != null);
		ui(() -> {
			assertEquals("2", row(table, "PROF_DEMO").getText(2));
			assertEquals("2", row(table, "PROF_HALF").getText(2));
			// The profiler's own routines must not appear in the table.
			assertNull(row(table, "PROFILER"));
			return null;
		});
	}

	/**
	 * Column 1 holds the routine name and column 2 the call count. The first row whose name
	 * matches exactly is returned.
	 */
	static TableItem row(Table table, String name) {
		for (TableItem item : table.getItems())
			if (item.getText(1).equals(name))
				return item;
		return null;
	}
}
