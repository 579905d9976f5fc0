/*
 * Sets up the starting layout of an IDL perspective around the editor area. It places a slot on
 * the right and a bottom folder holding console, command history and debug views, with empty slots
 * for problems, search, breakpoints and any other view. It adds a left folder of navigation views.
 * It then turns on three action sets and adds show-view shortcuts.
 */
package com.cyroro.idldt.internal.ui;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class IDLPerspectiveFactory implements IPerspectiveFactory {
	
	public IDLPerspectiveFactory(){
		super();
	}

	public void createInitialLayout(IPageLayout layout) {
		String editorArea= layout.getEditorArea();
		// A ratio of 0.7 leaves 70% of the width to the editor and gives 30% to this slot, which
		// stays empty until the view is opened.
		layout.addPlaceholder("com.cyroro.idldt.HierarchyView", IPageLayout.RIGHT, 0.7f, editorArea);//$NON-NLS-1$
		
		
		IFolderLayout bottom= layout.createFolder("bottom", IPageLayout.BOTTOM, 0.6f, editorArea);//$NON-NLS-1$
		bottom.addView("com.cyroro.idldt.console.IDLConsoleView");//$NON-NLS-1$
		bottom.addView("com.cyroro.idldt.ui.views.CommandHistoryView"); //$NON-NLS-1$
		bottom.addView("org.eclipse.debug.ui.DebugView");	//$NON-NLS-1$

		bottom.addPlaceholder(IPageLayout.ID_PROBLEM_VIEW);
		bottom.addPlaceholder(NewSearchUI.SEARCH_VIEW_ID);
		bottom.addPlaceholder(IDebugUIConstants.ID_BREAKPOINT_VIEW);
	 	
	// The wildcard catches any view that is opened without a placement of its own.
	bottom.addPlaceholder("*");
		
		// Because it is created after the bottom folder, it splits only the space the editor kept
		// above that folder, taking 28% of its width.
		IFolderLayout left= layout.createFolder("left", IPageLayout.LEFT, (float)0.28, editorArea);//$NON-NLS-1$
		left.addView("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
		left.addView(IPageLayout.ID_OUTLINE);
		left.addView("com.cyroro.idldt.variablesview.IDLVariablesView"); //$NON-NLS-1$
		
		layout.addActionSet(IPageLayout.ID_NAVIGATE_ACTION_SET);
		layout.addActionSet("org.eclipse.debug.ui.breakpointActionSet"); //$NON-NLS-1$
		layout.addActionSet("com.cyroro.idldt.ui.CodingActionSet"); //$NON-NLS-1$

		// views - standard Eclipse
		
		layout.addShowViewShortcut(NewSearchUI.SEARCH_VIEW_ID);
		layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
		layout.addShowViewShortcut(IPageLayout.ID_TASK_LIST);
		layout.addShowViewShortcut(IPageLayout.ID_BOOKMARKS);
	}
}
