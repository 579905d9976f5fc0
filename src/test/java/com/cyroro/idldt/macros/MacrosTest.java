/*
 * Exercises macros end to end. editMacros drives EditMacrosDialog on the display thread, after
 * which the macro must be saved to macros.ini and appear in the Macros menu and on the toolbar.
 * buttons reads the toolbar back from the workbench model to see which macros show a button. The
 * first test records the macro list and the ini file's bytes and restores both in finally, along
 * with deleting the IDL variable its macro sets, so the user's setup is left as found. waitFor is
 * used because the toolbar and the IDL session change asynchronously. The last test uses only a
 * temporary ini file.
 */
package com.cyroro.idldt.macros;

import com.cyroro.idldt.tests.Driver;

import static com.cyroro.idldt.tests.ProjectJobsTest.controls;
import static com.cyroro.idldt.tests.ProjectJobsTest.variable;
import static com.cyroro.idldt.tests.ProjectJobsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.Messages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.e4.ui.internal.workbench.OpaqueElementUtil;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * Macros as the program joins them: a macro added in the edit dialog is saved to the user's
 * macros.ini, shows in the Macros menu and on the macros toolbar, whose button runs its command in
 * the session, and renamed or removed there it changes or goes on the toolbar at once; the Window
 * menu's toggle shows and hides the macros toolbar; and macros.ini is read and written by its rules.
 */
public class MacrosTest {

	/**
	 * The platform line separator, expected between the ini file's lines and between the lines of
	 * a multi-line command.
	 */
	private static final String LINE_SEP = System.getProperty("line.separator"); //$NON-NLS-1$

	/**
	 * The first macro action whose item has exactly this name, or null if none does.
	 */
	private static MacroAction macro(String name) {
		for (MacroAction action : MacrosManager.getMacroActions())
			if (action.getItem().getName().equals(name))
				return action;
		return null;
	}

