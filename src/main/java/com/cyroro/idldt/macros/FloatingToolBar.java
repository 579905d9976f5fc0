package com.cyroro.idldt.macros;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;

/**
 * Class implementing a floating toolbar for IDL Macros.
 */
public class FloatingToolBar {

    /** Preferences key to store the location of the floating macros toolbar */
    private static final String MACROS_FLOATING_TOOLBAR_X = "MACROS_FLOATING_TOOLBAR_X"; //$NON-NLS-1$

    /** Preferences key to store the location of the floating macros toolbar */
    private static final String MACROS_FLOATING_TOOLBAR_Y = "MACROS_FLOATING_TOOLBAR_Y"; //$NON-NLS-1$

    /** Preferences key to store the location of the floating macros toolbar */
    private static final String MACROS_FLOATING_TOOLBAR_WIDTH = "MACROS_FLOATING_TOOLBAR_WIDTH"; //$NON-NLS-1$

    /** Preferences key to store the location of the floating macros toolbar */
    private static final String MACROS_FLOATING_TOOLBAR_HEIGHT = "MACROS_FLOATING_TOOLBAR_HEIGHT"; //$NON-NLS-1$
    
    /** The shell for the floating toolbar */
    Shell _shell;

    /** The SWT toolbar */
    private ToolBar _toolBar;

    /** The JFace toolbar manager */
    private ToolBarManager _manager;

    /** The preference store access */
    IPreferenceStore _prefStore;

    /** The dock contribution */
    private ContributionItem _dockContrib;

    /** The hide contribution */
    private ContributionItem _hideContrib;


