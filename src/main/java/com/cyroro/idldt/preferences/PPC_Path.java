package com.cyroro.idldt.preferences;

import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;
import com.cyroro.idldt.util.PlatformSupport;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Preference-page control that edits a path list as a checkable table, one directory per row. A
 * checked row means "include subdirectories" and is stored with a leading "+". A row whose text
 * matches defaultValue, ignoring case, is kept checked and grayed, and is stored without "+".
 */
public class PPC_Path implements IPrefPageControl {

    protected String prefName = "";

    protected String labelText = "";

    String defaultValue = "";

    Table table;

    private TableEditor editor;

    private Button insert, insertDefault, remove, moveUp, moveDown, expand;

    private String currentInsertDir = "";

    private boolean hasDefault = false;

    /**
     * Original indices of the rows last expanded by expandRoutine. It is non-empty only until the
     * next updateButtons(true), so Remove can undo the most recent expansion.
     */
    private Vector<Integer> expandFlag = new Vector<Integer>(10, 10);

    /**
     * Constructor for this class.
     */
    public PPC_Path() {
    }

    /**
     * Setting the default here, before createControl, is what makes the Insert Default button
     * appear.
     */
    public PPC_Path(String defaultIn) {
        this.defaultValue = defaultIn;
    }

    public PPC_Path(Composite parent) {
        createControl(parent);
    }

