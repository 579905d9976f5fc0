/*
 * Checks the command history view and the variables view as they follow commands typed into the
 * console through Driver. Views are opened by id, and their SWT tree is reached through the part's
 * widget. Every check reads rows on the display thread while waiting for the views to catch up
 * with the interpreter. ready waits once for the interpreter and drains pending display work
 * before any test types.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.Driver.console;
import static com.cyroro.idldt.tests.Driver.consoleText;
import static com.cyroro.idldt.tests.Driver.enter;
import static com.cyroro.idldt.tests.Driver.show;
import static com.cyroro.idldt.tests.Driver.ui;
import static com.cyroro.idldt.tests.Driver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.historyview.CommandHistoryView;
import com.cyroro.idldt.ui.TreeUtils;
import com.cyroro.idldt.variablesview.IDLVariableElementEditor;
import com.cyroro.idldt.variablesview.IDLVariablesView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The command history view and the variables view, following the commands typed in the console. */
@SuppressWarnings("restriction")
public class HistoryAndVariablesViewTest {

	/**
	 * The column id the variables view's cell modifier is asked about for the name column; it must
	 * be written exactly as here.
	 */
	static final String NAME = "org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME";

	@BeforeAll
	public static void ready() throws Exception {
		InterpreterConnectionTest.awaitServerReady();
		Driver.settle();
	}

	/** @return The view's tree (on the display thread). */
	static Tree tree(IViewPart view) {
		// The e4 part's widget is the view's outer control, and the first Tree found below it is
		// taken as the view's tree.
		return find((Control) view.getSite().getService(MPart.class).getWidget());
	}

