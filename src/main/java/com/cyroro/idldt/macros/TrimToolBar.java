package com.cyroro.idldt.macros;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.ArrayList;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.layout.TrimToolBarBase;

/**
 * The Macros toolbar view
 **/
public class TrimToolBar extends TrimToolBarBase {

    /** The action distributing to float */
    private IContributionItem _floatContrib;

    /** The action distributing to hide */
    private IContributionItem _hideContrib;

    /** The preference store access */
    private IPreferenceStore _prefStore = UIPreferenceManager.getPreferenceStore();


    /**
     * Create the macros toolbar view
     * @param id - The identifier for the macros toolbar
     * @param side - The location of the macros workbench trim tool bar
     * @param window - The workbench window that contains this macros toolbar
     */
    public TrimToolBar(String id, int side, WorkbenchWindow window) {
        super(id, side, window);
    }


    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.internal.layout.TrimToolBarBase#initToolBarManager(org.eclipse.jface.action.ToolBarManager)
     */
    public void initToolBarManager(ToolBarManager manager) {
        // The initial contents come from the macros manager. Only actions flagged for the toolbar
        // are added.
        ArrayList<MacroAction> macroActions = MacrosManager.getMacroActions();

        // Add actions to the toolbar manager
        for (MacroAction action : macroActions) {
            if (action.isInToolBar()) {
                manager.add(action);
            }
        }

        // Add a context menu that contains a "dock" option
        manager.setContextMenuManager(new MenuManager());
        MenuManager menuMgr = manager.getContextMenuManager();

        // Add a dock/undock button
        menuMgr.add(getDockingContribution());

        this._floatContrib = new ContributionItem() {
            @Override
            public void fill(Menu parent, int index) {
                // Float contribution item
                MenuItem floatItem = new MenuItem(parent, SWT.NONE, index);
                floatItem.setText(Messages.IDLMacrosFloat);
                floatItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Hide, switch to floating, and show again.
                        MacrosToolBarManager.get().toggleVisible();
                        // The same order as docking: hide while docked, switch to floating, then
                        // show the floating toolbar.
                        MacrosToolBarManager.get().setDocked(false);
                        MacrosToolBarManager.get().toggleVisible();
                    }
                });
            }
        };
        menuMgr.add(this._floatContrib);

        this._hideContrib = new ContributionItem() {
            @Override
            public void fill(Menu parent, int index) {
                // Hide contribution item
                MenuItem hideItem = new MenuItem(parent, SWT.NONE, index);
                hideItem.setText(Messages.IDLMacrosHide);
                hideItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // This hides the toolbar.
                        MacrosToolBarManager.get().toggleVisible();
                    }
                });
            }
        };
        menuMgr.add(_hideContrib);
    }


    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.internal.layout.TrimToolBarBase#hookControl(org.eclipse.jface.action.ToolBarManager)
     */
    public void hookControl(ToolBarManager manager) {
        // Add the menu contributions
        dockMenuManager.add(_floatContrib);
        dockMenuManager.add(_hideContrib);
    }


    /**
     * Remove all actions from the toolbar.
     */
    public void clear() {
        // tbMgr is null until the trim toolbar has been created; clearing before then does
        // nothing.
        if (tbMgr != null) {
            tbMgr.removeAll();
        }
    }


    /**
     * Refresh the macro actions.
     * @param macroActions The list of actions that can display in the toolbar.
     */
    public void refresh(ArrayList<MacroAction> macroActions) {
        // We won't do anything until it's actually created.
        if (tbMgr == null) {
            // Before creation the list is dropped; initToolBarManager loads the contents when the
            // toolbar is created.
            return;
        }

        this.clear();
        // Add actions to the toolbar
        for (MacroAction action : macroActions) {
            if (action.isInToolBar()) {
                tbMgr.add(action);
            }
        }
        tbMgr.update(true);
    }


    /**
     * Indicate if the toolbar is visible or not.
     * @return Return true if visible. False otherwise.
     */
    public boolean isVisible() {
        // "Visible" here means only that the toolbar manager exists, not that the control is
        // showing on screen.
        if (tbMgr != null) {
            return true;
        }

        return false;
    }


    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.internal.layout.TrimToolBarBase#handleClose()
     */
    public void handleClose() {
        // Dispose of this object
        dispose();
    }


    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.internal.layout.TrimContributionBase#dock(int)
     */
    @Override
    public void dock(int dropSide) {
        super.dock(dropSide);
        // The side is saved after the base class docks, so the stored value matches the side the
        // toolbar was dropped on.
        this._prefStore.setValue("MACROS_TOOLBAR_DOCK_SIDE", dropSide); //$NON-NLS-1$
    }

}