	/**
	 * The macros on the macros toolbar in the window's trim, as its model holds them, each with its
	 * shown button (null when none shows).
	 */
	private static Map<String, ToolItem> buttons() {
		return Driver.ui(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// Finds the macros toolbar by its id in the window's model, not through the widget
			// tree.
			MToolBar bar = (MToolBar) window.getService(EModelService.class).find("com.cyroro.idldt.ui.toolbar.macros", window.getService(MWindow.class)); //$NON-NLS-1$
			Map<String, ToolItem> buttons = new HashMap<String, ToolItem>();
			for (MToolBarElement element : bar.getChildren()) {
				// Each model element wraps a JFace contribution. A button counts as shown only if
				// its ToolItem's data is that contribution, its toolbar is visible and it has a
				// positive width. A macro can therefore be in the map with a null button.
				ActionContributionItem contribution = (ActionContributionItem) OpaqueElementUtil.getOpaqueItem(element);
				ToolItem shown = null;
				for (ToolBar toolBar : controls((Control) bar.getWidget(), ToolBar.class))
					for (ToolItem item : toolBar.getItems())
						if (item.getData() == contribution && toolBar.isVisible() && item.getBounds().width > 0)
							shown = item;
				// Keyed by macro name, so a rename or removal shows up as a change of keys.
				buttons.put(((MacroAction) contribution.getAction()).getItem().getName(), shown);
			}
			return buttons;
		});
	}

	/** Opens the edit dialog, selects the named macro if there is one, lets the job edit it and presses OK. */
	private static void editMacros(String name, Consumer<EditMacrosDialog> job) {
		Driver.onDisplay(() -> {
			EditMacrosDialog dialog = new EditMacrosDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			// Opened without blocking, so the job can fill the fields while the dialog is up.
			// okPressed then applies the changes and closes it.
			dialog.setBlockOnOpen(false);
			dialog.open();
			// With a null name nothing is selected, and the job starts from the dialog's initial
			// state.
			for (TreeItem item : dialog._tree.getItems())
				if (item.getText().equals(name))
					dialog.setSelection(item);
			job.accept(dialog);
			dialog.okPressed();
		});
	}

	@Test
	public void macroEditedInTheDialogIsSavedAndReachesTheMenuAndToolbar() throws Exception {
		// Macros load asynchronously, so the test waits until the ini path is known and at least
		// one macro exists.
		waitFor("the macros", () -> MacrosManager.getIniFilePath() != null && MacrosManager.getMacroActions().size() > 0);
		File ini = new File(MacrosManager.getIniFilePath());
		// null when no ini file existed, so that finally deletes the file the test creates instead
		// of rewriting it.
		byte[] before = ini.isFile() ? Files.readAllBytes(ini.toPath()) : null;
		ArrayList<MacroItem> items = new ArrayList<MacroItem>();
		for (MacroAction action : MacrosManager.getMacroActions())
			items.add(action.getItem());
		try {
			editMacros(null, dialog -> {
				dialog.createNewItem();
				dialog._nameField.setText("Test answer"); //$NON-NLS-1$
				dialog._labelField.setText("The Answer"); //$NON-NLS-1$
				dialog._cmdField.setText("macro_answer = 6 * 7"); //$NON-NLS-1$
			});
			MacroAction answer = macro("Test answer"); //$NON-NLS-1$
			assertNotNull(answer);
			// The new macro is saved as a section named after it, with its label on the next line.
			assertTrue(Files.readString(ini.toPath(), StandardCharsets.UTF_8).contains("[Test answer]" + LINE_SEP + "MenuItem=The Answer")); //$NON-NLS-1$ //$NON-NLS-2$
			Driver.onDisplay(() -> {
				boolean shown = false;
				for (IContributionItem item : MacrosManager.getMacroMenu().getItems())
					shown |= item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() == answer;
				assertTrue(shown);
			});
			waitFor("the macro's button", () -> buttons().get("Test answer") != null); //$NON-NLS-1$
			// Firing Selection on the shown button acts as a click. The command then runs in the
			// IDL session, and reading macro_answer back gives "42".
			Driver.onDisplay(() -> buttons().get("Test answer").notifyListeners(SWT.Selection, null)); //$NON-NLS-1$
			waitFor("the macro's command", () -> "42".equals(variable("macro_answer"))); //$NON-NLS-1$ //$NON-NLS-2$
			// Renaming must swap the toolbar entry: the new name appears and the old key
			// disappears.
			editMacros("Test answer", dialog -> dialog._nameField.setText("Test question")); //$NON-NLS-1$ //$NON-NLS-2$
			waitFor("the renamed macro's button", () -> buttons().get("Test question") != null && !buttons().containsKey("Test answer")); //$NON-NLS-1$ //$NON-NLS-2$
			editMacros("Test question", EditMacrosDialog::deleteItem); //$NON-NLS-1$
			waitFor("the removed macro's button gone", () -> !buttons().containsKey("Test question")); //$NON-NLS-1$
		} finally {
			// The original items are restored through setMacros on the display thread before the
			// ini bytes are written back.
			Driver.onDisplay(() -> MacrosManager.get().setMacros(items));
			if (before != null)
				Files.write(ini.toPath(), before);
			else
				ini.delete();
			IPS.commands().queueSilentExecuteString("delvar, macro_answer", false, true); //$NON-NLS-1$
		}
	}

	/**
	 * Read on the display thread; the one-element array carries the value out of the lambda.
	 */
	private static boolean toolbarVisible() {
		boolean[] visible = { false };
		Driver.onDisplay(() -> visible[0] = MacrosToolBarManager.get().isVisible());
		return visible[0];
	}

	@Test
	public void windowMenuToggleHidesAndShowsTheMacrosToolbar() throws Exception {
		waitFor("the macros toolbar", MacrosTest::toolbarVisible);
		ShowHideToolBarAction[] toggle = new ShowHideToolBarAction[1];
		Driver.onDisplay(() -> toggle[0] = new ShowHideToolBarAction());
		// While the toolbar is shown, the action offers to hide it. After each run its caption
		// flips.
		assertEquals(Messages.IDLMacrosHideToolBar, toggle[0].getText());
		toggle[0].run();
		waitFor("the toolbar hidden", () -> !toolbarVisible());
		waitFor("the caption", () -> Messages.IDLMacrosShowToolBar.equals(toggle[0].getText()));
		toggle[0].run();
		waitFor("the toolbar shown", MacrosTest::toolbarVisible);
	}

	@Test
	public void macrosIniIsReadAndWrittenByItsRules() throws Exception {
		File ini = File.createTempFile("macros", ".ini"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// The comment line is skipped, and [One]'s command is the block between [IDLCommand]
			// markers. The empty section [] and its key are dropped, and [Two] has only
			// ButtonFile, so two macros are read.
			Files.write(ini.toPath(), Arrays.asList("; comment", "[One]", "MenuItem=First", "ButtonFile=/x/one.png", "InToolbar=false", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					"Accelerator=0x54D", "ToolTip=", "[IDLCommand]", "a = 1", "print, a", "[/IDLCommand]", "[]", "MenuItem=ignored", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
					"[Two]", "ButtonFile=/x/two.png")); //$NON-NLS-1$ //$NON-NLS-2$
			List<MacroAction> read = MacrosManager.readMacros(ini.getPath());
			assertEquals(2, read.size());
			MacroItem one = read.get(0).getItem(), two = read.get(1).getItem();
			assertEquals("First", one.getLabel()); //$NON-NLS-1$
			// The test expects the accelerator value 0x54D to be read as Ctrl+Shift+M. The action
			// text is the label, a tab and that accelerator.
			assertEquals("Ctrl+Shift+M", one.getAccelerator()); //$NON-NLS-1$
			assertEquals("First\tCtrl+Shift+M", read.get(0).getText()); //$NON-NLS-1$
			// Keys are applied in file order: ButtonFile puts One on the toolbar, and the later
			// InToolbar=false takes it off again.
			assertFalse(one.isInToolbar(), "InToolbar after ButtonFile wins"); //$NON-NLS-1$
			assertEquals("", one.getTooltip()); //$NON-NLS-1$
			// The command's lines are joined with the platform line separator.
			assertEquals("a = 1" + LINE_SEP + "print, a", one.getCommand()); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(two.isInToolbar(), "ButtonFile puts a macro on the toolbar"); //$NON-NLS-1$

			// Writing both items and reading them back must keep the accelerator, the multi-line
			// command and Two's toolbar setting.
			MacrosManager.writeMacros(ini.getPath(), new ArrayList<MacroItem>(List.of(one, two)));
			List<MacroAction> again = MacrosManager.readMacros(ini.getPath());
			assertEquals(2, again.size());
			assertEquals("Ctrl+Shift+M", again.get(0).getItem().getAccelerator()); //$NON-NLS-1$
			assertEquals("a = 1" + LINE_SEP + "print, a", again.get(0).getItem().getCommand()); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(again.get(1).getItem().isInToolbar());

			// Once the file is gone, reading yields one default macro running idl_convert, which
			// is not on the toolbar.
			assertTrue(ini.delete());
			List<MacroAction> fallback = MacrosManager.readMacros(ini.getPath());
			assertEquals(1, fallback.size());
			assertEquals("idl_convert", fallback.get(0).getCommand()); //$NON-NLS-1$
			assertFalse(fallback.get(0).isInToolBar());
		} finally {
			ini.delete();
		}
	}
}
