/*
 * Each test reaches a page the way the workbench does, through onPage, which opens a preference
 * dialog on the page id on the display thread and hands the selected page to a check. Widgets are
 * found by the text or label they show rather than by field, so the checks hold however a page
 * lays itself out. Most tests edit a widget, call performOk, and then read the effect back from
 * the shared preference store or from the running interpreter, after the dialog has closed. The
 * last test skips the dialog and builds an IDLDTPrefPage straight from declaration data in a bare
 * shell.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.tests.Driver;

import static com.cyroro.idldt.tests.ProjectJobsTest.controls;
import static com.cyroro.idldt.tests.ProjectJobsTest.variable;
import static com.cyroro.idldt.tests.ProjectJobsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.Hashtable;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

/**
 * The IDL preference pages as the program registers them: the interpreter page writes to the
 * interpreter and reads from it, the workbench page stores its choices and their defaults, the
 * IDLdoc and syntax coloring pages show their templates; and the pages that their declaration
 * builds skip what they cannot load and link a box to the controls it enables.
 */
public class PreferencePagesTest {

	/**
	 * The shared UI store that the tests read after a page is saved, and that one test fills with
	 * a stale value on purpose.
	 */
	private static final IPreferenceStore STORE = UIPreferenceManager.getPreferenceStore();

