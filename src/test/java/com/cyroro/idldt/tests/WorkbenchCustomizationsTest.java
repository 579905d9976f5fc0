/*
 * Checks in the running workbench what the product's start changed, and the actions built on those
 * changes. Checks of widgets and models run on the display thread through Driver.onDisplay. Waits
 * poll from the test thread through ProjectJobsTest.waitFor. The source control test changes
 * shared state: the git activity, the toggle's state and the source provider's enablement. It puts
 * that state back in a finally block, so later tests do not see source control left on.
 */
package com.cyroro.idldt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.actions.ShowPerspectiveBarAction;
import com.cyroro.idldt.scm.Enablement;
import com.cyroro.idldt.scm.SCMConstants;
import com.cyroro.idldt.scm.SourceProvider;
import com.cyroro.idldt.ui.IDLContextManager;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.Collection;

import org.eclipse.core.commands.Command;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.services.ISourceProviderService;
import org.junit.jupiter.api.Test;

/**
 * The customizations the start makes for the IDL product: menus, action sets and preferences
 * trimmed, the run context following the debugger; the perspective bar toggle; and a source
 * control toggle that enables its activity and switches to its perspective, and back.
 */
public class WorkbenchCustomizationsTest {

	/**
	 * Looks up the active window anew on each call.
	 */
	private static IWorkbenchWindow window() {
		return UIPlugin.getActiveWorkbenchWindow();
	}

	@Test
	public void startTrimsTheWorkbenchAndActivatesTheIDLContexts() throws Exception {
		// The context manager may not exist yet when this test starts, so the test waits for it
		// before the steps below use it.
		ProjectJobsTest.waitFor("the context manager", () -> UIPlugin.getContextManager() != null);
		Driver.onDisplay(() -> {
			IMenuManager menus = ((WorkbenchWindow) window()).getMenuBarManager();
			assertNull(menus.find("navigate"), "the Navigate menu"); //$NON-NLS-1$ //$NON-NLS-2$
			IMenuManager windowMenu = menus.findMenuUsingPath("window"); //$NON-NLS-1$
			assertNull(windowMenu.find("newEditor")); //$NON-NLS-1$
			assertNotNull(windowMenu.find(UIPlugin.ID_IDL_CONSOLE_VIEW));
			assertNull(WorkbenchPlugin.getDefault().getActionSetRegistry().findActionSet("org.eclipse.debug.ui.launchActionSet")); //$NON-NLS-1$
			// The editors preference node must hold the string "false" for spellingEnabled; null
			// would mean the start never wrote the key.
			assertEquals("false", InstanceScope.INSTANCE.getNode("org.eclipse.ui.editors").get("spellingEnabled", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		});
		// The run context is active while no program runs or stops in the debugger; the command line
		// context follows the console's focus.
		IDLContextManager manager = UIPlugin.getContextManager();
		// A resumed target turns the run context off and a terminated one turns it back on. Each
		// change is awaited rather than asserted at once.
		manager.targetResumed();
		ProjectJobsTest.waitFor("the run context off", () -> !activeContexts().contains(UIPlugin.ID_RUN_CONTEXT));
		manager.targetTerminated();
		ProjectJobsTest.waitFor("the run context on", () -> activeContexts().contains(UIPlugin.ID_RUN_CONTEXT));
	}

	private static Collection<?> activeContexts() {
		// A one-element array lets the lambda hand out its result, since a lambda cannot assign a
		// local variable.
		Collection<?>[] active = { null };
		Driver.onDisplay(() -> active[0] = window().getService(IContextService.class).getActiveContextIds());
		return active[0];
	}

	@Test
	public void perspectiveBarToggleHidesAndShowsTheBar() {
		Driver.onDisplay(() -> {
			// The perspective bar is the model element with id PerspectiveSwitcher in this
			// window's model, and it must be visible at the start.
			MUIElement bar = window().getService(EModelService.class).find("PerspectiveSwitcher", window().getService(MWindow.class)); //$NON-NLS-1$
			assertTrue(bar.isVisible());
			// Each step makes a new action, so the checked state must come from shared state and
			// not from the instance: a fresh action reads unchecked once the bar is hidden.
			new ShowPerspectiveBarAction().run();
			assertFalse(bar.isVisible());
			assertFalse(new ShowPerspectiveBarAction().isChecked());
			new ShowPerspectiveBarAction().run();
			assertTrue(bar.isVisible());
			assertTrue(Enablement.get().isPerspectiveBarToggled());
		});
	}

	@Test
	public void sourceControlToggleSwitchesToItsPerspectiveAndBack() throws Exception {
		// The command and the source provider are looked up once, before the try, so the finally
		// block can reset them even when a step fails.
		Command git = window().getService(ICommandService.class).getCommand(SCMConstants.COMMAND_ID_GIT);
		SourceProvider source = (SourceProvider) window().getService(ISourceProviderService.class).getSourceProvider(SourceProvider.ENABLEMENT_VARIABLE);
		Display display = Display.getDefault();
		try {
			Driver.onDisplay(() -> {
				// Enabling asks whether to switch to the system's perspective: the answer is yes.
				display.timerExec(200, new Runnable() {
					// Polls every 200 ms for a shell with the switch question's title. When it
					// finds one, it presses Yes by sending a Selection event and returns without
					// scheduling again; otherwise it reschedules itself. The timer is set before
					// the command, which runs in the same display job, so the timer can fire while
					// the question is open.
					public void run() {
						for (Shell shell : display.getShells())
							if (Messages.SCM_SwitchPerspectiveTitle.equals(shell.getText())) {
								for (Button button : ProjectJobsTest.controls(shell, Button.class))
									if (IDialogConstants.YES_LABEL.equals(button.getText()))
										button.notifyListeners(SWT.Selection, new Event());
								// Returns even if no Yes button was found, so polling stops at the
								// first shell with that title.
								return;
							}
						display.timerExec(200, this);
					}
				});
				Driver.command(SCMConstants.COMMAND_ID_GIT);
			});
			// The toggle's state holds a Boolean, which is true once the toggle is enabled.
			assertTrue((Boolean) git.getState(SCMConstants.COMMAND_TOGGLE_ID).getValue());
			assertEquals(SCMConstants.PERSPECTIVE_ID_GIT, Driver.ui(() -> Driver.page().getPerspective().getId()));
			assertTrue(gitActivityEnabled());
			// Disabling closes the perspective and returns to the IDL one.
			Driver.command(SCMConstants.COMMAND_ID_GIT);
			assertEquals(SCMConstants.PERSPECTIVE_ID_IDL, Driver.ui(() -> Driver.page().getPerspective().getId()));
			// Exactly one perspective stays open, so the source control perspective is closed and
			// not merely left in the background.
			assertEquals(1, Driver.ui(() -> Driver.page().getOpenPerspectives().length));
			assertFalse(gitActivityEnabled());
			// Its action sets are back: the window updates them as on each selection, without a fault.
			Driver.onDisplay(() -> ((WorkbenchWindow) window()).updateActionSets());
		} finally {
			// Resets the activity and the toggle's state, then the source provider's enablement on
			// the display thread. A failure part way through therefore leaves no source control
			// enabled for later tests.
			Enablement.get().setValue(SCMConstants.ACTIVITY_ID_GIT, false);
			git.getState(SCMConstants.COMMAND_TOGGLE_ID).setValue(false);
			display.syncExec(source::updateEnablement);
		}
	}

	private static boolean gitActivityEnabled() {
		return PlatformUI.getWorkbench().getActivitySupport().getActivityManager().getEnabledActivityIds().contains(SCMConstants.ACTIVITY_ID_GIT);
	}
}
