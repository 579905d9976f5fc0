package com.cyroro.idldt.hierarchy;

import static com.cyroro.idldt.tests.Workbench.ui;
import static com.cyroro.idldt.tests.Workbench.waitFor;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.Orientation;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.tests.Workbench;

import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The class hierarchy view following the class open in the editor. */
public class HierarchyViewTest {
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
		ProEditor shape = Workbench.open(Workbench.file("hshape__define.pro", "pro hshape__define\n  s = {hshape, name: ''}\nend\n"));
		Workbench.open(Workbench.file("hsquare__define.pro", "pro hsquare__define\n  s = {hsquare, inherits hshape, side: 0.0}\nend\n"));
		m_view = ui(() -> (HierarchyView) Workbench.page().showView(HierarchyView.ID_HIERARCHY_VIEW));
		Tree tree = ui(() -> m_view._hierarchyViewer.getTree());
		ui(() -> {
			m_view.setHierarchyMode(Orientation.SUPERCLASSES);
			return null;
		});
		waitFor(() -> "hsquare > hshape".equals(shown(tree)));
		ui(() -> {
			m_view.setHierarchyMode(Orientation.SUBCLASSES);
			Workbench.page().activate(shape);
			return null;
		});
		waitFor(() -> "hshape > hsquare".equals(shown(tree)));
	}

	/** The class shown and its one child, or null. */
	static String shown(Tree tree) {
		if (tree.getItemCount() != 1 || tree.getItem(0).getItemCount() != 1)
			return null;
		return tree.getItem(0).getText() + " > " + tree.getItem(0).getItem(0).getText();
	}
}