    /**
     * Build the floating toolbar.
     */
    public FloatingToolBar() {

        // This is a separate tool window on the display, kept above other windows, with its own
        // close box and resize handles.
        this._shell = new Shell(PlatformUI.getWorkbench().getDisplay(),
                                SWT.ON_TOP | SWT.TOOL | SWT.CLOSE | SWT.RESIZE);

        this._shell.setOnTop(true);
        // The shell can never be resized smaller than 20 x 20 pixels.
        this._shell.setMinimumSize(20, 20);

        // Close when the user clicks the close button
        this._shell.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                // Vetoing the close keeps the shell from being disposed. It is only hidden, so its
                // actions and bounds survive until the next show.
                event.doit = false;
                FloatingToolBar.this.close();
            }
        });

        // Save/restore the location
        this._shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // The visible and floating state is recorded only if the shell is showing when it
                // is disposed. The bounds below are saved in every case.
                if (FloatingToolBar.this._shell.isVisible()) {
                    // Record the last visible state to be floating.
                    FloatingToolBar.this._prefStore.setValue("MACROS_TOOLBAR_VISIBLE", true); //$NON-NLS-1$
                    FloatingToolBar.this._prefStore.setValue("MACROS_TOOLBAR_DOCKED", false); //$NON-NLS-1$
                }

                Rectangle r = FloatingToolBar.this._shell.getBounds();
                FloatingToolBar.this._prefStore.setValue(MACROS_FLOATING_TOOLBAR_X, r.x);
                FloatingToolBar.this._prefStore.setValue(MACROS_FLOATING_TOOLBAR_Y, r.y);
                FloatingToolBar.this._prefStore.setValue(MACROS_FLOATING_TOOLBAR_WIDTH, r.width);
                FloatingToolBar.this._prefStore.setValue(MACROS_FLOATING_TOOLBAR_HEIGHT, r.height);
            }
        });

        // Resize.
        this._shell.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event e) {
                // Each resize refits the toolbar to the new client width. SWT.WRAP lets items flow
                // onto extra rows.
                FloatingToolBar.this.pack();
            }
        });

        this._toolBar = new ToolBar(this._shell, SWT.FLAT | SWT.WRAP);

        this._manager = new ToolBarManager(this._toolBar);

        // The dispose listener above reads this store only at dispose time, so assigning it after
        // that listener is registered is fine.
        this._prefStore = UIPreferenceManager.getPreferenceStore();
        // Restore the location, size
        this._prefStore.setDefault(MACROS_FLOATING_TOOLBAR_X, -1);
        // The default of -1 marks bounds that were never saved. Any negative x is treated the same
        // way, so a window saved at x = -5 opens at its default place.
        int x = this._prefStore.getInt(MACROS_FLOATING_TOOLBAR_X);
        if (x > -1) {
            int y = this._prefStore.getInt(MACROS_FLOATING_TOOLBAR_Y);
            int width = this._prefStore.getInt(MACROS_FLOATING_TOOLBAR_WIDTH);
            int height = this._prefStore.getInt(MACROS_FLOATING_TOOLBAR_HEIGHT);
            this._shell.setBounds(x, y, width, height);
        }

        // Add a context menu that contains a "dock" option
        this._manager.setContextMenuManager(new MenuManager());
        MenuManager menuMgr = this._manager.getContextMenuManager();

        this._dockContrib = new ContributionItem() {
            @Override
            public void fill(Menu parent, int index) {
                // Add a menu item to dock the toolbar
                MenuItem dockItem = new MenuItem(parent, SWT.NONE, index);
                dockItem.setText(Messages.IDLMacrosDock);
                dockItem.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Hide, switch to docked, and show again.
                        MacrosToolBarManager.get().toggleVisible();
                        MacrosToolBarManager.get().setDocked(true);
                        MacrosToolBarManager.get().toggleVisible();
                    }
                });
            }
        };
        menuMgr.add(this._dockContrib);

        this._hideContrib = new ContributionItem() {
            @Override
            public void fill(Menu parent, int index) {
                // Add a menu item to hide the toolbar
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
        menuMgr.add(this._hideContrib);

    }


    /** Adjust the size and position of local widgets */
    void pack() {
        // Fit the toolbar to the width of the shell's client area.
        Rectangle rect = this._shell.getClientArea();
        // The width is fixed to the client area and -1 (SWT.DEFAULT) lets the height follow. For
        // example, a 100-pixel client area with wrapped items gives a toolbar as tall as its rows
        // need.
        Point size = this._toolBar.computeSize(rect.width, SWT.DEFAULT);
        this._toolBar.setSize(size);
    }


    /**
     * Add an action to the manager.
     * @param action the action to add.
     */
    public void addAction(Action action) {
        this._manager.add(action);
    }


    /**
     * Remove all actions from the manager.
     */
    public void clear() {
        this._manager.removeAll();
    }


    /**
     * Toggle the visible state
     */
    public void toggleVisible() {
        setVisible(!this._shell.isVisible());
    }


    /**
     * Set the visible state.
     * @param visible true to set visible. false to close ('hide') it.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            this._shell.setVisible(true);
            this._shell.setOnTop(true);
            this._shell.open();
            // Every show through this method marks the toolbar as undocked.
            MacrosToolBarManager.get().setDocked(false);
        }
        else {
            close();
        }
    }


    /**
     * Closes (hides) this window and notifies the macros manager that
     * the toolbar was toggled.
     */
    void close() {
        // The shell is hidden, not disposed, and the macros manager is notified even if it was
        // already hidden.
        this._shell.setVisible(false);
        MacrosManager.toolbarToggled();
    }


    /**
     * Refresh the macro toolbar actions.
     * @param macroActions The macro actions.
     * @param visible Floating toolbar visibility.
     */
    public void refresh(ArrayList<MacroAction> macroActions, boolean visible) {
        this._manager.removeAll();
        for (MacroAction action : macroActions) {
            if (action.isInToolBar()) {
                this._manager.add(action);
            }
        }
        // Passing true forces the SWT items to be rebuilt from the new contents.
        this._manager.update(true);

        // Resize the toolbar and the shell.
        this._toolBar.pack();
        // shell.pack() resets the shell to its preferred size, replacing any restored size. pack()
        // then refits the toolbar to the new client area.
        this._shell.pack();
        pack();

        // Hide the dialog if empty
        boolean show = visible;
        // The test counts every macro action, not just those placed in the toolbar. A list of
        // actions with none in the toolbar still shows an empty shell.
        if (macroActions.size() == 0) {
            show = false;
        }
        // Hiding goes through close(), so the macros manager is notified on every refresh that
        // hides.
        setVisible(show);
    }


    /**
     * Indicate if the toolbar is visible or not.
     * @return Return true if visible. False otherwise.
     */
    public boolean isVisible() {
        return this._shell.isVisible();
    }


    /**
     * Gets all the controls added to the tool bar.
     * @return An array of the contribution items.
     */
    public IContributionItem[] getToolBarItems() {
        return this._manager.getItems();
    }
}
