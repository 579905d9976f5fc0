/*
 * Shows the IDL command history in a two-column tree (command text, date) that can switch between
 * a grouped tree layout and a flat list, and lets the user filter, sort, copy, drag or
 * double-click commands. createPartControl builds the viewer with its content provider, label
 * provider, sorter and filter, wires header clicks to the flip methods, and restores saved state
 * from the memento that init kept. The history is set as input only once the IDL server reports
 * ready, and always on the UI thread. Every selection change is turned into a text block by
 * getSortedSelection and written into a hidden text viewer, which serves as the site's selection
 * provider and as the source for the Copy action. saveState writes column width, sort column and
 * direction, layout and group expansion back into the memento.
 */
package com.cyroro.idldt.historyview;

import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.IHistoricalCommand;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.internal.ui.FilteredTextContributionItem;
import com.cyroro.idldt.internal.ui.IComboFilterer;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

/**
 * The Command History View.
 */
public class CommandHistoryView
    extends ViewPart
    implements Listener, IComboFilterer, ServerReadyListener
{
    /**
     * This instance, handed to the toolbar filter item as its IComboFilterer in createPartControl.
     */
    private CommandHistoryView m_view;

    // ____ m_trviewer ____
    /**
     * The view being displayed.
     */
    TreeViewer m_trviewer;

    // ____ m_textViewer ____
    /**
     * Used to pass the selected text to the copy operation.
     */
    TextViewer m_textViewer;

    // ____ m_cp ____
    /**
     * The IContentProvider.
     */
    private CommandHistoryTreeContentProvider m_cp;

    // ____ m_filter ____
    /**
     * The filter control.
     */
    FilteredTextContributionItem m_filter;

    // ____ MIN_WIDTH ___
    /**
     * The initial width of the command column.
     */
    final static int MIN_WIDTH = 200;

    // ____ memento ___
    /**
     * used for storing state
     */
    IMemento m_memento = null;

    // ____ STATE_* ___
    /**
     * memento key for storing the width of the command column.
     */
    final static String STATE_COLUMNWIDTH = "columnWidth0"; //$NON-NLS-1$
    
    /**
     * memento for storing state of tree view current on/off state.
     */
    final static String STATE_TREEVIEW = "showTreeView"; //$NON-NLS-1$

    /**
     * memento for storing state of sort column (0=command; 1=date)
     */
    final static String STATE_SORTCOLUMN = "sortColumn"; //$NON-NLS-1$

    /**
     * memento for storing state of sort direction.
     */
    final static String STATE_SORTDIRECTION = "sortDirection"; //$NON-NLS-1$

    // ____ m_treeviewAction ____
    /**
     * Toggles between the tree view and the flat view.
     */
    private Action m_treeviewAction;

    // ____ m_copyAction ____
    /**
     * Copies the selected commands.
     */
    Action m_copyAction;

    public CommandHistoryView()
    {
        super();
        m_view = this;
    }

    // ____ restoreExpandCollapseState()
    /**
     * asynch restore of expand/collaps state.
     */
    void restoreExpandCollapseState()
    {
        // The work is posted to the UI thread because the caller in setInputFromIDL runs on a
        // java.util.Timer thread, where SWT widgets must not be touched.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
        {
            public void run()  {
                CommandHistoryTreeContentProvider cp = (CommandHistoryTreeContentProvider)m_trviewer.getContentProvider();
                // Restores only in tree layout and only when init received a saved memento; the
                // content provider reads the group states from it.
                if ((cp != null) && cp.getTreeView() && (m_memento != null)) {
                    cp.restoreExpandCollapseStateOfGroups(m_memento);
                }
            }
        });
    }

    // _______ setInputFromIDL() _______

    /**
     * Set the command history from the IDL proxy as the viewer input.
     */
    private void setInputFromIDL()
    {
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
        {
            public void run() {
                // a view already closed takes no input
                if (m_trviewer.getControl().isDisposed())
                    return;
                // Reads the proxy's history on each call, so every serverReady call resets the
                // input to the proxy's current history.
                m_trviewer.setInput(IPS.proxy().getCommandHistory());
                // Every group is expanded first; the saved expand/collapse state is applied later,
                // so groups that were collapsed when the state was saved end up collapsed again.
                m_trviewer.expandAll();
                // A new Timer runs the restore 500 ms later on its own thread, so it happens after
                // this UI task has returned; restoreExpandCollapseState posts back to the UI
                // thread itself.
                Timer t = new Timer();
                t.schedule(new TimerTask(){
                    public void run()  {
                        restoreExpandCollapseState();
                    }
                }, 500);
            }
        });
    } // setInputFromIDL() --------------------


    /**
     * Set the tree view state.
     * @param bTreeView boolean indicates if the view is to be shown as a tree
     */
    public void setTreeView(boolean bTreeView) {
        // Both the sorter's context and the content provider's layout are switched before the
        // header is updated, so the sort arrow reflects the sorter's state for the new layout.
        CommandHistorySorter sorter = (CommandHistorySorter)m_trviewer.getSorter();
        sorter.setSortContext(bTreeView);

        CommandHistoryTreeContentProvider cp = (CommandHistoryTreeContentProvider)m_trviewer.getContentProvider();
        cp.setTreeView(bTreeView);

        Tree tree = m_trviewer.getTree();
        // Column 1 (date) gets the sort arrow when the sorter sorts by date, column 0 otherwise.
        tree.setSortColumn(tree.getColumn(sorter.getSortByDate() ? 1 : 0));
        tree.setSortDirection(sorter.getDirection());

        // Keeps the toggle action in step when the layout is set from restoreState rather than
        // from the action itself; this requires createActions to have run first.
        m_treeviewAction.setChecked(bTreeView);
        // A hidden tree is not refreshed here. Redraw is suspended around the refresh, the
        // expansion and the scroll so the tree repaints once at the end.
        if (tree.isVisible()) {
            tree.setRedraw(false);
            m_trviewer.refresh();
            // Only the tree layout has groups to expand.
            if (bTreeView) {
                m_trviewer.expandAll();
            }
            scrollToMostRecent();
            tree.setRedraw(true);
        }        
    }
    
    // _______ scrollToMostRecent() _______
    /**
     * Scroll to show the most recent element.
     */
    private void scrollToMostRecent()
    {
        // The content provider performs the scrolling; this view only casts and forwards.
        CommandHistoryTreeContentProvider cp = (CommandHistoryTreeContentProvider)m_trviewer.
            getContentProvider();
        cp.scrollToMostRecent();
    } // scrollToMostRecent() --------------------

    // ____ flipDateColumnOrder() ____
    /**
     * Allow the user to control the order of the date column from the column header.
     */
    public void flipDateColumnOrder()
    {
        // The sorter toggles its date order and returns the new SWT direction, which is mirrored
        // on the date header.
        int direction = ((CommandHistorySorter)m_trviewer.getSorter()).
                flipDateColumnOrder();

        Tree tree = m_trviewer.getTree();
        tree.setSortColumn(tree.getColumn(1));
        tree.setSortDirection(direction);
        tree.setRedraw(false);
        m_trviewer.refresh();
        // Scrolls while redraw is still off, so the tree repaints once at its final position.
        scrollToMostRecent();
        tree.setRedraw(true);
    } // flipDateColumnOrder() --------------------

    // ____ flipCmdColumnOrder() ____
    /**
     * Allow the user to control the order of the cmd column from the column header.
     * not used in treeview so just return if in treeview
     */
    public void flipCmdColumnOrder()
    {
        CommandHistoryTreeContentProvider cp = (CommandHistoryTreeContentProvider)m_trviewer.
            getContentProvider();
        // In tree layout a click on the command header has no effect, and the sorter's command
        // order is left unflipped.
        if (cp.getTreeView()) {
            return;
        }

        int direction = ((CommandHistorySorter)m_trviewer.getSorter()).
                flipCmdColumnOrder();

        Tree tree = m_trviewer.getTree();
        tree.setSortColumn(tree.getColumn(0));
        tree.setSortDirection(direction);
        // Unlike the date flip, no scroll to the most recent command follows.
        tree.setRedraw(false);
        m_trviewer.refresh();
        tree.setRedraw(true);
    } // flipCmdColumnOrder() --------------------

    // ____ getSortedSelection() ___
    /**
     * Allow external callers to sort out their selection.
     * 
     * @return String for the selection.
     */
    String getSortedSelection()
    {
        Tree tree = m_trviewer.getTree();
        // Any sort column other than column 0 counts as date order, including no sort column at
        // all, since null differs from column 0. Date order sorts the selection by command
        // timestamp; otherwise it follows the on-screen order.
        boolean bTreeViewSortedByDate = (tree.getSortColumn() != tree.getColumn(0));

        if (bTreeViewSortedByDate) {
            return getSelectionSortByCommandDate();
        }
        else {
            return getSelectionSortByDisplayOrder();
        }
    } // getSortedSelection() ---------------------

    // ____ getSelectionSortByDisplayOrder() _____
    /**
     * Get the selected commands in the order in which they are displayed.
     * 
     * In the tree view only command items below a group are collected; the
     * selected groups themselves are not included.
     * 
     * @return String for the selection.
     */
    private String getSelectionSortByDisplayOrder()
    {
        StringBuffer buff = new StringBuffer();

        int nCommands = 0;

        Tree tree = m_trviewer.getTree();
        TreeItem[] selection = tree.getSelection();
        int lenSelection = selection.length;
        int cTreeItems = tree.getItemCount();
        // Indexed by top-level row position, with -1 meaning unused. In tree layout it counts the
        // selected children of each group; in flat layout it maps a row position to that row's
        // index in the selection array.
        int [] ndxs = new int[cTreeItems];
        int i, j;
        for (j = 0; j < cTreeItems; j++) {
            ndxs[j] = -1;
        }
        // each node in treeview may have child items.  
        if (m_cp.getTreeView()) {
            // First, cycle thru selection array to count the children for each parent.
            for (i = 0; i < lenSelection; i++) {
                TreeItem selTreeItem = selection[i];
                // Tree.indexOf finds only top-level items, so -1 marks a selected command inside a
                // group; selected groups themselves add nothing.
                int ndxSelection = tree.indexOf(selTreeItem);
                if (ndxSelection == -1) {
                    // child item, increment its parent's count
                    TreeItem iparent = selTreeItem.getParentItem();
                    int ndxParent = tree.indexOf(iparent);
                    if (ndxs[ndxParent] >= 0) {
                        ndxs[ndxParent]++;
                    }
                    else {
                        ndxs[ndxParent] = 1;
                    }
                }
            }
            
            int [][] ndxsChildren = new int[cTreeItems][];
            int numChildren;
            int k;
            for (i = 0; i < cTreeItems; i++) {
                // Groups with no selected child still get a one-slot array so every row is
                // allocated. They are skipped later because their count stays -1.
                numChildren = (ndxs[i] == -1) ? 1 : ndxs[i];
                ndxsChildren[i] = new int[numChildren];
                for (j = 0; j < numChildren; j++) {
                    ndxsChildren[i][j] = -1;
                }
            }
            
            // Now re-loop thru selection and get indexes of children in parent's child list
            // and sort along the way
            for (i = 0; i < lenSelection; i++) {
                TreeItem selTreeItem = selection[i];
                Object obj = selTreeItem.getData();
                // Groups are skipped. Each selected command's position within its group is
                // inserted into that group's row, keeping the row in ascending order.
                if (! (obj instanceof CmdGroup)) {
                    TreeItem iparent = selTreeItem.getParentItem();
                    int ndxParent = tree.indexOf(iparent);
                    int ndxChild = iparent.indexOf(selTreeItem);
                    numChildren = ndxs[ndxParent];
                    for (j = 0; j < numChildren; j++) {
                        // Insertion sort: an empty slot (-1) takes the index directly, while a
                        // smaller index shifts the later entries right by one. E.g. children
                        // selected as 4, 1, 3 in a three-slot row give [4,-1,-1], then [1,4,-1],
                        // then [1,3,4].
                        if (ndxsChildren[ndxParent][j] == -1) {
                            ndxsChildren[ndxParent][j] = ndxChild;
                            break;
                        }
                        else if (ndxChild < ndxsChildren[ndxParent][j]) {
                            for (k = numChildren - 1; k > j; k--) {
                                ndxsChildren[ndxParent][k] = ndxsChildren[ndxParent][k-1];
                            }
                            ndxsChildren[ndxParent][j] = ndxChild;
                            break;
                        }
                    }
                }
            }
       
            // Now cycle through each parent in the selection array and build the return
            // string in the order of each child from each parent.
            for (i = 0; i < cTreeItems; i++) {
                // Groups are visited top to bottom and children in ascending position, so the text
                // follows the screen order.
                numChildren = ndxs[i];
                if (numChildren >= 1) {
                    TreeItem iparent = tree.getItem(i);
                    for (j = 0; j < numChildren; j++) {
                        int ndxChild = ndxsChildren[i][j];
                        TreeItem child = iparent.getItem(ndxChild);
                        String strChild = child.getText();
                        // Output rule: a single command gives its bare text, while two or more
                        // each end with a newline. E.g. a then b: a is appended, the count becomes
                        // 1; b triggers the newline after a, then b and a newline, giving
                        // "a\nb\n".
                        if (nCommands == 1) {
                            // for any multiple selection, insert extra linefeed
                            buff.append('\n');
                        }
                        buff.append(strChild);
                        if (++nCommands >= 2) {
                            buff.append('\n');
                        }
                    }
                }
            }
        }

        // Not in treeview
        // each item in item array is checked to see if it is selected.
        // if it is selected, then add it to buff
        else {
            // Flat layout: every row is top-level, so its position indexes ndxs directly. Scanning
            // ndxs in order then yields display order, whatever order the selection array lists
            // the rows in.
            for (i = 0; i < lenSelection; i++) {
                int ndxTreeItem = tree.indexOf(selection[i]);
                ndxs[ndxTreeItem] = i;
            }

            for (j = 0; j < cTreeItems; j++) {
                if (ndxs[j] != -1) {
                    int ndxSel = ndxs[j];
                    if (nCommands == 1) {
                        // for any multiple selection, insert extra linefeed
                        buff.append('\n');
                    }
                    buff.append(selection[ndxSel].getText());

                    if (++nCommands >= 2) {
                        buff.append('\n');
                    }
                }
            }
        }
        return buff.toString();
    } // getSelectionSortByDisplayOrder() ------------------------

    // ____ getSelectionSortByCommandDate() _____
    /**
     * Get the selected commands, sorted by the date of each command.
     * 
     * @return String for the selection.
     */
    private String getSelectionSortByCommandDate()
    {
        StringBuffer buff = new StringBuffer();

        Tree tree = m_trviewer.getTree();
        TreeItem[] selection = tree.getSelection();
        int lenSelection = selection.length;
        // Sized for the whole selection, but only HistoricalCmd wrappers (unwrapped to their
        // command) and raw IHistoricalCommand elements are kept. numCmds can therefore be smaller,
        // and the tail of the array stays null.
        IHistoricalCommand selCommands[] = new IHistoricalCommand[lenSelection];

        int numCmds = 0;
        int ndx = 0;
        for (int i = 0; i < lenSelection; i++) {
            Object obj = selection[i].getData();
            if (obj instanceof HistoricalCmd) {
                selCommands[ndx++] = ((HistoricalCmd)obj).getCommand();
                numCmds++;
            }
            else if(obj instanceof IHistoricalCommand) {
                selCommands[ndx++] = ((IHistoricalCommand)obj);
                numCmds++;
            }
        }
        // Swaps the first out-of-order adjacent pair and restarts the scan until a full pass makes
        // no swap, leaving commands in ascending date order; equal dates are never swapped.
        boolean bRescan = true;
        while (bRescan) {
            bRescan = false;
            // bubble sort
            for (int i = 0; i < numCmds-1; i++) {
                IHistoricalCommand cmd1 = selCommands[i];
                IHistoricalCommand cmd2 = selCommands[i+1];
                Date cmdDate1 = cmd1.getDate();
                Date cmdDate2 = cmd2.getDate();
                int icmp = cmdDate1.compareTo(cmdDate2);
                if (icmp > 0) {
                    IHistoricalCommand tmp = selCommands[i];
                    selCommands[i] = selCommands[i+1];
                    selCommands[i+1] = tmp;
                    bRescan = true;
                    break;
                }
            }
        }

        for (int i = 0; i < numCmds; i++) {
            buff.append(selCommands[i].getText());
            // Same newline rule as the display-order method: a single command gets none, while two
            // or more each end with one.
            if (numCmds >= 2) {
                buff.append('\n');
            }
        }

        return buff.toString();
    } // getSelectionSortByCommandDate() ------------------------
    
    // ___ createPartControl(Composite parent) ___

    /**
     * Construct the Command History view.
     * 
     * @param parent Composite in which to place the tree view.
     */
    public void createPartControl(Composite parent)
    {
        m_trviewer = new TreeViewer(parent, SWT.V_SCROLL |
            SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.MULTI);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(m_trviewer.getControl(),
            "com.cyroro.idldt.core.ui.view_command_history"); //$NON-NLS-1$

        // Show whole tree
        m_trviewer.setAutoExpandLevel(-1);

        // Specify properties
        Tree tree = m_trviewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);

        // add listeners for when the user clicks on the column header.
        SelectionListener CmdColumnHeaderListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                flipCmdColumnOrder();
            }
        };
        SelectionListener DateColumnHeaderListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                flipDateColumnOrder();
            }
        };

        // command column is resizable
        TreeColumn tc = new TreeColumn(tree, SWT.NONE, 0);
        tc.setResizable(true);
        tc.setText(Messages.CommandHistoryView_CommandColumnHeading);
        // The starting width; restoreState replaces it with a saved positive width.
        tc.setWidth(MIN_WIDTH);
        tc.addSelectionListener(CmdColumnHeaderListener);

        // date column has a fixed size
        tc = new TreeColumn(tree, SWT.NONE, 1);
        tc.setResizable(false);
        // size the column to fit a sample date
        tc.setText("12/31/00 12:59 PM");                                //$NON-NLS-1$
        tc.pack();
        // The real heading is set after pack, so the column keeps the width measured for the
        // sample text.
        tc.setText(Messages.CommandHistoryView_DateColumnHeading);
        tc.addSelectionListener(DateColumnHeaderListener);

        // printable characters typed in the tree are passed on to the filter
        m_trviewer.getTree().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e)  {
                // Only printable ASCII from space to tilde is redirected. The typed character
                // replaces the filter text, and doit=false keeps the tree from also handling the
                // key.
                if( (e.character >= ' ') && (e.character <= '~')) {

                    // Keys pressed before the filter item exists fall through to the tree.
                    if (m_filter != null) {
                        m_filter.setText(String.valueOf(e.character));
                        e.doit = false;
                    }
                }
            }
        });

        // Kept in m_cp so dispose and the display-order selection builder can reach it without
        // casting.
        m_cp = new CommandHistoryTreeContentProvider();
        m_trviewer.setContentProvider(m_cp);

        // column 0 is the command text
        // column 1 is the command date
        m_trviewer.setLabelProvider(
            new CommandHistoryTreeLabelProvider());

        m_trviewer.setSorter(new CommandHistorySorter());
        // updateFilter relies on this being the viewer's first filter.
        m_trviewer.addFilter(new CommandHistoryFilter());

        TreeColumn treecol1 = tree.getColumn(1);
        // The date column carries the initial sort arrow; restoreState may move it.
        tree.setSortColumn(treecol1);
        tree.setSortDirection(((CommandHistorySorter)m_trviewer.getSorter()).getDirection());

        // Configure dragging: one transfer agent handling text data
        Transfer[] types = new Transfer[] {TextTransfer.getInstance()};
        DragSource source = new DragSource(m_trviewer.getTree(), DND.DROP_MOVE |
            DND.DROP_COPY);
        source.setTransfer(types);
        source.addDragListener(new DragSourceAdapter()
        {
            // Filled once at drag start, so dragSetData hands over the same string however often
            // it is asked.
            private Object data = null;

            /**
             * Get the data when the drag is initiated.
             */
            public void dragStart(DragSourceEvent event) {
                data = getSortedSelection();
            }

            /**
             * Pass the selection text collected when the drag
             * was initiated to the drop operation.
             */
            public void dragSetData(DragSourceEvent event)  {
                event.data = data;
            }
            
            // Dragging the selected data does not remove it

        }); // DragSourceAdapter() --------------------

        m_trviewer.addDoubleClickListener(new IDoubleClickListener()
        {
            public void doubleClick(DoubleClickEvent event) {
                StructuredSelection sel = (StructuredSelection)event.getSelection();
                String cmd;
                // Only the first selected element is sent. A double-clicked group is neither
                // command type, so nothing happens.
                Object elm = sel.getFirstElement();
                if (elm instanceof IHistoricalCommand) {
                    cmd = ((IHistoricalCommand)elm).getText();
                }
                else if (elm instanceof HistoricalCmd) {
                    cmd = ((HistoricalCmd)elm).getText();
                }
                else {
                    return;
                }
                // Hands the command text to the IDL console viewer's command line.
                IDLConsoleViewer.get().doDropTextIntoCommandLine(-1, cmd, false);
            }
        });

        // want to put the filter into the toolbar
        IViewSite site = getViewSite();
        Shell shell = site.getShell();
        IActionBars bars = site.getActionBars();
        IToolBarManager mgr = bars.getToolBarManager();

        // This view receives the filter text through the IComboFilterer interface.
        m_filter = new FilteredTextContributionItem(m_view);
        m_filter.setHelp("com.cyroro.idldt.core.ui.view_command_history"); //$NON-NLS-1$
        
        mgr.add(m_filter);
        
        // TextViewer for text/clipboard access, used as the selection provider
        m_textViewer = new TextViewer(shell, SWT.MULTI | SWT.READ_ONLY);
        m_textViewer.setDocument(new Document());
        site.setSelectionProvider(m_textViewer);

        // create the copy action and place in the GLOBAL handling.  
        m_copyAction = new Action()
        {
            public void run()  {
                // Copies whatever the text viewer has selected, which the selection listener below
                // sets to the whole selection text.
                m_textViewer.doOperation(ITextOperationTarget.COPY);
            }
        };

        ISharedImages images = getSite().getWorkbenchWindow().getWorkbench().getSharedImages();

        m_copyAction.setText(Messages.CommandLineView_CopyText);
        m_copyAction.setToolTipText(Messages.CommandLineView_CopyText);
        m_copyAction.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
        m_copyAction.
            setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
        // Binds the workbench's global Copy command to this action while the view is active.
        bars.setGlobalActionHandler(ActionFactory.COPY.getId(), m_copyAction);

        m_trviewer.addPostSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event) {
                // Each settled selection change rebuilds the text, selects all of it, and enables
                // Copy only when the text viewer reports that copying is possible.
                String select = getSortedSelection();
                StyledText text = m_textViewer.getTextWidget();
                // The text viewer may already be disposed when a late selection event arrives.
                if ((text != null) && !text.isDisposed()) {
                    text.setText(select);
                    m_textViewer.doOperation(ITextOperationTarget.SELECT_ALL);
                    boolean canCopy = m_textViewer.canDoOperation(ITextOperationTarget.COPY);
                    m_copyAction.setEnabled(canCopy);
                }
            }
        });

        // handling of treeview/flatview
        createActions();        
        createMenu();
        createToolbar();
        hookContextMenu(m_trviewer);

        // Runs after createActions, since setTreeView updates m_treeviewAction. The history input
        // is not set yet, so only column width, layout and sort state are restored here.
        restoreState();

        // setInput will be coming when serverReady()
        synchronized(this)  {
            if (IPS.proxy().isInitialized()) {
                serverReady();
            }
            else {
                IPS.proxy().addServerReadyListener(this);
            }
        }
    } // createPartControl(Composite) ----------------------

    // ____ hookContextMenu(Viewer) _____
    /**
     * Allow global plugin commands to be added to the view.
     * 
     * @param viewer Viewer
     */
    private void hookContextMenu(Viewer viewer) {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is emptied before each showing, so fillContextMenu rebuilds it every time.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
        getSite().registerContextMenu(menuMgr, viewer);
    } // hookContextMenu(Viewer) --------------

    // ____ fillContextMenu(IMenuManager) _____
    /**
     * Add actions to the menu manager.
     * 
     * @param manager IMenuManager
     */
    void fillContextMenu(IMenuManager manager) {
        // we copy global plugin actions to the context menu
        manager.add(m_copyAction);
        // Named group where contributions registered through registerContextMenu are placed.
        manager.add(new Separator("additions"));
    } // fillContextMenu(IMenuManager)--------------

    // ____ createActions() __________
    /**
     * Create the tree view toggle action.
     */
    public void createActions()  {
        m_treeviewAction = new Action(Messages.CommandHistoryView_TreeViewAction) {
            public void run()  {
                // The action's new checked state selects the layout: checked for tree, unchecked
                // for flat.
                setTreeView(isChecked());
            }
        };
        m_treeviewAction.setImageDescriptor(UIPlugin.getImageDescriptor("icons/treeview.gif")); //$NON-NLS-1$
        // The action starts checked; restoreState changes it through setTreeView when a layout was
        // saved.
        m_treeviewAction.setChecked(true);
    }
    
    // ____ createMenu() __________
    /**
     * Add the tree view action to the view menu.
     */
    private void createMenu()  {
        IMenuManager mgr = getViewSite().getActionBars().getMenuManager();
        mgr.add(m_treeviewAction);
    }
    
    // ____ createToolbar() __________
    /**
     * Add the tree view action to the view toolbar.
     */
    private void createToolbar()  {
        IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
        mgr.add(m_treeviewAction);
    }
    
    /**
     * Apply a new filter to the command history and refresh the tree
     * if the filter has changed.
     * 
     * @param filter String containing the the filter.
     */
    public void updateFilter(String filter)
    {
        // Assumes the CommandHistoryFilter added in createPartControl is the first filter.
        CommandHistoryFilter filterer = (CommandHistoryFilter)m_trviewer.getFilters()[0];

        String oldFilter = filterer.getFilter();
        // Refreshes only when no filter was set yet or when the text differs ignoring case. E.g.
        // changing "Print" to "print" leaves the tree as it is.
        if ((oldFilter == null) || (oldFilter.compareToIgnoreCase(filter) != 0)) {
            filterer.setFilter(filter);
            m_trviewer.getTree().setRedraw(false);
            m_trviewer.refresh();
            m_trviewer.getTree().setRedraw(true);
        }
    } // updateFilter(String filter) -----------------

    // ___ dispose() ___

    /**
     * Releases the selection provider and the content provider.
     */
    public void dispose()
    {
        IViewSite site = getViewSite();
        if (site != null) {
            // Detaches the hidden text viewer as selection provider before the content provider is
            // disposed.
            site.setSelectionProvider(null);
        }

        if (m_cp != null) {
            m_cp.dispose();
        }
    } // dispose() ------------------------------

    public void setFocus()
    {
    }

    // ____ handleEvent() ___
    //

    /**
     * Callback handler
     * 
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    public void handleEvent(Event event)
    {
        // Only logs the event.
        Tracer.warning("CommandLineHistory::handleEvent event=" + event);
    } // handleEvent() ---------------------------------------

    // ____ init(IViewSite site, IMemento memory) ______
    /**
     * Called just after construction.  Overridden here to save the memento
     * for later use when restoring state.
     * 
     * @see org.eclipse.ui.part.ViewPart#init(org.eclipse.ui.IViewSite, org.eclipse.ui.IMemento)
     */
    public void init(IViewSite site, IMemento memento) throws PartInitException
    {
        super.init(site, memento);
        // The memento is null when no state was saved; restoreState and restoreExpandCollapseState
        // then restore nothing.
        m_memento = memento;
    } // init(IViewSite, IMemento) ------------------

    // ____ saveState(IMemento) ____
    /**
     * Overridden here to save user preferences such as column layout.
     * 
     * @see org.eclipse.ui.part.ViewPart#saveState(org.eclipse.ui.IMemento)
     */
    public void saveState(IMemento memento)
    {
        super.saveState(memento);

        // Nothing is saved when the viewer was never created.
        if (m_trviewer != null) {
            Tree tree = m_trviewer.getTree();
            // the tree may already have been disposed of.
            if (!tree.isDisposed()) {
                TreeColumn treeColumn0 = tree.getColumn(0);
                if (treeColumn0 != null) {
                    memento.putInteger(STATE_COLUMNWIDTH, treeColumn0.getWidth());
                }
                TreeColumn treeColumn = tree.getSortColumn();
                if (treeColumn != null) {
                    // Stored as 0 for the command column and 1 for any other column, matching the
                    // index restoreState passes to getColumn.
                    memento.putInteger(STATE_SORTCOLUMN, (treeColumn == treeColumn0) ? 0 : 1);
                    memento.putInteger(STATE_SORTDIRECTION, tree.getSortDirection());
                }
                // save the expand/collapse state
                CommandHistoryTreeContentProvider cp = (CommandHistoryTreeContentProvider)m_trviewer.
                    getContentProvider();
                // Records which groups are expanded so restoreExpandCollapseState can reapply it
                // after the next input.
                cp.saveExpandCollapseStateOfGroups(memento);
            }
            // save the treeview
            CommandHistoryTreeContentProvider cp = (CommandHistoryTreeContentProvider)m_trviewer.
                getContentProvider();
            if (cp != null) {
                // Stored as 1 for tree layout and 0 for flat.
                memento.putInteger(STATE_TREEVIEW, cp.getTreeView() ? 1 : 0);
            }
        }
    } // saveState(IMemento) -------------------------

    // ____ restoreState() ____
    /**
     * Restore the column width, the view type and the sort order
     * back to before.  Called from createPartControl().
     */
    private void restoreState()
    {
        if (m_memento == null) {
            return;
        }

        Integer iWidth = m_memento.getInteger(STATE_COLUMNWIDTH);
        if (iWidth != null) {
            int width = iWidth.intValue();
            // Zero or negative widths are ignored, leaving MIN_WIDTH.
            if (width > 0) {
                m_trviewer.getTree().getColumn(0).setWidth(width);
            }
        }

        // restore the treeview type
        Integer iTreeView = m_memento.getInteger(STATE_TREEVIEW);
        // Applied before the sort keys, so the saved sort column and direction override what
        // setTreeView derived from the sorter.
        if (iTreeView != null) {
            boolean isTreeView = (iTreeView.intValue() != 0);
            setTreeView(isTreeView);
        }

        Integer iSortColumn = m_memento.getInteger(STATE_SORTCOLUMN);
        Integer iSortDirection = m_memento.getInteger(STATE_SORTDIRECTION);
        Tree tree = m_trviewer.getTree();
        if ((tree != null) && (iSortColumn != null) && (iSortDirection != null)) {
            int sortColumn = iSortColumn.intValue();
            int sortDirection = iSortDirection.intValue();
            tree.setSortColumn(tree.getColumn(sortColumn));
            tree.setSortDirection(sortDirection);
            CommandHistorySorter sorter = (CommandHistorySorter)m_trviewer.getSorter();
            // The sorter is set to match the header, because the header arrow alone does not drive
            // sorting.
            sorter.setSortByDate((sortColumn == 1));
            sorter.setDirection(sortDirection);
        }

    } // restoreState() -------------------------

    // ____ serverReady() ___
    //

    /**
     * Load the command history once the IDL server is ready.
     */
    public void serverReady()
    {
        // Called either directly from createPartControl or later by the IDL proxy; the actual work
        // is posted to the UI thread.
        setInputFromIDL();
    }

} // class CommandHistoryView ==========================
