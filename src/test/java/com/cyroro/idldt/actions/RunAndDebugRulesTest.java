/*
 * Checks the rules that running and debugging depend on, against the live workbench and
 * interpreter session: how the compile command quotes a path, when Stop is allowed, how the
 * breakpoint properties dialog and detail pane read and write a breakpoint's AFTER count,
 * condition, ONCE flag and enabled state, how compile errors of files outside the workspace become
 * markers on the workspace root and are cleared again, and how the Debug view labels the session.
 * Widget work runs on the display thread through Driver.ui, which returns the lambda's value to
 * the test thread. Tests that need the interpreter first wait for its server through
 * Driver.awaitServerReady.
 */
package com.cyroro.idldt.actions;

import static com.cyroro.idldt.tests.Driver.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.core.ips.interpreter.ICompilerError;
import com.cyroro.idldt.internal.ui.BreakpointDetailPane;
import com.cyroro.idldt.internal.ui.BreakpointPropertiesDialog;
import com.cyroro.idldt.internal.ui.GUIHandler;
import com.cyroro.idldt.tests.Driver;
import com.cyroro.jdml.ips.CompileErrorContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.debug.ui.sourcelookup.ISourceDisplay;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import com.cyroro.idldt.debug.ui.IDLSourceDisplay;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** The rules that running and debugging rest on. */
@SuppressWarnings("restriction")
public class RunAndDebugRulesTest {

	@Test
	public void compileQuotesThePath() {
		// A plain path is wrapped in single quotes; a path that itself holds a single quote, as in
		// it's, is expected in double quotes instead, so the quote does not end the argument
		// early.
		assertEquals(".compile '/tmp/a.pro'", CompileAction.compileCommand("/tmp/a.pro"));
		assertEquals(".compile \"/tmp/it's/a.pro\"", CompileAction.compileCommand("/tmp/it's/a.pro"));
	}

	@Test
	public void stopIsForAProgramThatRunsOrIsStopped() throws Exception {
		// Once the server is ready and pending work has settled, the session is idle, so nothing
		// runs or is stopped and Stop must be refused.
		Driver.awaitServerReady();
		Driver.settle();
		assertFalse(StopAction.canStop());
	}