	/** Opens the registered page, hands it to the check, and closes the dialog. */
	private static void onPage(String id, java.util.function.Consumer<PreferencePage> check) {
		// Dialogs and widgets may only be touched on the display thread, so the whole open, check
		// and close sequence runs inside onDisplay.
		Driver.onDisplay(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, id, null, null);
			try {
				check.accept((PreferencePage) dialog.getSelectedPage());
				while (Display.getDefault().readAndDispatch()) {
					// the page's own updates run before it closes
				}
			} finally {
				// Closing in finally means a failed check still leaves no dialog behind to be
				// found by the next test.
				dialog.close();
			}
		});
	}

	/**
	 * Returns the first field whose text equals the value exactly, so a field holding a longer
	 * string does not match; no match fails the test at once.
	 */
	private static Text textShowing(PreferencePage page, String value) {
		for (Text text : controls(page.getControl(), Text.class))
			if (text.getText().equals(value))
				return text;
		throw new AssertionError("no field shows " + value); //$NON-NLS-1$
	}

	/**
	 * Matches the button's label exactly, so the tests pass message constants rather than literal
	 * labels.
	 */
	private static Button box(PreferencePage page, String label) {
		for (Button button : controls(page.getControl(), Button.class))
			if (label.equals(button.getText()))
				return button;
		throw new AssertionError("no box " + label); //$NON-NLS-1$
	}

	@Test
	public void interpreterPageWritesTheInterpreterAndReadsItBack() throws Exception {
		String id = "com.cyroro.idldt.ui.preferencePage.interpreter"; //$NON-NLS-1$
		// The page fills its field from the interpreter, so it is only opened once the interpreter
		// is initialized.
		waitFor("the interpreter", () -> IPS.proxy().isInitialized());
		try {
			onPage(id, page -> {
				assertTrue(page instanceof IDLCorePrefPage);
				textShowing(page, "IDL> ").setText("TEST> "); //$NON-NLS-1$ //$NON-NLS-2$
				// The prompt field starts as "IDL> " and performOk must accept the edited value.
				assertTrue(page.performOk());
			});
			// The new prompt reaches the interpreter asynchronously, so the test waits for !PROMPT
			// to change instead of reading it once.
			waitFor("the prompt", () -> "TEST> ".equals(variable("!PROMPT"))); //$NON-NLS-1$ //$NON-NLS-2$
			// Putting a different value in the store before reopening shows that the field is
			// filled from the interpreter, not from the store.
			STORE.setValue("IDL_PROMPT", "STALE> "); //$NON-NLS-1$ //$NON-NLS-2$
			onPage(id, page -> textShowing(page, "TEST> ")); //$NON-NLS-1$
		} finally {
			// Restores the prompt whether or not the checks passed, and then waits for it, so
			// later tests see "IDL> " again.
			UIPreferenceManager.getIDLPreferenceObject().setPreferenceList("IDL_PROMPT", "IDL> "); //$NON-NLS-1$ //$NON-NLS-2$
			waitFor("the prompt back", () -> "IDL> ".equals(variable("!PROMPT"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Test
	public void workbenchPageStoresItsChoicesAndTheirDefaults() {
		String id = "com.cyroro.idldt.ui.preferencePage.idl"; //$NON-NLS-1$
		onPage(id, page -> {
			Button cwd = box(page, Messages.PPC_ChangeDirOnOpen);
			// This needs the stored choice to be at its default of false when the test begins.
			assertFalse(cwd.getSelection());
			cwd.setSelection(true);
			assertTrue(page.performOk());
		});
		// The store is read after the dialog has closed, so the value must have been saved by
		// performOk and not only set on the widget.
		assertTrue(STORE.getBoolean("IDLDT_EDIT_CWD")); //$NON-NLS-1$
		onPage(id, page -> {
			assertTrue(box(page, Messages.PPC_ChangeDirOnOpen).getSelection());
			((IDLDTPrefPage) page).performDefaults();
			assertFalse(box(page, Messages.PPC_ChangeDirOnOpen).getSelection());
			assertTrue(page.performOk());
		});
		assertFalse(STORE.getBoolean("IDLDT_EDIT_CWD")); //$NON-NLS-1$
	}

	@Test
	public void idldocAndSyntaxColorPagesShowTheirTemplateAndSample() {
		onPage("com.cyroro.idldt.ui.preferencePage.idldoc", page -> { //$NON-NLS-1$
			// The first styled text on the page is where the template is shown; trimming both
			// sides ignores leading and trailing whitespace.
			String shown = controls(page.getControl(), StyledText.class).get(0).getText();
			assertTrue(shown.contains("${parameters}"), shown); //$NON-NLS-1$
			assertEquals(shown.trim(), IDLdocPrefPage.getRoutineTemplate().trim());
		});
		onPage("com.cyroro.idldt.ui.preferencePage.syntaxcolor", page -> { //$NON-NLS-1$
			String shown = controls(page.getControl(), StyledText.class).get(0).getText();
			// The coloring page's sample is expected to hold a function declaration.
			assertTrue(shown.contains("function area, radius"), shown); //$NON-NLS-1$
		});
	}

	@Test
	public void declaredPageSkipsUnknownControlsAndLinksABoxToItsDependents() throws Exception {
		// The table stands in for the declaration's initialization data: a key is a position, its
		// value names a control, and keys such as "0.dependents" or "3.value" add settings to that
		// position.
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("0", "PPC_CompileOnSave"); //$NON-NLS-1$ //$NON-NLS-2$
		data.put("0.dependents", "2"); //$NON-NLS-1$ //$NON-NLS-2$
		// A control name the page does not know, which the page must skip instead of failing.
		data.put("1", "PPC_NoSuchControl"); //$NON-NLS-1$ //$NON-NLS-2$
		data.put("2", "PPC_MarkOccurrences"); //$NON-NLS-1$ //$NON-NLS-2$
		data.put("3", "PPC_GroupStart"); //$NON-NLS-1$ //$NON-NLS-2$
		data.put("3.value", "Tabs"); //$NON-NLS-1$ //$NON-NLS-2$
		data.put("4", "PPC_TabToSpaces"); //$NON-NLS-1$ //$NON-NLS-2$
		data.put("5", "PPC_GroupStop"); //$NON-NLS-1$ //$NON-NLS-2$
		Driver.onDisplay(() -> {
			IDLDTPrefPage page = new IDLDTPrefPage();
			Shell shell = new Shell();
			try {
				page.setInitializationData(null, null, data);
				// Six positions minus the one unknown name leave five controls; the group start
				// and stop markers are counted among them.
				assertEquals(5, page.controls.length);
				page.createControl(shell);
				Button compile = box(page, Messages.PPC_EnableCompileOnSave);
				Button mark = box(page, Messages.PPC_MarkOccurrences);
				compile.setSelection(false);
				// setSelection raises no event, so the selection listener is run by hand; turning
				// the compile box off must disable the box at position 2 that it lists as a
				// dependent.
				compile.notifyListeners(SWT.Selection, null);
				assertFalse(mark.getEnabled());
				compile.setSelection(true);
				compile.notifyListeners(SWT.Selection, null);
				assertTrue(mark.getEnabled());
				List<Group> groups = controls(page.getControl(), Group.class);
				assertEquals("Tabs", groups.get(0).getText()); //$NON-NLS-1$
				// The tab box is two levels below the group, with one composite in between, which
				// shows that the controls between start and stop are placed inside the group
				// titled by "3.value".
				assertTrue(box(page, Messages.PPC_TabToSpaces_UseSpaces).getParent().getParent() == groups.get(0));
			} catch (Exception e) {
				// Wraps any exception thrown while the page is built, so it reaches the test as a
				// failure.
				throw new AssertionError(e);
			} finally {
				// Disposing the shell also disposes the page's widgets.
				shell.dispose();
			}
		});
	}
}
