/*
 * Console page that pairs an IDLConsoleViewer with the console view's toolbar and with the
 * workbench's global edit actions. TextConsolePage creates the viewer through createViewer before
 * it calls createActions, so m_viewer is already set when addToolbarItems builds the scroll-lock
 * action and calls setAutoScroll. createActions installs cut, copy, paste and select-all handlers
 * that follow keyboard focus between the text viewer and the working-directory list. It then adds
 * the toolbar items and runs removeToolbarItems. The save and print actions are built only when
 * matching child elements exist in a popupMenus extension, so either one may be absent at run
 * time.
 */
package com.cyroro.idldt.console;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.util.PlatformSupport;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.TextConsolePage;
import org.eclipse.ui.console.TextConsoleViewer;
import org.eclipse.ui.console.actions.TextViewerAction;
import org.eclipse.ui.internal.console.ConsoleFactoryExtension;
import org.eclipse.ui.internal.console.ConsoleManager;
import org.eclipse.ui.internal.console.ScrollLockAction;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Needed because the page uses internal console classes: ConsoleManager, ConsoleFactoryExtension
 * and ScrollLockAction.
 */
@SuppressWarnings("restriction")
public class IDLConsolePage extends TextConsolePage {
    /**
     * addToolbarItems inserts this group ahead of "launchGroup". The separator, the save action
     * and the reset-session action are appended to it.
     */
    public static final String IDL_GROUP = "idlGroup"; // Adding a group marker to ConsoleView toolbar.
    /**
     * Passed in by the constructor and applied to the viewer in createViewer.
     */
    private SourceViewerConfiguration m_cfg;
    /**
     * Assigned in createViewer and used by the scroll-lock action and clearConsolePage.
     */
    IDLConsoleViewer m_viewer;
    /**
     * Stays null when the popupMenus contribution has no Save child element.
     */
    IDLConsoleSaveAction m_saveAction;

    /**
     * Its checked state is always kept as the opposite of the viewer's auto-scroll flag.
     */
    private ScrollLockAction m_scrollLockAction;
    /**
     * Null until addToolbarItems runs, which is why setWorkingDir checks it first.
     */
    protected IDLConsoleWorkingDirectoryList m_workingDirList;

    protected class QuickAssistProposalsAction extends TextViewerAction {
        public QuickAssistProposalsAction(final ITextViewer viewer) {
            super(viewer, 22);
        }
    }

