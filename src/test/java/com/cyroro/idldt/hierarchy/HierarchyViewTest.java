/*
 * Opens IDL class files in the editor and checks HierarchyView. Its tree must follow the active
 * editor's class in the chosen orientation, and its member table must list own and inherited
 * fields and methods under two toolbar toggles. Widget access goes through ui, and waitFor polls
 * until the view has refreshed. After each test, close sets the orientation back to SUBCLASSES,
 * hides the view and runs Workbench.cleanUp, so one test's mode and editors do not reach the next.
 */
package com.cyroro.idldt.hierarchy;

import static com.cyroro.idldt.tests.Workbench.ui;
import static com.cyroro.idldt.tests.Workbench.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.Orientation;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.tests.Workbench;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The class hierarchy view following the class open in the editor. */
public class HierarchyViewTest {
	/**
	 * Set by each test and read by close.
	 */
	HierarchyView m_view;

	@AfterEach
	public void close() throws Exception {
		ui(() -> {
			m_view.setHierarchyMode(Orientation.SUBCLASSES);
			Workbench.page().hideView(m_view);
			return null;
		});
		Workbench.cleanUp();
	}

	@Test
	public void viewShowsTheSuperclassAndTheSubclassOfTheEditorsClass() throws Exception {
		// The hshape editor is kept to be activated later. hsquare is opened last, so it is the
		// active editor when the view first shows.
		ProEditor shape = Workbench.open(Workbench.file("hshape__define.pro", "pro hshape__define\n  s = {hshape, name: ''}\nend\n"));
		Workbench.open(Workbench.file("hsquare__define.pro", "pro hsquare__define\n  s = {hsquare, inherits hshape, side: 0.0}\nend\n"));
		m_view = ui(() -> (HierarchyView) Workbench.page().showView(HierarchyView.ID_HIERARCHY_VIEW));
		Tree tree = ui(() -> m_view._hierarchyViewer.getTree());
		ui(() -> {
			m_view.setHierarchyMode(Orientation.SUPERCLASSES);
			return null;
		});
		// In SUPERCLASSES mode the tree shows the active class, hsquare, with its superclass
		// hshape as the one child.
		waitFor(() -> "hsquare > hshape".equals(shown(tree)));
		ui(() -> {
			m_view.setHierarchyMode(Orientation.SUBCLASSES);
			// Switching back to SUBCLASSES and activating the hshape editor turns the tree around:
			// hshape with hsquare as child.
			Workbench.page().activate(shape);
			return null;
		});
		waitFor(() -> "hshape > hsquare".equals(shown(tree)));
	}

	@Test
	public void membersListInheritedFieldsAndMethodsUnlessHidden() throws Exception {
		Workbench.open(Workbench.file("hbase__define.pro", "pro hbase::draw\nend\npro hbase__define\n  s = {hbase, name: ''}\nend\n"));
		Workbench.open(Workbench.file("hsub__define.pro", "pro hsub__define\n  s = {hsub, inherits hbase, side: 0}\nend\n"));
		m_view = ui(() -> (HierarchyView) Workbench.page().showView(HierarchyView.ID_HIERARCHY_VIEW));
		Table table = ui(() -> m_view._membersViewer.getTable());
		waitFor(() -> members(table).contains("side"));
		try {
			// Inherited entries carry " - " and their file name, the own field side has none, and
			// the define procedure is listed among the methods.
			assertEquals("[name - hbase__define.pro, side, hbase::draw - hbase__define.pro, hsub__define]", members(table));
			toggle(m_view._hideFieldsAction, true);
			assertEquals("[hbase::draw - hbase__define.pro, hsub__define]", members(table));
			toggle(m_view._showInheritedMembersAction, false);
			assertEquals("[hsub__define]", members(table));
		} finally {
			// Both toggles are put back even when an assertion fails, so the view's later uses see
			// the default member list.
			toggle(m_view._hideFieldsAction, false);
			toggle(m_view._showInheritedMembersAction, true);
		}
	}

	/** Checks or unchecks a toggle of the members' toolbar and runs it, as a click does. */
	static void toggle(IAction action, boolean checked) {
		ui(() -> {
			action.setChecked(checked);
			action.run();
			return null;
		});
	}

	/**
	 * Collects the row texts in table order on the UI thread and returns them as one string for
	 * comparison.
	 */
	static String members(Table table) {
		return ui(() -> {
			List<String> list = new ArrayList<>();
			for (TableItem item : table.getItems())
				list.add(item.getText());
			return list.toString();
		});
	}

	/** The class shown and its one child, or null. */
	static String shown(Tree tree) {
		// Returns null unless there is exactly one root with exactly one child, so waitFor keeps
		// polling while the tree is empty or still filling.
		if (tree.getItemCount() != 1 || tree.getItem(0).getItemCount() != 1)
			return null;
		return tree.getItem(0).getText() + " > " + tree.getItem(0).getItem(0).getText();
	}
}
