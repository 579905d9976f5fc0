package com.cyroro.idldt.macros;

import java.util.ArrayList;

import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Utility class. Used to create, maintain, and update the macros toolbar. It is
 * a singleton.
 */
public class MacrosToolBarManager {
    private ToolBarManager _toolBar;
    private ToolBarContributionItem _toolBarItem;

    /**
     * Access goes through the synchronized get(), so only one instance is created.
     */
    private static MacrosToolBarManager _instance = null;

    /**
     * @return the singleton
     */
    static public synchronized MacrosToolBarManager get() {
        if (_instance == null) {
            _instance = new MacrosToolBarManager();
        }
        return _instance;
    }

    private MacrosToolBarManager() {
        // do nothing
    }

    private void initToolBar() {
        // The toolbar is created once and then reused, so repeated refreshes do not add more
        // toolbars to the coolbar.
        if (_toolBar != null) {
            return;
        }

        IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        // The toolbar is attached to the window that is active the first time refresh runs.
        ICoolBarManager coolbar = ((WorkbenchWindow) workbenchWindow)
                .getCoolBarManager2();
        _toolBar = new ToolBarManager();
        _toolBarItem = new ToolBarContributionItem(_toolBar);
        coolbar.add(_toolBarItem);

    }

    /**
     * @return whether the macros toolbar shows in the window's coolbar
     */
    public boolean isVisible() {
        return _toolBarItem != null && _toolBarItem.isVisible();
    }

    /**
     * Shows the macros toolbar when it is hidden, and hides it when it shows.
     */
    public void toggleVisible() {
        initToolBar();
        _toolBarItem.setVisible(!_toolBarItem.isVisible());
        _toolBarItem.getParent().update(true);
    }

    /**
     * Removes all items from the toolbar
     */
    public void clearToolBar() {
        // This requires refresh to have run at least once, because _toolBar is created there.
        _toolBar.removeAll();
    }

    /**
     * @param macroActions
     *            run through the array and add those actions which are marked
     *            for inclusion in the toolbar
     */
    public void refresh(ArrayList<MacroAction> macroActions) {
        initToolBar();
        for (MacroAction action : macroActions) {
            if (action.isInToolBar()) {
                // Existing items are not removed here, so callers clear the toolbar first to avoid
                // duplicates.
                _toolBar.add(action);
            }
        }
        // The forced update makes the new items appear without waiting for another change.
        _toolBar.update(true);
    }
}