	/**
	 * Depth-first over composites, returning the first Tree met, or null when there is none.
	 */
	private static Tree find(Control control) {
		if (control instanceof Tree)
			return (Tree) control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				Tree tree = find(child);
				if (tree != null)
					return tree;
			}
		return null;
	}

	/** @return Each row's text, "group/command" for a command in a group (on the display thread). */
	static List<String> rows(Tree tree) {
		// Reads only two levels: each group, then each command under it as "group/command", for
		// example "Today/hist_one = 11".
		List<String> rows = new ArrayList<String>();
		for (TreeItem group : tree.getItems()) {
			rows.add(group.getText());
			for (TreeItem item : group.getItems())
				rows.add(group.getText() + "/" + item.getText());
		}
		return rows;
	}

	@Test
	public void historyShowsTheCommandsOfTodayFiltersAndRunsThemAgain() throws Exception {
		CommandHistoryView view = show("com.cyroro.idldt.ui.views.CommandHistoryView");
		console();
		enter("hist_one = 11");
		enter("hist_two = 22");
		waitFor(() -> {
			List<String> rows = rows(tree(view));
			// Earlier commands may already be in the history, so only the last two rows are
			// checked; at least three rows means the Today group plus both commands.
			return rows.size() >= 3 && rows.get(rows.size() - 2).equals("Today/hist_one = 11")
					&& rows.get(rows.size() - 1).equals("Today/hist_two = 22");
		}, "the two commands under Today");
		assertEquals("Today", ui(() -> tree(view).getItem(0).getText()));

		// a click on the date column's header sorts the other way, and back
		ui(() -> {
			view.flipDateColumnOrder();
			return null;
		});
		// Flipped, the newest command comes first: rows 1 and 2 follow the group in row 0.
		assertEquals(Arrays.asList("Today/hist_two = 22", "Today/hist_one = 11"), ui(() -> rows(tree(view)).subList(1, 3)));
		ui(() -> {
			view.flipDateColumnOrder();
			return null;
		});
		assertEquals("Today/hist_two = 22", ui(() -> rows(tree(view)).get(rows(tree(view)).size() - 1)));

		ui(() -> {
			// The filter "hist_t" keeps only hist_two and its group.
			view.updateFilter("hist_t");
			return null;
		});
		assertEquals(Arrays.asList("Today", "Today/hist_two = 22"), ui(() -> rows(tree(view))));

		// a double click runs the command again
		ui(() -> {
			Tree tree = tree(view);
			TreeItem item = tree.getItem(0).getItem(0);
			tree.setSelection(item);
			Event e = new Event();
			e.item = item;
			// A double click arrives as a DefaultSelection event on the selected item, which runs
			// that command again in the console.
			tree.notifyListeners(SWT.DefaultSelection, e);
			return null;
		});
		Driver.settle();
		// The console must end with the command echoed after a prompt, followed by a new prompt.
		waitFor(() -> consoleText().endsWith("IDL> hist_two = 22\nIDL> "), "the command run again");
		ui(() -> {
			// The filter is cleared so the view shows all commands again.
			view.updateFilter("");
			return null;
		});

		// its tool bar has Clear
		IContributionItem[] items = ui(() -> view.getViewSite().getActionBars().getToolBarManager().getItems());
		assertTrue(Arrays.stream(items).anyMatch(i -> "com.cyroro.idldt.ui.actions.history.Clear".equals(i.getId())));
	}

	/** @return The variables view's rows: name and value (on the display thread). */
	static List<String> variables(IViewPart view) {
		List<String> rows = new ArrayList<String>();
		// Column 0 holds the name, shown in upper case, and column 1 the value, for example
		// "VAR_NINE=17".
		for (TreeItem item : tree(view).getItems())
			rows.add(item.getText(0) + "=" + item.getText(1));
		return rows;
	}

	@Test
	public void variablesViewFollowsAssignmentsRenamesDeletesAndDrags() throws Exception {
		IDLVariablesView view = show("com.cyroro.idldt.variablesview.IDLVariablesView");
		console();
		enter("var_nine = 17");
		waitFor(() -> variables(view).contains("VAR_NINE=17"), "the variable assigned");
		enter("var_nine = 18");
		waitFor(() -> variables(view).contains("VAR_NINE=18"), "the new value");

		// rename: the name column is edited while the variable is renamed
		IDLVariable variable = IPS.proxy().getDebugTarget().getThread().getMainIDLStackFrame().getIDLVariable("var_nine");
		// The element editor is found through the platform's adapter manager for the variable.
		IElementEditor editor = Platform.getAdapterManager().getAdapter(variable, IElementEditor.class);
		assertTrue(editor instanceof IDLVariableElementEditor);
		ICellModifier modifier = editor.getCellModifier(null, variable);
		// The name cell is editable only while the variable is marked as renaming, and modify then
		// renames the variable in the interpreter.
		assertFalse(modifier.canModify(variable, NAME));
		variable.setRenaming(true);
		assertTrue(modifier.canModify(variable, NAME));
		modifier.modify(variable, NAME, "var_ten");
		variable.setRenaming(false);
		Driver.settle();
		waitFor(() -> variables(view).contains("VAR_TEN=18") && !variables(view).contains("VAR_NINE=18"), "renamed");

		// drag: the names of the selected variables, as text
		IDLVariable ten = IPS.proxy().getDebugTarget().getThread().getMainIDLStackFrame().getIDLVariable("var_ten");
		// A selection of variables converts to a comma-separated list of their names; one variable
		// gives just its name.
		assertEquals("VAR_TEN", TreeUtils.convertSelectionToCSVListOfVariableNames(new TreeSelection(new TreePath(new Object[] { ten }))));
		// The drag source is stored in the tree's data under DND.DRAG_SOURCE_KEY, and its first
		// transfer is plain text.
		DragSource drag = ui(() -> (DragSource) tree(view).getData(DND.DRAG_SOURCE_KEY));
		assertNotNull(drag);
		assertSame(TextTransfer.getInstance(), ui(() -> drag.getTransfer()[0]));

		// delete
		ten.deleteVariable();
		Driver.settle();
		waitFor(() -> variables(view).stream().noneMatch(r -> r.startsWith("VAR_TEN=")), "deleted");
	}
}