	/**
	 * Walks the widget tree depth first in child order, so the index into the result follows the
	 * layout: the tests take entry 0 as the AFTER field and entry 1 as the condition field.
	 */
	private static List<Text> texts(Control control, List<Text> found) {
		if (control instanceof Text)
			found.add((Text) control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				texts(child, found);
		return found;
	}

	@Test
	public void breakpointPropertiesGoToTheBreakpoint() throws Exception {
		File file = new File(Files.createTempDirectory("bp9").toFile(), "bp9.pro");
		Files.writeString(file.toPath(), "pro bp9\n  a = 1\nend\n");
		IDLExternalLineBreakpoint bp = new IDLExternalLineBreakpoint(new Path(file.getPath()), 2, 10);
		try {
			ui(() -> {
				BreakpointPropertiesDialog dialog = new BreakpointPropertiesDialog(PlatformUI.getWorkbench().getDisplay()
						.getActiveShell(), bp);
				dialog.create();
				List<Text> t = texts(dialog.getShell(), new ArrayList<Text>());
				// A new breakpoint stores an AFTER of 0, which the dialog shows as 1, the first
				// hit.
				assertEquals("1", t.get(0).getText()); // the first hit
				t.get(0).setText("3");
				// The spaces around the condition are deliberate: the later check expects "a gt
				// 0", so apply must trim it.
				t.get(1).setText(" a gt 0 ");
				dialog.setBreakOnce(true);
				dialog.setEnabled(false);
				// apply copies the dialog's fields into the breakpoint's marker; every check after
				// this reads the marker, not the dialog.
				BreakpointPropertiesAction.apply(dialog, bp);
				dialog.close();
				return null;
			});
			IDebugModelPresentation presentation = ui(() -> DebugUITools.newDebugModelPresentation(IDLDebugTarget.MODEL_ID));
			// The label the model presentation gives the breakpoint carries the file name, line,
			// routine, the AFTER count of 3 as its hit count, the trimmed condition and the ONCE
			// flag.
			assertEquals("bp9.pro [line: 2] - BP9 [hit count: 3] [condition: a gt 0] [once]", ui(() -> presentation.getText(bp)));
			assertEquals(3, bp.getBreakAfter());
			assertEquals("a gt 0", bp.getBreakCondition());
			assertTrue(bp.getBreakOnce());
			assertFalse(bp.isEnabled());
			ui(() -> {
				Shell shell = new Shell();
				BreakpointDetailPane pane = new BreakpointDetailPane();
				Control control = pane.createControl(shell);
				// The detail pane fills the same fields from a selected breakpoint; an empty
				// selection must leave it disabled so nothing can be edited.
				pane.display(new StructuredSelection(bp));
				assertEquals("a gt 0", texts(control, new ArrayList<Text>()).get(1).getText());
				pane.display(StructuredSelection.EMPTY);
				assertFalse(control.isEnabled(), "no breakpoint to edit");
				shell.dispose();
				return null;
			});
			// Reopening the dialog must show the stored values; then entering 1 and an empty
			// condition resets both, and the checks after it expect 0 and "" in the marker.
			ui(() -> {
				BreakpointPropertiesDialog dialog = new BreakpointPropertiesDialog(PlatformUI.getWorkbench().getDisplay()
						.getActiveShell(), bp);
				dialog.create();
				List<Text> t = texts(dialog.getShell(), new ArrayList<Text>());
				assertEquals("3", t.get(0).getText());
				assertEquals("a gt 0", t.get(1).getText());
				t.get(0).setText("1"); // the first hit, kept as 0
				t.get(1).setText("");
				BreakpointPropertiesAction.apply(dialog, bp);
				dialog.close();
				return null;
			});
			assertEquals(0, bp.getBreakAfter());
			assertEquals("", bp.getBreakCondition());
		} finally {
			// Deleting the breakpoint removes its marker so it does not carry over into later
			// tests.
			bp.delete();
		}
	}

	@Test
	public void compileErrorsOfFilesOutsideTheWorkspaceGoOnItsRoot() throws Exception {
		File file = new File(Files.createTempDirectory("err9").toFile(), "err9.pro");
		Files.writeString(file.toPath(), "pro err9\n  x = (\nend\n");
		GUIHandler gui = new GUIHandler();
		// Reports a compile error for a file that is not a workspace resource, so its marker
		// cannot go on a file and must go on the workspace root.
		gui.handleCompileError(new ICompilerError() {
			public String getErrorMessage() {
				return "Syntax error.";
			}

			public CompileErrorContext getContext() {
				return new CompileErrorContext(file.getPath(), 2, 8);
			}
		});
		// Marker creation is asynchronous, so the root alone (depth zero) is polled up to 100
		// times at 100 ms, about ten seconds, for the marker whose external path is this file.
		IMarker[] found = new IMarker[1];
		for (int i = 0; i < 100 && found[0] == null; i++) {
			for (IMarker m : ResourcesPlugin.getWorkspace().getRoot().findMarkers(
					"com.cyroro.idldt.core.ui.marker.IDLCompileErrorMarker", false, IResource.DEPTH_ZERO))
				if (file.getPath().equals(m.getAttribute("EXTERNAL_FILE_PATH", "")))
					found[0] = m;
			Thread.sleep(100);
		}
		assertNotNull(found[0]);
		assertEquals("Syntax error.", found[0].getAttribute(IMarker.MESSAGE, ""));
		// The marker's name attribute holds only the file name, not its directory.
		assertEquals("err9.pro", found[0].getAttribute("org.eclipse.ui.views.markers.name", ""));
		// Reporting that the same file compiled removes its error marker, again asynchronously, so
		// the marker's existence is polled.
		gui.alertCompileFile(file.getPath());
		for (int i = 0; i < 100 && found[0].exists(); i++)
			Thread.sleep(100);
		assertFalse(found[0].exists());
	}

	@Test
	public void theDebugViewNamesTheSessionAndItsPartsAndTheTypeHasItsTabs() throws Exception {
		Driver.awaitServerReady();
		IDLDebugTarget target = IPS.proxy().getDebugTarget();
		// The session's launch configuration is named IDL; the Debug view's label adds the session
		// type in brackets.
		assertEquals("IDL", target.getLaunch().getLaunchConfiguration().getName());
		assertEquals("IDL [IDL Session]", ui(() -> org.eclipse.debug.internal.ui.DebugUIPlugin.getDefaultLabelProvider().getText(target.getLaunch())));
		IDebugModelPresentation presentation = ui(() -> DebugUITools.newDebugModelPresentation(IDLDebugTarget.MODEL_ID));
		assertEquals("IDL Interpreter (idle)", ui(() -> presentation.getText(target.getThread())));
		assertEquals("$MAIN$", ui(() -> presentation.getText(target.getThread().getMainIDLStackFrame())));
		// the main level's frame has no file: showing its source opens no editor
		ISourceDisplay display = Platform.getAdapterManager().getAdapter(target.getThread().getMainIDLStackFrame(), ISourceDisplay.class);
		assertTrue(display instanceof IDLSourceDisplay);
		// The editor count is taken before showing the source so the count after it proves no
		// editor opened.
		int editors = ui(() -> Driver.page().getEditorReferences().length);
		ui(() -> {
			display.displaySource(target.getThread().getMainIDLStackFrame(), Driver.page(), true);
			return null;
		});
		assertEquals(editors, (int) ui(() -> Driver.page().getEditorReferences().length));

		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(IDLDebugTarget.SESSION_TYPE);
		// The tab group for debug mode is built with no dialog; the session type must offer
		// exactly one tab, the common one.
		ILaunchConfigurationTabGroup group = ui(() -> LaunchConfigurationPresentationManager.getDefault().getTabGroup(type, "debug"));
		ui(() -> {
			group.createTabs(null, "debug");
			return null;
		});
		assertEquals(1, group.getTabs().length);
		assertTrue(group.getTabs()[0] instanceof CommonTab);
	}
}
