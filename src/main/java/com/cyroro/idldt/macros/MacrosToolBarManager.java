package com.cyroro.idldt.macros;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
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
    private ICoolBarManager _coolBar;
    private static final String TOOLBAR_ID = "com.cyroro.idldt.ui.toolbar.macros"; //$NON-NLS-1$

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
        _coolBar = ((WorkbenchWindow) workbenchWindow)
                .getCoolBarManager2();
        _toolBar = new ToolBarManager();
        _toolBarItem = new ToolBarContributionItem(_toolBar, TOOLBAR_ID);
        _coolBar.add(_toolBarItem);

    }

    /**
     * @return whether the macros toolbar shows in the window's trim
     */
    public boolean isVisible() {
        return _toolBarItem != null && !trimElement().getTags().contains(IPresentationEngine.HIDDEN_EXPLICITLY);
    }

    /**
     * Shows the macros toolbar when it is hidden, and hides it when it shows, as the trim's own
     * "Hide" does: by the tag that the toolbar renderer follows.
     */
    public void toggleVisible() {
        if (_toolBar == null) {
            // Not shown yet: creating the toolbar and updating the cool bar shows it.
            initToolBar();
            _toolBar.update(true);
            _coolBar.update(true);
            return;
        }
        List<String> tags = trimElement().getTags();
        if (!tags.remove(IPresentationEngine.HIDDEN_EXPLICITLY))
            tags.add(IPresentationEngine.HIDDEN_EXPLICITLY);
    }

    /** The model element of the macros toolbar in the window's trim. */
    private MUIElement trimElement() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        return window.getService(EModelService.class).find(TOOLBAR_ID, window.getService(MWindow.class));
    }

    /**
     * Removes all items from the toolbar
     */
    public void clearToolBar() {
        // This requires refresh to have run at least once, because _toolBar is created there.
        // The trim's model items of the old actions go too, and with them their buttons.
        ((MToolBar) trimElement()).getChildren().clear();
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
        // The forced update makes the new items appear without waiting for another change; the
        // window's trim takes them in only when its cool bar manager is updated.
        _toolBar.update(true);
        _coolBar.update(true);
    }
}