    /**
     * Creates the <code>Action</code>s for this page, following the Template
     * Method pattern. Subclasses that wish to provide additional actions must
     * override (and call) this method.
     */
    @Override
    protected void createActions() {
        // The base actions must exist before the handlers below are set. Setting a handler for an
        // id that the base already used replaces the base handler.
        super.createActions();
        // The cut, copy, paste and select-all handlers each check focus first. If the
        // working-directory list in the toolbar has focus, the operation goes to the list;
        // otherwise it goes to the console text viewer.
        final Action cutAction = new Action() {
            @Override
            public void run() {
                if (m_workingDirList.hasFocus()) {
                    m_workingDirList.cut();
                } else {
                    getViewer().doOperation(ITextOperationTarget.CUT);
                }
            }
        };

        final Action copyAction = new Action() {
            @Override
            public void run() {
                if (m_workingDirList.hasFocus()) {
                    m_workingDirList.copy();
                } else {
                    getViewer().doOperation(ITextOperationTarget.COPY);
                }
            }
        };

        final Action pasteAction = new Action() {
            @Override
            public void run() {
                if (m_workingDirList.hasFocus()) {
                    m_workingDirList.paste();
                } else {
                    getViewer().doOperation(ITextOperationTarget.PASTE);
                }
            }
        };

        final Action selectAllAction = new Action() {
            @Override
            public void run() {
                if (m_workingDirList.hasFocus()) {
                    m_workingDirList.selectAll();
                } else {
                    getViewer().doOperation(ITextOperationTarget.SELECT_ALL);
                }
            }
        };

        // Undo and redo always go to the text viewer, whatever control has focus.
        final Action undoAction = new Action() {
            @Override
            public void run() {
                getViewer().doOperation(ITextOperationTarget.UNDO);
            }
        };

        final Action redoAction = new Action() {
            @Override
            public void run() {
                getViewer().doOperation(ITextOperationTarget.REDO);
            }
        };

        // Registering under ActionFactory ids makes the workbench Edit commands and their key
        // bindings run these actions while this page is active.
        final IActionBars bars = this.getSite().getActionBars();
        bars.setGlobalActionHandler(ActionFactory.CUT.getId(), cutAction);
        bars.setGlobalActionHandler(ActionFactory.COPY.getId(), copyAction);
        bars.setGlobalActionHandler(ActionFactory.PASTE.getId(), pasteAction);
        bars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllAction);
        bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
        bars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
        // The page's own toolbar items are contributed before removeToolbarItems runs.
        // updateActionBars then publishes the handlers and the toolbar changes together.
        this.addToolbarItems();
        this.removeToolbarItems();
        bars.updateActionBars();
    }

    public void updateFindAndReplace() {
        // Refreshes the enabled state of the Find action that the base page stores under the FIND
        // id. It does nothing if no such action is stored.
        final IUpdate findReplace = (IUpdate) fGlobalActions.get(ActionFactory.FIND.getId());
        if (findReplace != null) {
            findReplace.update();
        }
    }

    public IStatusLineManager getStatusLineMgr() {
        return this.getSite().getActionBars().getStatusLineManager();
    }

    public IActionBars getActionBars() {
        return this.getSite().getActionBars();
    }

    /**
     * Builds the toolbar in a fixed order: the group marker and separator, then save, then the
     * print handler, then reset session, then the scroll lock and the working-directory controls.
     */
    private void addToolbarItems() {
        final IActionBars bars = this.getSite().getActionBars();
        final IToolBarManager toolbarManager = bars.getToolBarManager();

        // Management of the idl marker group.
        toolbarManager.prependToGroup("launchGroup", new GroupMarker(IDL_GROUP));
        // Appended first, so it comes before every other item in the group.
        toolbarManager.appendToGroup(IDL_GROUP, new Separator());

        // The label, tooltip and icon are read from the extension element. If the element is
        // missing, no save action is created and no Save handler is set.
        IConfigurationElement c = this.getConfigElement("com.cyroro.idldt.ui.actions.Console.Save");
        if (c != null) {
            final String label = c.getAttribute("label");
            final String tooltip = c.getAttribute("tooltip");
            final ImageDescriptor imageDesc = UIPlugin.getImageDescriptor(c.getAttribute("icon"));
            m_saveAction = new IDLConsoleSaveAction(label, tooltip, imageDesc);
            // Save (Ctrl+S) in the console saves its text.
            bars.setGlobalActionHandler(ActionFactory.SAVE.getId(), m_saveAction);
            toolbarManager.appendToGroup(IDL_GROUP, m_saveAction);
        }

        // The print action is registered as the global print handler
        c = this.getConfigElement("com.cyroro.idldt.ui.actions.Console.Print");
        // Print is registered only as the global handler. It is not added to the toolbar.
        if (c != null) {
            final String label = c.getAttribute("label");
            final String tooltip = c.getAttribute("tooltip");
            final ImageDescriptor imageDesc = UIPlugin.getImageDescriptor(c.getAttribute("icon"));
            final IAction printAction = new IDLConsolePrintAction(label, tooltip, imageDesc);
            // These are the same page action bars as bars. Updating them here publishes the print
            // handler right away.
            final IActionBars main_bars = this.getSite().getActionBars();
            main_bars.setGlobalActionHandler(ActionFactory.PRINT.getId(), printAction);
            main_bars.updateActionBars();
        }

        // Reset Session, with Full Reset Session in its drop-down.
        toolbarManager.appendToGroup(IDL_GROUP, new IDLConsoleResetSessionAction());

        // Adding the scroll lock button to the output group of the toolbar.
        this.m_scrollLockAction = new ScrollLockAction(this.m_viewer);
        toolbarManager.appendToGroup("outputGroup", this.m_scrollLockAction);
        // Starts auto-scroll in line with the button: an unchecked lock means scrolling is on.
        this.setAutoScroll(!this.m_scrollLockAction.isChecked());

        this.m_workingDirList = new IDLConsoleWorkingDirectoryList("com.cyroro.idldt.console.IDLConsoleWorkingDirectoryList");
        // Each prependToGroup puts its item at the front of "outputGroup". Starting from
        // [scrollLock], the three calls give [browse, scrollLock], then [list, browse,
        // scrollLock], then [label, list, browse, scrollLock].
        toolbarManager.prependToGroup("outputGroup", new CurrentDirBrowseButton(this.m_workingDirList));
        toolbarManager.prependToGroup("outputGroup", this.m_workingDirList);
        final CurrentDirLabel label = new CurrentDirLabel("com.cyroro.idldt.console.IDLConsoleWorkingDirectoryList.label");
        toolbarManager.prependToGroup("outputGroup", label);
    }

    /**
     * Does nothing until the viewer exists. The cast depends on createViewer having returned an
     * IDLConsoleViewer.
     */
    public void setAutoScroll(final boolean scroll) {
        final IDLConsoleViewer viewer = (IDLConsoleViewer) this.getViewer();
        if (viewer != null) {
            viewer.setAutoScroll(scroll);
            m_scrollLockAction.setChecked(!scroll);
        }
    }

    // In the IDL Workbench product, remove the console view toolbar items
    // that follow the "fixedGroup" marker
    private void removeToolbarItems() {
        // Runs only when IDLDTCorePlugin.isIDLWorkbenchProduct() is true.
        if (!IDLDTCorePlugin.isIDLWorkbenchProduct()) {
            return;
        }
        final ConsoleManager manager = (ConsoleManager) ConsolePlugin.getDefault().getConsoleManager();
        final ConsoleFactoryExtension[] factoryExtensions = manager.getConsoleFactoryExtensions();
        // The limit is two console factory extensions. With three or more, the toolbar is left
        // untouched.
        if (factoryExtensions.length > 2) {
            return; // Do not clear console view if other types of consoles exist
        }
        final IPageSite pageSite = this.getSite();
        final IWorkbenchPage workbenchPage = pageSite.getPage();
        final IViewPart viewPart = workbenchPage.findView("com.cyroro.idldt.console.IDLConsoleView");
        final IViewSite viewSite = viewPart.getViewSite();
        final IActionBars actionBars = viewSite.getActionBars();
        final IToolBarManager toolBarManager = actionBars.getToolBarManager();
        // Each group marker resets doRemove: it becomes true after a "fixedGroup" marker (any
        // letter case) and false after any other marker. Non-marker items are removed while it is
        // true. For [A, fixedGroup, B, C, other, D], B and C are removed, while A, D and both
        // markers stay. The loop walks the array fetched before any removal.
        boolean isGroupMarker = false;
        boolean doRemove = false;
        final IContributionItem[] contributionItems = toolBarManager.getItems();
        for (int i = 0; i < contributionItems.length; i++) {
            isGroupMarker = contributionItems[i].isGroupMarker();
            if (isGroupMarker) {
                doRemove = contributionItems[i].getId().equalsIgnoreCase("fixedGroup");
            }
            if (!isGroupMarker && doRemove) {
                toolBarManager.remove(contributionItems[i]);
            }
        }
    }

    /**
     * Returns the first child with the given id under the popupMenus contribution
     * "com.cyroro.idldt.ui.IDLConsoleViewerContribution". Returns null when the contribution or child
     * is absent. Null entries are skipped.
     */
    private IConfigurationElement getConfigElement(final String id) {
        final IExtensionRegistry reg = Platform.getExtensionRegistry();
        // Searches every popupMenus element from all extensions. Both null returns mean that no
        // match was found.
        final IConfigurationElement[] extensions = reg.getConfigurationElementsFor("org.eclipse.ui.popupMenus");
        if (extensions.length > 0) {
            for (int i = 0; i < extensions.length; i++) {
                final IConfigurationElement e = extensions[i];
                if (e != null) {
                    final String configID = e.getAttribute("id");
                    if ("com.cyroro.idldt.ui.IDLConsoleViewerContribution".equals(configID)) {
                        final IConfigurationElement[] children = e.getChildren();
                        for (int j = 0; j < children.length; j++) {
                            final IConfigurationElement c = children[j];
                            if (c != null && id.equals(c.getAttribute("id"))) {
                                return c;
                            }
                        }
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    protected TextConsoleViewer createViewer(final Composite parent) {
        // The cast requires the page to have been built for an IDLConsole, which the constructor's
        // parameter type ensures.
        final IDLConsole console = (IDLConsole) this.getConsole();
        this.m_viewer = new IDLConsoleViewer(parent, console, console.createStyleProvider());

        m_viewer.configure(m_cfg);
        // Registers the page so that the console's property changes reach propertyChange, which
        // passes them to the base page.
        console.addPropertyChangeListener(this);
        return this.m_viewer;
    }

    /**
     * Calls made before the toolbar is built are ignored.
     */
    public void setWorkingDir(final String newDir) {
        if (this.m_workingDirList == null) {
            return;
        }
        this.m_workingDirList.setWorkingDir(newDir);
    }

    public IDLConsolePage(final IDLConsole console, final IConsoleView view, final SourceViewerConfiguration cfg) {
        super(console, view);
        this.m_cfg = cfg;
    }

    public void clearConsolePage() {
        // Requires createViewer to have run, because m_viewer is dereferenced here.
        m_viewer.clear();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        super.propertyChange(event);
    }

    public void activate() {
        // Brings the console view that holds this page to the front of its workbench page.
        this.getSite().getPage().activate(this.getConsoleView());
    }

    public void contentAssistRequired() {
    }

    public void setEnabled(final boolean enabled) {
        // Intentionally does nothing.
    }

    /**
     * These are fixed answers: the page always reports itself dirty, always allows save-as and
     * never asks to save on close.
     */
    public boolean isDirty() {
        return true;
    }

    public boolean isSaveAsAllowed() {
        return true;
    }

    public boolean isSaveOnCloseNeeded() {
        return false;
    }

    @Override
    protected void contextMenuAboutToShow(final IMenuManager mm) {
        super.contextMenuAboutToShow(mm);
        // The save action is added after the base page's context menu entries.
        mm.add(this.m_saveAction);
    }

    /**
     * Toolbar control that shows the "current directory" caption. The caption is a single label,
     * aligned right and top, inside a one-column grid.
     */
    private class CurrentDirLabel extends ControlContribution {
        private Composite _comp;

        protected CurrentDirLabel(final String id) {
            super(id);
        }

        @Override
        protected Control createControl(final Composite parent) {
            // The wrapping composite lets the GridLayout margins position the label within the
            // toolbar row.
            this._comp = new Composite(parent, SWT.NONE);

            final GridLayout layout = new GridLayout(1, true);

            layout.marginHeight = 0; // default is 5
            layout.marginWidth = 0; // default is 5
            layout.verticalSpacing = 0;
            // Margins differ by platform: on Windows the label gets 5 pixels right and 5 bottom;
            // elsewhere it gets 3 right and 4 top.
            if (PlatformSupport.isWindows()) {
                layout.marginRight = 5;
                layout.marginBottom = 5;
            } else {
                layout.marginRight = 3;
                layout.marginTop = 4;
            }
            this._comp.setLayout(layout);

            final Label theLabel = new Label(this._comp, SWT.NONE);
            final GridData gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
            theLabel.setLayoutData(gd);
            theLabel.setText(Messages.IDLConsoleWorkingDirectoryList_CurrentDirectory);
            return this._comp;
        }
    }

    /**
     * Toolbar button with the shared folder icon. Running it asks the working-directory list to
     * open its browse dialog.
     */
    public class CurrentDirBrowseButton extends Action {
        private IDLConsoleWorkingDirectoryList _list;

        public CurrentDirBrowseButton(final IDLConsoleWorkingDirectoryList list) {
            super(Messages.IDLConsoleWorkingDirectoryList_Browse);

            this._list = list;
            final ImageDescriptor folderImg = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
            this.setImageDescriptor(folderImg);
            this.setToolTipText(Messages.IDLConsoleWorkingDirectoryList_Browse);

        }

        @Override
        public void run() {
            this._list.browseForWorkingDirectory();
        }
    }
}