    public PPC_Path(Composite parent, String defaultIn) {
        this.defaultValue = defaultIn;
        createControl(parent);
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControl(Composite parent) {
        // set up outer layout data.
        Composite base = new Composite(parent, SWT.NONE);
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        // The parent must use a GridLayout, or this cast throws ClassCastException. Spanning all
        // of its columns gives the control a full row.
        data.horizontalSpan = ((GridLayout) base.getParent().getLayout()).numColumns;
        base.setLayoutData(data);

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.marginWidth = 0;
        base.setLayout(gridLayout);

        // add a table.
        table = new Table(base, SWT.CHECK | SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        data.heightHint = 200;
        table.setLayoutData(data);
        table.addSelectionListener(new TableListener());
        table.addKeyListener(new TableKeyListener());

        // outer composite for buttons.
        Composite OuterButtonBase = new Composite(base, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        OuterButtonBase.setLayout(gridLayout);

        data = new GridData();
        data.verticalAlignment = SWT.TOP;
        OuterButtonBase.setLayoutData(data);

        // add the buttons.
        Composite ButtonBase = new Composite(OuterButtonBase, SWT.NONE);
        FillLayout fillLayout = new FillLayout();
        fillLayout.type = SWT.VERTICAL;
        fillLayout.marginHeight = 0;
        fillLayout.marginWidth = 0;
        fillLayout.spacing = 1;
        ButtonBase.setLayout(fillLayout);

        insert = new Button(ButtonBase, SWT.PUSH);
        insert.setText(Messages.PPC_Path_Insert);
        insert.setEnabled(true);
        insert.addSelectionListener(new InsertListener());

        // The Insert Default button exists only when a default was set before createControl.
        // Otherwise insertDefault stays null, which updateButtons checks for.
        if (defaultValue != "") {
            insertDefault = new Button(ButtonBase, SWT.PUSH);
            insertDefault.setText(Messages.PPC_Path_InsertDefault);
            insertDefault.setEnabled(true);
            insertDefault.addSelectionListener(new InsertDefaultListener());
        }

        remove = new Button(ButtonBase, SWT.PUSH);
        remove.setText(Messages.PPC_Path_Remove);
        remove.setEnabled(true);
        remove.addSelectionListener(new RemoveListener());

        // add a label control to break the button group.
        Label junk = new Label(ButtonBase, SWT.SEPARATOR | SWT.HORIZONTAL);
        // The hidden separator still takes a slot in the FillLayout, leaving a button-sized gap
        // between the two groups.
        junk.setVisible(false);

        moveUp = new Button(ButtonBase, SWT.PUSH);
        moveUp.setText(Messages.PPC_Path_MoveUp);
        moveUp.setEnabled(true);
        moveUp.addSelectionListener(new MoveUpListener());

        moveDown = new Button(ButtonBase, SWT.PUSH);
        moveDown.setText(Messages.PPC_Path_MoveDown);
        moveDown.setEnabled(true);
        moveDown.addSelectionListener(new MoveDownListener());

        expand = new Button(ButtonBase, SWT.PUSH);
        expand.setText(Messages.PPC_Path_Expand);
        expand.setEnabled(true);
        expand.addSelectionListener(new ExpandListener());

        // add label describing toggle operation.
        Label label = new Label(base, SWT.NONE);
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.horizontalSpan = ((GridLayout) label.getParent().getLayout()).numColumns;
        label.setLayoutData(data);
        label.setText(Messages.PPC_Path_IncludeSubdirs);

        // other bits and pieces.
        editor = new TableEditor(table);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        editor.minimumWidth = 50;
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performDefaults()
     */
    @Override
    public void performDefaults() {
        // The stored default is a single joined string, and setValue splits it into rows.
        String def = UIPreferenceManager.getPreferenceStore().getDefaultString(prefName);
        setValue(new String[] {def});
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performOk()
     */
    @Override
    public void performOk() {
        // Only one joined string is written, under prefName.
        UIPreferenceManager.getPreferenceStore().setValue(prefName, getValue()[0]);
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getPrefName()
     */
    @Override
    public String[] getPrefName() {
        return new String[] {prefName};
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getValue()
     */
    @Override
    public String[] getValue() {
        // Example: rows "/a" checked, "/b" unchecked and the grayed default "/d" give "+/a:/b:/d"
        // on Linux, or the same with ";" on Windows. The default never gets "+" because it is
        // grayed.
        String s = "";
        String separator = (PlatformSupport.isWindows() ? ";" : ":");
        TableItem[] tableItems = table.getItems();
        for (int i = 0; i < tableItems.length; i++) {
            s =
                    s
                            + (tableItems[i].getChecked() && !tableItems[i].getGrayed() ? "+" : "")
                            + tableItems[i].getText() + (i < tableItems.length - 1 ? separator : "");
        }
        return new String[] {s};
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#setValue(java.lang.Object[])
     */
    @Override
    public void setValue(Object[] value) {
        table.setRedraw(false);
        table.removeAll();
        hasDefault = false;
        if (value == null) {
            return;
        }
        int prevPos = 0;
        int pos = 0;
        Vector<String> pathItems = new Vector<String>(10);
        // Only the first element is read, so value must be non-empty and hold a String.
        String s = (String) (value[0]);
        // If ';' appears anywhere it is the separator, on any platform. Only non-Windows hosts
        // fall back to ':', because Windows drive letters contain ':'. On Windows a string without
        // ';' stays a single row.
        int separator = ';';
        pos = s.indexOf(separator);
        if (pos == -1 && !Platform.getOS().equals(Platform.OS_WIN32)) {
            separator = ':';
            // Resetting pos from -1 lets the split loop run with the ':' separator.
            pos = 0;
        }
        // Example: "+/usr/lib::/opt" splits into "+/usr/lib", "" and "/opt". The empty piece is
        // dropped below, and the first row is checked.
        while (pos != -1) {
            pos = s.indexOf(separator, prevPos);
            if (pos != -1) {
                pathItems.add(s.substring(prevPos, pos));
                prevPos = pos + 1;
            }
        }
        // A trailing separator leaves prevPos at the end of the string, so no empty last piece is
        // added.
        if (prevPos < s.length()) {
            pathItems.add(s.substring(prevPos));
        }
        for (int i = 0; i < pathItems.size(); i++) {
            String name = pathItems.get(i);
            // Empty pieces, from doubled or leading separators, produce no row.
            if (name.length() >= 1) {
                TableItem item = new TableItem(table, SWT.NONE);
                boolean plus = name.substring(0, 1).equals("+");
                item.setText(plus ? name.substring(1) : name);
                // The grayed state and the default's check mark are applied by updateButtons
                // below.
                item.setChecked(plus);
            }
        }
        table.setRedraw(true);
        updateButtons();
    }

    /**
     * Set the preference name of this control for this page.
     *
     * @param s
     *            the preference name.
     */
    public void setPrefName(String s) {
        prefName = s;
    }

    public void setDefaultValue(String s) {
        this.defaultValue = s;
    }

    void updateButtons() {
        updateButtons(true);
    }

    /**
     * Update the enabled state of the buttons, as necessary.
     */
    private void updateButtons(boolean clearExpandedFlag) {

        // get some info about the current table.
        int[] indices = table.getSelectionIndices();
        TableItem[] selectedItems = table.getSelection();
        TableItem[] items = table.getItems();

        // update the check and gray state of the default item.
        hasDefault = false;
        for (int i = 0; i < items.length; i++) {
            String name = items[i].getText();
            if (name.equalsIgnoreCase(defaultValue)) {
                items[i].setChecked(true);
                items[i].setGrayed(true);
                hasDefault = true;
            } else {
                items[i].setGrayed(false);
            }
        }

        // disable the insert default button if an instance of the default
        // is already present in the list.
        if (insertDefault != null) {
            insertDefault.setEnabled(!hasDefault);
        }

        // handle the remove button.
        boolean removable = (indices.length != 0);
        remove.setEnabled(removable);

        // get info about the currently selected rows.
        // handle the moveUpRoutine button.
        boolean[] selected = new boolean[table.getItemCount()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }
        for (int i = 0; i < indices.length; i++) {
            selected[indices[i]] = true;
        }
        boolean moveUpable = false;
        // Move Up is enabled when some selected row has an unselected row directly above it. A
        // selected block already at the top cannot move. Example: selection {0,1} of four rows
        // disables it, while {0,2} enables it.
        for (int i = selected.length - 1; i > 0; i--) {
            if (selected[i] && !selected[i - 1]) {
                moveUpable = true;
                break;
            }
        }
        moveUp.setEnabled(moveUpable);

        // handle the moveDownRoutine button.
        boolean moveDownable = false;
        // Mirror of the Move Up test: a selected row needs an unselected row directly below it.
        for (int i = 0; i < selected.length - 1; i++) {
            if (selected[i] && !selected[i + 1]) {
                moveDownable = true;
                break;
            }
        }
        moveDown.setEnabled(moveDownable);

        // handle the expandRoutine button.
        boolean expandable = false;
        // Only a checked, non-default selected row can be expanded.
        for (int i = 0; i < selectedItems.length; i++) {
            if (!selectedItems[i].getText().equalsIgnoreCase(defaultValue) && selectedItems[i].getChecked()) {
                expandable = true;
                break;
            }
        }
        expand.setEnabled(expandable);

        // clear the list of toggled rows, if necessary.
        if (clearExpandedFlag) {
            expandFlag.clear();
        }
    }

    /**
     * Handles check toggles, and detects a second click on an already selected row to start
     * in-place editing.
     */
    class TableListener implements SelectionListener {
        /**
         * The row last clicked while it was the only selection. It is null after a check toggle or
         * a multi-selection.
         */
        Object previousSelection;

        /**
         * Applies the clicked row's new check state to the whole selection. If the clicked row is
         * not selected, only that row changes. The default row is always set back to checked.
         */
        private void handleCheckEvent(TableItem item) {
            // set checked state for all selected items equal to the
            // checked state for the item that was clicked on.
            TableItem[] selectedItems = table.getSelection();
            // guarantee that the item clicked on is selected.
            boolean selected = false;
            for (int i = 0; i < selectedItems.length; i++) {
                if (selectedItems[i].equals(item)) {
                    selected = true;
                    break;
                }
            }
            if (!selected) {
                if (item.getText().equalsIgnoreCase(defaultValue)) {
                    // insure the default value always stays checked.
                    item.setChecked(true);
                }
                return;
            }
            // set all checkboxes to state of item that was clicked on.
            boolean checked = item.getChecked();
            for (int i = 0; i < selectedItems.length; i++) {
                if (selectedItems[i].getText().equalsIgnoreCase(defaultValue)) {
                    // insure the default value always stays checked.
                    selectedItems[i].setChecked(true);
                } else {
                    selectedItems[i].setChecked(checked);
                }
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        @Override
        public void widgetSelected(SelectionEvent e) {

            Tracer.trace(Tracer.IS_DEBUGGING, e.toString());

            if (e.detail == SWT.CHECK) {
                // toggle the check state of all selected items according
                // to the check state of the item that was clicked on.
                handleCheckEvent((TableItem) e.item);
                previousSelection = null;
            } else {
                TableItem[] items = table.getSelection();
                if (items.length == 1 && items[0] == e.item) {
                    if (previousSelection == e.item) {
                        // Trigger edit when the selected item is clicked again
                        // and still selected after a delay (in ms).
                        final Object itemToEdit = previousSelection;
                        // The edit runs only if no check toggle, multi-selection or click on
                        // another row has changed previousSelection during the wait.
                        Display.getCurrent().timerExec(1000, new Runnable() {

                            @Override
                            public void run() {
                                if (previousSelection == itemToEdit) {
                                    handleEditCell();
                                }
                            }
                        });
                    } else {
                        previousSelection = e.item;
                    }
                } else {
                    previousSelection = null;
                }
            }
            // depending on selection, update the state of the buttons.
            updateButtons();
        }
    }

    /**
     * Allow the user to edit a cell in a table.
     */
    void handleEditCell() {
        // The timer started in TableListener can fire after the page has been closed.
        if (table.isDisposed()) {
            // End if table has been disposed.
            return;
        }
        // Only one cell editor exists at a time, so a leftover one is disposed before a new one is
        // built.
        Control oldControl = editor.getEditor();
        if (oldControl != null && !oldControl.isDisposed()) {
            oldControl.dispose();
        }
        // Item with focus will be the only selected item.
        TableItem[] items = table.getSelection();
        if (items.length == 0) {
            return;
        }
        final TableItem item = items[0];
        if (item == null) {
            return;
        }
        // Use control with border.
        final Composite borderControl = new Composite(table, SWT.BORDER);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        borderControl.setLayoutData(data);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        borderControl.setLayout(layout);

        final Text text = new Text(borderControl, SWT.SINGLE);
        data = new GridData(SWT.FILL, SWT.FILL, true, true);
        text.setLayoutData(data);

        text.setText(item.getText());
        Listener textListener = new Listener() {

            @Override
            public void handleEvent(final Event e) {
                switch (e.type) {
                // Losing focus commits the edited text.
                case SWT.FocusOut:
                    item.setText(text.getText());
                    PPC_Path.this.updateButtons();
                    borderControl.dispose();
                    break;
                // Return commits and then falls through to close the editor. Escape closes the
                // editor without committing.
                case SWT.Traverse:
                    switch (e.detail) {
                    case SWT.TRAVERSE_RETURN:
                        item.setText(text.getText());
                        PPC_Path.this.updateButtons();
                        // FALL THROUGH
                    case SWT.TRAVERSE_ESCAPE:
                        borderControl.dispose();
                        // Cancelling the traversal keeps Return or Escape from also acting on the
                        // surrounding dialog.
                        e.doit = false;
                    default:
                        break;
                    }
                    break;
                }
            }
        };
        text.addListener(SWT.FocusOut, textListener);
        text.addListener(SWT.Traverse, textListener);

        text.selectAll();
        text.setFocus();
        // Column 0 is the only column.
        editor.setEditor(borderControl, item, 0);
    }

    class TableKeyListener implements KeyListener {

        @Override
        public void keyReleased(KeyEvent e) {
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // Delete removes; MOD1 + arrows move; MOD1+i inserts; MOD1+e expands; F2 edits.
            if (e.character == SWT.DEL) {
                removeRoutine();
            }
            if (e.keyCode == SWT.ARROW_UP && e.stateMask == SWT.MOD1) {
                moveUpRoutine();
            }
            if (e.keyCode == SWT.ARROW_DOWN && e.stateMask == SWT.MOD1) {
                moveDownRoutine();
            }
            if (e.keyCode == 'i' && e.stateMask == SWT.MOD1) {
                insertRoutine();
            }
            if (e.keyCode == 'e' && e.stateMask == SWT.MOD1) {
                expandRoutine();
            }
            if (e.keyCode == SWT.F2) {
                handleEditCell();
            }

        }
    }

    class InsertListener implements SelectionListener {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            insertRoutine();
        }
    }

    /**
     * Asks for a directory and inserts it just below the selected row with the highest index, or
     * appends it when nothing is selected. The new row becomes the only selection. Cancelling the
     * dialog changes nothing.
     */
    void insertRoutine() {

        DirectoryDialog dialog = new DirectoryDialog(insert.getShell());
        dialog.setText(Messages.PPC_DirectoryBrowse_TitleSelectDirectory);
        dialog.setMessage(Messages.PPC_DirectoryBrowse_MessageSelectDirectory);
        dialog.setFilterPath(currentInsertDir);
        String path = dialog.open();
        if (path != null) {
            // The chosen directory is where the next dialog opens.
            currentInsertDir = path;
            int[] indices = table.getSelectionIndices();
            if (indices.length != 0) {
                int max = 0;
                for (int i = 0; i < indices.length; i++) {
                    if (indices[i] > max) {
                        max = indices[i];
                    }
                }
                TableItem item = new TableItem(table, SWT.NONE, max + 1);
                item.setText(currentInsertDir);
                table.setSelection(max + 1);
            } else {
                TableItem item = new TableItem(table, SWT.NONE);
                item.setText(currentInsertDir);
                table.setSelection(table.getItemCount() - 1);
            }
            updateButtons();
        }
    }

    class InsertDefaultListener implements SelectionListener {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Uses the same placement rule as insertRoutine. updateButtons then checks and grays
            // the new row and disables this button.
            int[] indices = table.getSelectionIndices();
            TableItem item;
            if (indices.length != 0) {
                int max = 0;
                for (int i = 0; i < indices.length; i++) {
                    if (indices[i] > max) {
                        max = indices[i];
                    }
                }
                item = new TableItem(table, SWT.NONE, max + 1);
                table.setSelection(max + 1);
            } else {
                item = new TableItem(table, SWT.NONE);
                table.setSelection(table.getItemCount() - 1);
            }
            item.setText(defaultValue);
            updateButtons();
        }
    }

    class RemoveListener implements SelectionListener {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            removeRoutine();
        }
    }

    /**
     * Remove has two modes. Right after an expansion (expandFlag non-empty) it undoes that
     * expansion; otherwise it deletes the selected rows.
     */
    void removeRoutine() {
        if (table.getItemCount() == 0) {
            return;
        }
        if (expandFlag.size() != 0) {
            // After an expansion that added rows, the selection holds just the inserted
            // subdirectory rows. Removing them puts the expanded parents back at the indices
            // stored in expandFlag.
            int[] indices = table.getSelectionIndices();
            if (indices.length != 0) {
                table.remove(indices);
            }
            int[] sel = new int[expandFlag.size()];
            for (int i = 0; i < sel.length; i++) {
                sel[i] = expandFlag.get(i).intValue();
            }
            table.setSelection(sel);
            TableItem[] items = table.getSelection();
            for (int i = 0; i < items.length; i++) {
                // Re-checking restores the parents' include-subdirectories state that
                // expandRoutine cleared.
                items[i].setChecked(true);
            }
            expandFlag.clear();
        } else {
            int[] indices = table.getSelectionIndices();
            if (indices.length != 0) {
                TableItem[] selectedItems = table.getSelection();
                for (int i = 0; i < selectedItems.length; i++) {
                    if (selectedItems[i].getText().equalsIgnoreCase(defaultValue)) {
                        hasDefault = false;
                    }
                }
                table.remove(indices);
                // The selection moves to the row that took the first removed index, or to the new
                // last row when the removal reached the end.
                if (indices[0] < table.getItemCount()) {
                    table.setSelection(indices[0]);
                } else {
                    table.setSelection(table.getItemCount() - 1);
                }
            }
        }
        updateButtons();
    }

    class MoveUpListener implements SelectionListener {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            moveUpRoutine();
        }
    }

    /**
     * Move all the currently selected items in the table up one. If no items
     * are selected, just return.
     */
    void moveUpRoutine() {

        // If nothing in table, just return.
        if (table.getItemCount() == 0) {
            return;
        }

        // turn off redraw.
        table.setRedraw(false);

        // All of the elements are initially moveUpable, but the top
        // item can't move up.
        boolean[] moveable = new boolean[table.getItemCount()];
        for (int i = 0; i < moveable.length; i++) {
            moveable[i] = true;
        }

        // get selected indices.
        int[] indices = table.getSelectionIndices();
        if (indices.length == 0) {
            table.setRedraw(true);
            return;
        }
        int[] newSelection = new int[indices.length];

        // set up flags for items that might move.
        boolean toMove[] = new boolean[table.getItemCount()];
        for (int i = 0; i < toMove.length; i++) {
            toMove[i] = false;
        }
        for (int i = 0; i < indices.length; i++) {
            toMove[indices[i]] = true;
        }

        // create an order selection vector.
        int currentOrder[] = new int[table.getItemCount()];
        for (int i = 0; i < currentOrder.length; i++) {
            currentOrder[i] = i;
        }

        // get a list of the table items.
        TableItem[] items = table.getItems();

        // if the top selected item is at the top, don't move it, and
        // don't let anyone else move to its position.
        if (indices[0] == 0) {
            moveable[0] = false;
        }
        int cnt = 0;

        // adjust the order vector and the table selection into their
        // new positions.
        for (int i = 0; i < currentOrder.length; i++) {
            // This field might move up.
            if (toMove[i]) {
                if (i == 0 || !moveable[i - 1]) {
                    // Can't move up: either it is at the top or
                    // its predecessor can't move.
                    moveable[i] = false;
                    newSelection[cnt++] = i;
                } else {
                    // If the position above me is empty, move up.
                    int tempPos = currentOrder[i];
                    currentOrder[i] = currentOrder[i - 1];
                    currentOrder[i - 1] = tempPos;
                    newSelection[cnt++] = i - 1;
                }
            }
        }

        // Rebuild text and check states.
        String[] text = new String[currentOrder.length];
        boolean[] checked = new boolean[currentOrder.length];
        // Take a snapshot first. The items are reused in place and only their text and check state
        // are rewritten, so reading while writing would copy values that were already moved. The
        // grayed state is reapplied by updateButtons.
        for (int i = 0; i < currentOrder.length; i++) {
            text[i] = items[i].getText();
            checked[i] = items[i].getChecked();
        }
        for (int i = 0; i < currentOrder.length; i++) {
            items[i].setText(text[currentOrder[i]]);
            items[i].setChecked(checked[currentOrder[i]]);
        }

        // Set the new selection.
        table.setSelection(newSelection);

        // Turn redraw back on.
        table.setRedraw(true);

        // Set button enabled state, as necessary.
        updateButtons();
    }

    class MoveDownListener implements SelectionListener {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            moveDownRoutine();
        }
    }

    /**
     * Move all the currently selected items in the table down one. If no items
     * are selected, just return.
     */

    void moveDownRoutine() {

        // If nothing in table, just return.
        if (table.getItemCount() == 0) {
            return;
        }

        // turn off redraw.
        table.setRedraw(false);

        // All of the elements are initially moveDownable, but the bottom
        // item can't move down.
        boolean[] moveable = new boolean[table.getItemCount()];
        for (int i = 0; i < moveable.length; i++) {
            moveable[i] = true;
        }

        // get selected indices.
        int[] indices = table.getSelectionIndices();
        if (indices.length == 0) {
            table.setRedraw(true);
            return;
        }
        int[] newSelection = new int[indices.length];

        // set up flags for items that might move.
        boolean toMove[] = new boolean[table.getItemCount()];
        for (int i = 0; i < toMove.length; i++) {
            toMove[i] = false;
        }
        for (int i = 0; i < indices.length; i++) {
            toMove[indices[i]] = true;
        }

        // create an order selection vector.
        int currentOrder[] = new int[table.getItemCount()];
        for (int i = 0; i < currentOrder.length; i++) {
            currentOrder[i] = i;
        }

        // get a list of the table items.
        TableItem[] items = table.getItems();

        int bottom = indices.length - 1;
        if (indices[bottom] == 0) {
            moveable[bottom] = false;
        }
        int cnt = 0;

        // adjust the order vector and the table selection into their
        // new positions.
        for (int i = currentOrder.length - 1; i >= 0; i--) {
            // This field might move down.
            if (toMove[i]) {
                if (i == currentOrder.length - 1 || !moveable[i + 1]) {
                    // Can't move down: either it is at the bottom or
                    // its successor can't move.
                    moveable[i] = false;
                    newSelection[cnt++] = i;
                } else {
                    // If the position below me is empty, move down.
                    int tempPos = currentOrder[i];
                    currentOrder[i] = currentOrder[i + 1];
                    currentOrder[i + 1] = tempPos;
                    newSelection[cnt++] = i + 1;
                }
            }
        }

        // Rebuild text and check states.
        String[] text = new String[currentOrder.length];
        boolean[] checked = new boolean[currentOrder.length];
        for (int i = 0; i < currentOrder.length; i++) {
            text[i] = items[i].getText();
            checked[i] = items[i].getChecked();
        }
        for (int i = 0; i < currentOrder.length; i++) {
            items[i].setText(text[currentOrder[i]]);
            items[i].setChecked(checked[currentOrder[i]]);
        }

        // Set the new selection.
        table.setSelection(newSelection);

        // Turn redraw back on.
        table.setRedraw(true);

        // Set button enabled state, as necessary.
        updateButtons();
    }

    class ExpandListener implements SelectionListener {

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            expandRoutine();
        }
    }

    /**
     * Replaces each selected, checked, non-default row with the row itself unchecked, followed by
     * one checked row per immediate subdirectory. The stored path then lists each subdirectory
     * with "+" instead of the parent.
     */
    void expandRoutine() {

        // if nothing is selected, just return.
        int[] indices = table.getSelectionIndices();
        if (indices.length == 0) {
            return;
        }

        // turn off redraw.
        table.setRedraw(false);

        // cache the array of items.
        TableItem[] items = table.getItems();
        boolean tableChanged = false;
        table.deselectAll();
        expandFlag.clear();
        int offset = 0;
        // iterate over the items to be expanded.
        for (int i = 0; i < indices.length; i++) {
            // If the item is checked and its name isn't the default value,
            // expand it.
            if (!items[indices[i]].getChecked() || items[indices[i]].getText().equalsIgnoreCase(defaultValue)) {
                continue;
            }
            // The index is recorded before listing, so a row whose listing fails is recorded too.
            expandFlag.add(new Integer(indices[i]));
            // Query the parent to find the children.
            File file = new File(items[indices[i]].getText());
            // listFiles returns null when the path cannot be listed as a directory, and such a row
            // is left as it is. File.listFiles guarantees no order, so the children's order may
            // vary.
            File[] dirs = file.listFiles(new MyDirFilter());
            if (dirs != null) {
                // Add the children.
                for (int j = 0; j < dirs.length; j++) {
                    // offset counts the rows already inserted for earlier parents, which shifts
                    // every later original index. Example: for selection {1,3}, row 1's two
                    // subdirectories go to 2 and 3. Row 3 is now at 5, and its first child goes to
                    // 3+0+1+2 = 6.
                    TableItem item = new TableItem(table, SWT.NONE, indices[i] + j + 1 + offset);
                    item.setText(dirs[j].getAbsolutePath());
                    item.setChecked(true);
                    table.select(indices[i] + j + 1 + offset);
                }
                // Uncheck the parent.
                items[indices[i]].setChecked(false);
                // Set the flag indicating something changed.
                tableChanged = true;
                offset += dirs.length;
            }

        }

        // If the table hasn't changed, reapply the old selection indices.
        if (!tableChanged) {
            // deselectAll cleared the selection, so it is put back when nothing was inserted.
            table.setSelection(indices);
            // Nothing was expanded, so there is nothing for Remove to undo.
            expandFlag.clear();
        }
        // Turn redraw back on.
        table.setRedraw(true);
        // Set button enabled state, as necessary.
        updateButtons(false);
    }

    /**
     * Accepts only directories, so plain files under a parent never become rows.
     */
    class MyDirFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }

    }
}
