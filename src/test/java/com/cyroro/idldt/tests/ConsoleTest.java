/*
 * Drives the IDL console view as a user would, through the Driver helpers that focus the console,
 * type, press keys and run commands on the display thread. The command line's contents are read
 * back through IDLConsoleViewer and the results of commands through the interpreter's variables.
 * The interpreter must be ready and the workbench settled once before any test, which the
 * BeforeAll does. The last tests check the view's toolbar and global actions and the key bindings
 * that are active while the command line has focus.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.Driver.console;
import static com.cyroro.idldt.tests.Driver.consoleText;
import static com.cyroro.idldt.tests.Driver.enter;
import static com.cyroro.idldt.tests.Driver.press;
import static com.cyroro.idldt.tests.Driver.type;
import static com.cyroro.idldt.tests.Driver.ui;
import static com.cyroro.idldt.tests.Driver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.console.IDLConsoleResetSessionAction;
import com.cyroro.idldt.console.IDLConsoleSaveAction;
import com.cyroro.idldt.console.IDLConsoleView;
import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.console.KeyBindingHelper;
import com.cyroro.idldt.core.ips.IPS;

import java.util.Arrays;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.keys.IBindingService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The IDL console: its command line, command recall, its actions, keys and contexts. */
public class ConsoleTest {

	@BeforeAll
	public static void ready() throws Exception {
		// Every test sends input to the interpreter, so the server has to be ready first.
		InterpreterConnectionTest.awaitServerReady();
		Driver.settle();
	}

	@Test
	public void aCommandTypedIntoTheCommandLineShowsItsOutput() throws Exception {
		console();
		enter("print, 6 * 7 + 1000");
		// 6 * 7 + 1000 is 1042; the pattern expects the echoed command after the prompt, the
		// result after leading spaces, and a new prompt at the very end.
		waitFor(() -> consoleText().matches("(?s).*IDL> print, 6 \\* 7 \\+ 1000\n +1042\nIDL> $"), "output of the command");
		assertTrue(consoleText().endsWith("IDL> "), consoleText());
		// the command line is the console's: the keys of the console's contexts are live there
		assertTrue(ui(() -> PlatformUI.getWorkbench().getService(IContextService.class).getActiveContextIds()
				.contains("com.cyroro.idldt.ui.cmdLineContext")));
	}

	@Test
	public void upArrowRecallsTheCommandsTyped() throws Exception {
		console();
		enter("recall_a = 1");
		enter("recall_b = 2");
		// Recall starts from the newest command and goes back with each ARROW_UP; ARROW_DOWN moves
		// forward again.
		press(SWT.ARROW_UP);
		assertEquals("recall_b = 2", ui(() -> IDLConsoleViewer.get().getCommandLine()));
		press(SWT.ARROW_UP);
		assertEquals("recall_a = 1", ui(() -> IDLConsoleViewer.get().getCommandLine()));
		press(SWT.ARROW_DOWN);
		assertEquals("recall_b = 2", ui(() -> IDLConsoleViewer.get().getCommandLine()));
		// A carriage return runs the recalled line; reading recall_b from the interpreter
		// afterwards proves it was run.
		type("\r");
		Driver.settle();
		assertEquals("2", IPS.commands().getIDLVariable("recall_b").getString());
	}

	@Test
	public void eraseToStartEmptiesTheCommandLine() throws Exception {
		console();
		type("to be erased");
		assertEquals("to be erased", ui(() -> IDLConsoleViewer.get().getCommandLine()));
		Driver.command("com.cyroro.idldt.ui.commands.cmdLine.EraseToStart");
		assertEquals("", ui(() -> IDLConsoleViewer.get().getCommandLine()));
	}

	@Test
	public void theViewHasSaveAndResetSessionAndSaveIsTheConsolesSave() {
		console();
		IViewPart view = ui(() -> Driver.page().findView("com.cyroro.idldt.console.IDLConsoleView"));
		assertTrue(view instanceof IDLConsoleView);
		IContributionItem[] items = ui(() -> Arrays.stream(view.getViewSite().getActionBars().getToolBarManager().getItems())
				.map(i -> i instanceof SubContributionItem ? ((SubContributionItem) i).getInnerItem() : i)
				.toArray(IContributionItem[]::new));
		assertTrue(Arrays.stream(items).anyMatch(i -> i instanceof ActionContributionItem
				&& ((ActionContributionItem) i).getAction() instanceof IDLConsoleSaveAction));
		assertTrue(Arrays.stream(items).anyMatch(i -> i instanceof ActionContributionItem
				&& ((ActionContributionItem) i).getAction() instanceof IDLConsoleResetSessionAction));
		// The global Save of the console page must be the same kind of action the toolbar shows.
		assertTrue(ui(() -> IDLConsoleViewer.get().getConsole().getPage().getActionBars()
				.getGlobalActionHandler(ActionFactory.SAVE.getId())) instanceof IDLConsoleSaveAction);
		assertNotNull(ui(() -> IDLConsoleViewer.get().getConsole().getPage().getActionBars()
				.getGlobalActionHandler(ActionFactory.PRINT.getId())));
	}

	@Test
	public void theCommandLineKeysAreBound() {
		console();
		type(""); // the command line has the focus
		// Yields null when KeyBindingHelper finds no binding for content assist, so the check
		// fails then.
		assertEquals("Ctrl+Space", ui(() -> KeyBindingHelper
				.getCommandKeyBinding("com.cyroro.idldt.ui.commands.cmdLine.ContentAssist") == null ? null
						: PlatformUI.getWorkbench().getService(IBindingService.class)
								.getBestActiveBindingFormattedFor("com.cyroro.idldt.ui.commands.cmdLine.ContentAssist")));
		assertEquals("F8", ui(() -> KeyBindingHelper.getRunBinding().format()));
		assertEquals("Ctrl+C", ui(() -> KeyBindingHelper.getAbortBinding().format()));
	}
}
