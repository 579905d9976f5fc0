/*
 * Runs a resizable dialog for editing the macro list: a check tree on the left holds one MacroItem
 * per row, and fields on the right show and edit the selected row's MacroItem. The tree selection
 * listener sets _treeSelectItem and then copies the macro into the fields. Each field's modify
 * listener writes back into _treeSelectItem's data and does nothing while it is null.
 * createDialogArea must build the sash, toolbar, tree and fields before it loads the macros,
 * because setSelection fills the fields. OK hands the tree's macros, in order, to MacrosManager
 * and writes them to the ini file, and close disposes the images the dialog created.
 */
package com.cyroro.idldt.macros;

import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProEditorSourceViewerConfiguration;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.KeySequenceText;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.bindings.keys.formatting.IKeyFormatter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Dialog that allows the user to add/change/delete menu items
 * 
 */
public class EditMacrosDialog extends TitleAreaDialog
{
	/**
	 * Dialog-settings key that holds the directory last used in the icon Browse dialog; only the
	 * browse button listener reads and writes it.
	 */
	final String MACRO_EDITOR_LAST_PATH_SETTING = "MACRO_EDITOR_LAST_PATH_SETTING";
	/**
	 * Set once in the constructor to the resource/icons folder under MacrosManager.getBangDir();
	 * the icon browser opens there when no last path is stored.
	 */
	final String ICONS_FOLDER; //See constructor.
	
	/**
	 * Slot 0 holds the title-area image and slots 1 to 5 hold the five toolbar images; close
	 * disposes all of them. Tree row images are kept on the rows, not here.
	 */
	private Image[] _images = new Image[6];
	
	/** Tree of menu items */
	Tree _tree;
	
	/** Allows resizing of panels side-by-side */
	private Sash _sash;

	/**
	 * Toolbar above the tree; the tree's layout attaches its top to this toolbar, so it must exist
	 * before createTree runs.
	 */
	private ToolBar _toolbar;
	private ToolItem _newItem;
	private ToolItem _dupItem;
	private ToolItem _deleteItem;
	private ToolItem _importItem;
	private ToolItem _exportItem;
	private ToolItem _shortcutItem;

	/** Editable fields */
	Text _nameField;
	Text _labelField;
	Text _tooltipField;
	Text _iconField;
	Text _accelField;
	/**
	 * Text widget of _viewer, not a separate control, so content assist, undo and redo act on it
	 * through the viewer.
	 */
	StyledText _cmdField;

	Button _iconBrowseButton;

	/** Selected TreeItem */
	TreeItem _treeSelectItem;
	/** TreeItem that is being dragged */
	TreeItem _dragSourceItem;
	
	/**
	 * Wraps _accelField so that key presses typed there are recorded as key strokes; the limit set
	 * later keeps at most one stroke.
	 */
	KeySequenceText _keySequenceText;
	/**
	 * Taken from the active workbench window; validateAccelerator reads every binding from it to
	 * find clashes.
	 */
	IBindingService _bindingService;

    /** Source viewer for the .pro code */
    private SourceViewer _viewer;
    
    /** Key stroke that triggers content assist in the command field */
    private KeyStroke m_contentAssistKeyStroke = getContentAssistKeyStroke();

    CheckboxTreeViewer _treeViewer;
    
    IDialogSettings _dialogSettings;
    
    String fileSep = System.getProperty("file.separator");
    
    public EditMacrosDialog(Shell shell)
    {
        super(shell);

        // Adds SWT.RESIZE to the default shell style so the user can enlarge the tree and command
        // panes.
        setShellStyle( getShellStyle() | SWT.RESIZE );
        
        _dialogSettings = UIPlugin.getDefault().getDialogSettings();
        // Built with the platform file separator from fileSep, which is already initialized when
        // the constructor body runs.
        ICONS_FOLDER= MacrosManager.getBangDir()+fileSep+
        		"resource"+fileSep+
        		"icons";
    }
    
	/**
	 * Overridden to set the title, message and title image
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		// The superclass creates the title area, the dialog area (through createDialogArea) and
		// the button bar here, so the title and message are set after all widgets exist.
		Control contents = super.createContents(parent);

		setTitle(Messages.IDLMacrosEditMacrosTitle);
		setMessage(Messages.IDLMacrosEditMacrosDescription);

		// Set the icon used in title area
		ImageDescriptor imageDesc = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui", "icons/edtsrclkup_wiz.gif");
		// Kept in _images so close disposes it together with the toolbar images.
		_images[0] = imageDesc.createImage();
		setTitleImage(_images[0]);

		return contents;
	}

	/**
	 * Sets the current selection to a specific item in the tree.
	 * This fires a SWT.Selection event to all listeners.
	 * 
	 * @param treeItem The tree item to select.
	 */
	void setSelection(TreeItem treeItem)
	{
		_tree.setSelection(treeItem);

        // Tree.setSelection fires no event, so this builds a Selection event by hand. Its detail
        // is 0, not SWT.CHECK, so the tree listener treats it as a row selection and loads the
        // item into the fields.
        Event event = new Event();
        event.type = SWT.Selection;
        event.display = _tree.getDisplay();
        event.widget = _tree;
        event.item = treeItem;
        
		_tree.notifyListeners(SWT.Selection, event);
	}

	/**
	 * Overridden to add OK and cancel buttons
	 */
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Neither button is made the default, so Enter in a text field does not close the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Adds a new item to tree.
	 */
	void createNewItem()
	{
		MacroItem macroItem = new MacroItem(Messages.IDLMacrosNewMacro);
		// Appended at the end of the tree. The checkbox starts ticked, but the MacroItem's own
		// toolbar flag changes only when the user toggles the box.
		TreeItem item = new TreeItem(_tree, SWT.NONE);
		item.setData(macroItem);
		item.setText(macroItem.getName());
        item.setChecked(true);
		setSelection(item);
		
		// A count of 1 means the tree was empty and the fields were disabled, so they are enabled
		// again. The fields have already been filled by setSelection above.
		if (_tree.getItemCount() == 1)
			setEnabled(true);

		// Selects the default name so that typing replaces it.
		_nameField.selectAll();
		_nameField.setFocus();
	}

	/**
	 * Moves the selected item to its new location.
	 */
	void moveItem(TreeItem source, int indexTarget)
	{
        // SWT cannot reorder tree items, so the method makes a new row at indexTarget with the
        // same MacroItem, image and check state, then disposes the old row. indexTarget counts the
        // old row, so it is the position before the removal. For example, if rows A,B,C,D have A
        // at 0 and A is moved with target 2, the list becomes A,B,A',C,D and then B,A',C,D,
        // leaving A' at 1.
        MacroItem macroItem = (MacroItem) source.getData();
        Image image = source.getImage();
        
        TreeItem oldItem = source;

        TreeItem newItem = new TreeItem(_tree, SWT.NONE, indexTarget);
        // The selection moves to the new row before the old one is disposed. The later
        // setSelection call points _treeSelectItem at the new row instead of the disposed one.
        _tree.setSelection(newItem);
        newItem.setData(macroItem);
        newItem.setText(macroItem.getName());
        // The same Image object passes to the new row and is not disposed here, because the new
        // row still shows it.
        newItem.setImage(image);
        newItem.setChecked(oldItem.getChecked());
        		
		oldItem.dispose();

        setSelection(newItem);
	}

	/**
	 * Duplicates currently selected item
	 */
	void duplicateItem()
	{
        if (_treeSelectItem == null) return;
        // The copy is placed directly below the original, at index + 1.
        int index = _tree.indexOf(_treeSelectItem);

        MacroItem macroItem = (MacroItem) _treeSelectItem.getData();
        MacroItem newMacroItem = new MacroItem(Messages.IDLMacrosCopyOf + macroItem.getName());
        newMacroItem.setLabel(macroItem.getLabel());
        newMacroItem.setTooltip(macroItem.getTooltip());
        newMacroItem.setIcon(macroItem.getIcon());
        newMacroItem.setAccelerator(macroItem.getAccelerator());
        newMacroItem.setCommand(macroItem.getCommand());
        newMacroItem.setInToolbar(macroItem.isInToolbar());

        TreeItem item = new TreeItem(_tree, SWT.NONE, index + 1);
        item.setData(newMacroItem);
        item.setText(newMacroItem.getName());
        item.setChecked(newMacroItem.isInToolbar());
        
        Image image = _treeSelectItem.getImage();
        if (image != null) {
            // Each row gets its own copy of the image, because close and updateIcon dispose each
            // row's image separately, and a shared one would be disposed twice.
            item.setImage(new Image(_tree.getDisplay(), image, SWT.IMAGE_COPY));
        }
        
        setSelection(item);

        _nameField.selectAll();
        _nameField.setFocus();
	}

	/**
	 * Deletes currently selected item
	 */
	void deleteItem()
	{
		TreeItem tmp = _treeSelectItem;
		if (tmp == null) return;
        // _treeSelectItem is cleared first. Field listeners then return early, and the text still
        // shown is no longer written into any macro until another row is selected.
        _treeSelectItem = null;

		tmp.dispose();

		// Removing the last row clears and disables the fields. The clearing fires modify
		// listeners, which do nothing because _treeSelectItem is already null.
		if (_tree.getItemCount() == 0)
			setEnabled(false);
	}

	/**
	 * Adds an item to the tree
     * @param macro Which item to add
	 */
	private void addItem(MacroItem macro)
	{
        // Appends the macro as the last row, with the checkbox following its toolbar flag. If
        // loading the rescaled icon throws, the stack trace is printed and the row has no image.
        TreeItem treeItem = new TreeItem(_tree, SWT.NONE);
        treeItem.setData(macro);
        treeItem.setText(macro.getName());
        treeItem.setChecked(macro.isInToolbar());
        
        String iconFile = macro.getIconFile();
        if (iconFile != null) {
	        try {
	            treeItem.setImage(MacrosManager.rescaleImage(iconFile).createImage());
	        }
	        catch(Exception e) {
	            e.printStackTrace();
	        }
        }
	}
	
	/**
	 * Collects the MacroItem of every top-level row in tree order. It returns an empty list, never
	 * null, when the tree has no rows.
	 */
	private ArrayList<MacroItem> getMacros()
	{
		// get macros from current list
    	int nMacros = _tree.getItemCount();
    	ArrayList<MacroItem> macros = new ArrayList<MacroItem>();
    	if (nMacros > 0) {
    		for (int i=0; i < nMacros; i++) {
    			TreeItem item = _tree.getItem(i);
    			macros.add((MacroItem)item.getData());
    		}
    		return macros;
    	}
    	else return macros;
	}
    
	/**
	 * Lets user import macros from a file
	 */
	void importMacros()
	{
		FileDialog dialog = new FileDialog(_tree.getShell(), SWT.OPEN);
		dialog.setText(Messages.IDLMacrosImportMacros);
		
		String file = dialog.open();
        if (file != null && file.length() > 0)
        {
        	// The size check below assumes readMacros returns a list even when the file yields no
        	// macros.
        	ArrayList<MacroAction> macros = MacrosManager.readMacros(file);
        	
        	if (macros.size() > 0) {
        		// get macros from current list (if any)
            	ArrayList<MacroItem> currMacros = getMacros();
            	
            	int nCurrMacros = 0;
            	if (currMacros == null) {
            		return;
            	}
            	// add the imported macros to the macros list
       			nCurrMacros = currMacros.size();
       			// Each imported macro is compared with the macros that were in the list before the
       			// import, not with other imported ones. On the first match reported by
       			// MacroAction.equals, its name gets the copy prefix once, and the new name is not
       			// checked again.
       			for (MacroAction macro : macros) {
       				for (int j = 0; j < nCurrMacros; j++) {
       					if (macro.equals(currMacros.get(j))) {
       						// rename duplicates
       						macro.getItem().setName(Messages.IDLMacrosCopyOf + macro.getItem().getName());
       						break;
       					}
       				}
       				addItem(macro.getItem());
   				}
            	
        		// If the list was empty before the import, the fields were disabled, so they are
        		// enabled and the first row is selected. Otherwise the current selection stays.
        		if (nCurrMacros == 0) {
         			setEnabled(true);
        			setSelection(_tree.getItem(0));
        		}
        	}
 		}
	}
	
	/**
	 * Lets user export macros to a file
	 */
	void exportMacros()
	{
        FileDialog dialog = new FileDialog(_tree.getShell(), SWT.SAVE);
        dialog.setText(Messages.IDLMacrosExportMacros);
        
        String file = dialog.open();
        if (file != null && file.length() > 0)
        {
    		// Every row is exported in tree order, whether or not its checkbox is ticked.
    		ArrayList<MacroItem> macros = getMacros();
    		MacrosManager.writeMacros(file, macros);
        }
	}
    
    /**
     * Builds the "Macros" tree
     * 
     * @param parent The composite to create the tree in
     */
    private void createTree(Composite parent)
    {
        // Single-selection check tree: the checkbox drives the macro's toolbar flag and the
        // selection drives the edit fields.
        _tree = new Tree(parent, SWT.SINGLE | SWT.CHECK | SWT.BORDER);
        
        FormData treeData = new FormData();
        treeData.left = new FormAttachment(0, 0);
        // Spans from the left edge to the sash and from the toolbar to the bottom. It asks for ten
        // rows of height, so _sash and _toolbar must be created before this method.
        treeData.right = new FormAttachment(_sash);
        treeData.top = new FormAttachment(_toolbar);
        treeData.bottom = new FormAttachment(100);
        int treeItemHeight = _tree.getItemHeight(); 
        treeData.height = 10 * treeItemHeight;
        _tree.setLayoutData(treeData);
        
        _tree.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                TreeItem treeItem = (TreeItem) event.item;
                if (treeItem == null) return;

                MacroItem macroItem = (MacroItem) treeItem.getData();
                
                // A checkbox toggle only updates the toolbar flag and leaves _treeSelectItem and
                // the fields as they are.
                if (event.detail == SWT.CHECK) {
                	macroItem.setInToolbar(treeItem.getChecked());
                } else {
                	// _treeSelectItem must change before the setText calls. Each setText fires
                	// that field's modify listener, which writes into _treeSelectItem's macro, and
                	// the listener would otherwise copy the new values into the previously
                	// selected macro. Setting the icon text also reloads the row image through
                	// updateIcon.
                	_treeSelectItem = treeItem;
                	_nameField.setText(macroItem.getName());
                	_labelField.setText(macroItem.getLabel());
                	_tooltipField.setText(macroItem.getTooltip());
                	_iconField.setText(macroItem.getIcon());
                	_accelField.setText(macroItem.getAccelerator());
                	_cmdField.setText(macroItem.getCommand());
                	validateAccelerator();
                }
            }
        });
        
        _tree.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent event)
            {
            	// Delete works with any modifiers. The letter and arrow shortcuts need stateMask
            	// to equal MOD1 exactly, so MOD1 with Shift does nothing.
            	if (event.keyCode == SWT.DEL) {
            		deleteItem();
            	} else if (event.stateMask == SWT.MOD1){
            		switch (event.keyCode){
            		case 'n':
            			createNewItem();
            			break;
            		case 'd':
            			duplicateItem();
            			break;
            		case 'i':
            			importMacros();
            			break;
            		case 'e':
            			exportMacros();
            			break;
            		case SWT.ARROW_DOWN:
            		case SWT.ARROW_UP:
                        if (_treeSelectItem == null) break;
                        int index = _tree.indexOf(_treeSelectItem);
                        if (event.keyCode == SWT.ARROW_DOWN) {
                        	// Down adds 2 because moveItem inserts before the old row is removed.
                        	// With five rows and the selection at 2, the target is 4, and after
                        	// the removal the row sits at 3. Up uses index - 1 directly. The check
                        	// allows index == item count, so the second-to-last row can be
                        	// appended after the last.
                        	index += 2;
                        } else {
                        	index--;
                        }
                        if (index >= 0 && index <= _tree.getItemCount()) {
                        	moveItem(_treeSelectItem, index);
                        }
            			break;
            		default:
            			break;
            		}
            	}
            			
            }
        });
        
        DragSource dragSource = new DragSource(_tree, DND.DROP_MOVE);
        dragSource.setTransfer(new Transfer[] { MacroItemTransfer.getInstance() });
        dragSource.addDragListener(new DragSourceAdapter()
        {
            public void dragStart(DragSourceEvent event)
            {
                // The drag always carries the selected row, and the drag is refused when nothing
                // is selected.
                _dragSourceItem = _treeSelectItem;
                event.doit = _treeSelectItem != null;
            }
            
            public void dragSetData(DragSourceEvent event)
            {
                if (MacroItemTransfer.getInstance().isSupportedType(event.dataType)) {
                    // The transfer carries the MacroItem, but drop does not read it; the drop
                    // handler moves _dragSourceItem instead.
                    event.data = _dragSourceItem.getData();
                }
            }
            
            public void dragFinished(DragSourceEvent event)
            {
            	// do not delete the source since it is moved immediately
            	_dragSourceItem = null;
            }
        });
        
        DropTarget dropTarget = new DropTarget(_tree, DND.DROP_MOVE);
        dropTarget.setTransfer(new Transfer[] { MacroItemTransfer.getInstance() });
        dropTarget.addDropListener(new DropTargetAdapter()
        {
            private int getInsertFeedback(DropTargetEvent event)
            {
                // Picks the insert position from the pointer inside the target row. With a row 20
                // pixels high at y 40, dy is 9: y below 49 means before, y above 51 means after,
                // and 49 to 51 means no drop. It returns no feedback on the source row itself,
                // before the row just below the source, and after the row just above it, since
                // those drops leave the order unchanged.
                if (event.item == null || !(event.item instanceof TreeItem)) {
                	return DND.FEEDBACK_NONE;
                }
                
                TreeItem dragTargetItem = (TreeItem)event.item;
                
                if (dragTargetItem == _dragSourceItem) {
                	return DND.FEEDBACK_NONE;
                }

                int indexTarget = _tree.indexOf(dragTargetItem);
                int indexSource = _tree.indexOf(_dragSourceItem);

                Rectangle rect = dragTargetItem.getBounds();
                // Drop events report display coordinates, so they are converted to tree
                // coordinates to compare with the row bounds.
                Point pt = _tree.toControl(event.x, event.y);
                int dy = rect.height / 2 - 1;
                if (pt.y < (rect.y + dy) && (indexTarget - 1) != indexSource) {
                    return DND.FEEDBACK_INSERT_BEFORE;
                }
                if (pt.y > (rect.y + rect.height - dy) && (indexTarget + 1) != indexSource) {
                    return DND.FEEDBACK_INSERT_AFTER;
                }

                return DND.FEEDBACK_NONE;
            }
            
            public void dragOver(DropTargetEvent event)
            {
                // Scroll feedback is always set so a long list scrolls during the drag; the insert
                // feedback is added on top.
                event.feedback = DND.FEEDBACK_SCROLL;
                event.feedback |= getInsertFeedback(event);
            }
            
            public void drop(DropTargetEvent event)
            {
                // Feedback is recomputed at drop time, so drops that getInsertFeedback rejects do
                // nothing.
                int feedback = getInsertFeedback(event);
                if (feedback == DND.FEEDBACK_NONE) {
                	return;
                }
                
                int indexTarget = _tree.indexOf((TreeItem)event.item);
                if (feedback == DND.FEEDBACK_INSERT_AFTER) {
                	// Dropping after a row inserts before the next index. For example, row 0
                	// dropped after row 2 gives target 3; the new row goes to 3 and ends at 2 once
                	// row 0 is disposed.
                	++indexTarget;
                }
                
        		moveItem(_dragSourceItem, indexTarget);        		
            }
        });
    }

	/**
	 * Enables/disables all the editable fields
	 * 
	 * @param enabled True to enable; false to disable 
	 */
    private void setEnabled(boolean enabled)
	{
    	// Text is cleared only when disabling. Callers do this with _treeSelectItem null, so the
    	// modify listeners fired by the clearing change no macro.
    	if (!enabled) {
	    	_nameField.setText("");
	    	_labelField.setText("");
	    	_tooltipField.setText("");
	    	_iconField.setText("");
	    	_accelField.setText("");
	    	_cmdField.setText("");
    	}
    	
    	_nameField.setEnabled(enabled);
        _labelField.setEnabled(enabled);
        _tooltipField.setEnabled(enabled);
        _iconField.setEnabled(enabled);
        _accelField.setEnabled(enabled);
        _cmdField.setEnabled(enabled);

        _iconBrowseButton.setEnabled(enabled);
        // New and import stay enabled so an empty list can still be filled; only the actions that
        // need a selection or rows are switched.
        _shortcutItem.setEnabled(enabled);
        _dupItem.setEnabled(enabled);
        _deleteItem.setEnabled(enabled);
        _exportItem.setEnabled(enabled);
	}

    /**
     * Updates the icon image for an item
     */
    void updateIcon(TreeItem treeItem, String icon)
    {
        // Stores the new icon path in the macro and disposes the row's old image before setting
        // the new one, because the row owns its image.
        MacroItem macroItem = (MacroItem) treeItem.getData();
        macroItem.setIcon(icon);
        
        Image image = treeItem.getImage();
        if (image != null) {
        	image.dispose();
        }

    	String iconFile = macroItem.getIconFile();
    	ImageDescriptor desc = MacrosManager.rescaleImage(iconFile);
        treeItem.setImage(desc == null ? null : desc.createImage());

        // Compared by identity with MacrosManager.MISSING_IMAGE_DATA; a match turns the icon path
        // red, and any other result, including no descriptor, restores the normal color.
        if (desc != null && desc.getImageData() == MacrosManager.MISSING_IMAGE_DATA) {
            _iconField.setForeground(_iconField.getDisplay().getSystemColor(SWT.COLOR_RED));
        } else {
            _iconField.setForeground(_iconField.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
        }
    }
	
	/** 
	 * Overridden to construct the main dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The order of creation matters: the sash and toolbar are attached to by the tree, the
		// fields must exist before the macros are loaded, and _shortcutItem must exist before
		// setEnabled can run.
		Composite composite = (Composite) super.createDialogArea(parent);

		final Composite base = new Composite(composite, SWT.NONE);
		FormLayout layout = new FormLayout();
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		layout.spacing = 5;
		base.setLayoutData(new GridData(GridData.FILL_BOTH));
		base.setLayout(layout);
		
		// Sash
		_sash = new Sash(base, SWT.VERTICAL);
		final FormData sashData = new FormData();
		// The sash starts at 30% of the width, so the tree takes the left 30%.
		sashData.left = new FormAttachment(30);
		sashData.top = new FormAttachment(0);
		sashData.bottom = new FormAttachment(100);
		_sash.setLayoutData(sashData);
		_sash.addListener(SWT.Selection, new Listener()
        {
			public void handleEvent(Event event)
            {
				if (event.detail == SWT.DRAG) {
					// While dragging, the attachment becomes a fixed pixel offset from the left
					// edge, given by the numerator of 0 and the offset of event.x; then the panel
					// is laid out again.
					sashData.left.numerator = 0;
					sashData.left.offset = event.x;
					base.layout();
				}
            }
        });
        
        _toolbar = new ToolBar(base, SWT.FLAT | SWT.HORIZONTAL);
        FormData toolbarData = new FormData();
        toolbarData.left = new FormAttachment(0);
        toolbarData.top = new FormAttachment(0);
        _toolbar.setLayoutData(toolbarData);
        
        createTree(base);
        
		_images[1] = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui", "icons/newpro_wiz.gif").createImage();
		_images[2] = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui", "icons/duplicate.gif").createImage();
		_images[3] = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui", "icons/delete.gif").createImage();
		_images[4] = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui", "icons/import_wiz.gif").createImage();
		_images[5] = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui", "icons/export_wiz.gif").createImage();
     
        // Formats the shortcut shown in each tooltip with the platform's modifier names. These
        // keys are handled only by the tree's key listener, so they work only while the tree has
        // focus.
        IKeyFormatter keyF = SWTKeySupport.getKeyFormatterForPlatform();
        
        _newItem = new ToolItem(_toolbar, SWT.PUSH);
		_newItem.setImage(_images[1]);
		String accel = " (" + keyF.format(KeyStroke.getInstance(SWT.MOD1, 'N')) + ")";
		_newItem.setToolTipText(Messages.IDLMacrosNewMacro + accel);
		_newItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				createNewItem();
			}			
		});
		
		_dupItem = new ToolItem(_toolbar, SWT.PUSH);
		_dupItem.setImage(_images[2]);
		accel = " (" + keyF.format(KeyStroke.getInstance(SWT.MOD1, 'D')) + ")";
		_dupItem.setToolTipText(Messages.IDLMacrosDuplicate + accel);
		_dupItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				duplicateItem();
			}			
		});
		
		_deleteItem = new ToolItem(_toolbar, SWT.PUSH);
		_deleteItem.setImage(_images[3]);
		accel = " (" + keyF.format(KeyStroke.getInstance(SWT.DEL)) + ")";
		_deleteItem.setToolTipText(Messages.IDLMacrosDelete + accel);
		_deleteItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				deleteItem();
			}			
		});
		
		_importItem = new ToolItem(_toolbar, SWT.PUSH);
		_importItem.setImage(_images[4]);
		accel = " (" + keyF.format(KeyStroke.getInstance(SWT.MOD1, 'I')) + ")";
		_importItem.setToolTipText(Messages.IDLMacrosImport + accel);
		_importItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				importMacros();
			}			
		});
		
		_exportItem = new ToolItem(_toolbar, SWT.PUSH);
		_exportItem.setImage(_images[5]);
		accel = " (" + keyF.format(KeyStroke.getInstance(SWT.MOD1, 'E')) + ")";
		_exportItem.setToolTipText(Messages.IDLMacrosExport + accel);
		_exportItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				exportMacros();
			}			
		});

		//////////////////////////////////////////////////////////
		// Top
		//////////////////////////////////////////////////////////
		
        Label nameLabel = new Label(base, SWT.NONE);
        nameLabel.setText(Messages.IDLMacrosMacroName);

        _nameField = new Text(base, SWT.SINGLE | SWT.BORDER);
        // Empty names are not stored, so the macro and its row keep the last non-empty name while
        // the field is blank.
        _nameField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
		        if (_treeSelectItem == null) return;
				String newText = _nameField.getText();
				if (newText.length() > 0) {
					
					((MacroItem) _treeSelectItem.getData()).setName(newText);
					_treeSelectItem.setText(newText);
				}
			}
		});
        
        // A second listener on the same field shows a warning while the name is empty and clears
        // it otherwise. The same message area is used by validateAccelerator, so either one can
        // replace the other's message.
        _nameField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event)
			{
		        if (_treeSelectItem == null) return;
		        Text field = (Text)event.widget;
		        String newText = field.getText();
		        
		        if (newText.length() == 0) {
		        	setMessage(Messages.IDLMacrosNameError, IMessageProvider.WARNING);
		        } else {
		        	setMessage(null, IMessageProvider.WARNING);
		        }
			}
		});
        
        final FormData nameLabelData = new FormData();
        // Attached 8 pixels right of the sash; the top attachment centers the label on the name
        // field.
        nameLabelData.left = new FormAttachment(_sash, 8);
        nameLabelData.top = new FormAttachment(_nameField, 0, SWT.CENTER);
        nameLabel.setLayoutData(nameLabelData);
        
        final FormData nameFieldData = new FormData();
        nameFieldData.top = new FormAttachment(0, 0);
        nameFieldData.left = new FormAttachment(nameLabel);
        nameFieldData.right = new FormAttachment(100, -8);
        _nameField.setLayoutData(nameFieldData);
        
        Group menuGroup = new Group(base, SWT.NONE);
        menuGroup.setText(Messages.IDLMacrosMenu);
        final FormData menuGroupData = new FormData();
        menuGroupData.left = new FormAttachment(_sash);
        menuGroupData.right = new FormAttachment(100);
        menuGroupData.top = new FormAttachment(_nameField);
        menuGroup.setLayoutData(menuGroupData);
        
        FormLayout form = new FormLayout ();
        form.marginWidth = 5;
        form.marginHeight = 5;
        // Wider spacing inside the menu group separates the stacked label and field rows.
        form.spacing = 10;
        menuGroup.setLayout (form);
        
        Label menuLabel = new Label(menuGroup, SWT.NONE);
        menuLabel.setText(Messages.IDLMacrosMenuLabel);

        _labelField = new Text(menuGroup, SWT.SINGLE | SWT.BORDER);
        // Unlike the name, the label is stored even when empty.
        _labelField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
		        if (_treeSelectItem == null) return;        
				String newText = _labelField.getText();
				((MacroItem) _treeSelectItem.getData()).setLabel(newText);
			}
		});
        
        final FormData menuLabelData = new FormData();
        menuLabelData.left = new FormAttachment(0, 0);
        menuLabelData.top = new FormAttachment(_labelField, 0, SWT.CENTER);
        menuLabel.setLayoutData(menuLabelData);

        Label tooltipLabel = new Label(menuGroup, SWT.NONE);
        tooltipLabel.setText(Messages.IDLMacrosTooltip);

        _tooltipField = new Text(menuGroup, SWT.SINGLE | SWT.BORDER);
        _tooltipField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
		        if (_treeSelectItem == null) return;        
				String newText = _tooltipField.getText();
				((MacroItem) _treeSelectItem.getData()).setTooltip(newText);
			}
		});

        final FormData tooltipLabelData = new FormData();
        tooltipLabelData.left = new FormAttachment(0, 0);
        tooltipLabelData.top = new FormAttachment(_tooltipField, 0, SWT.CENTER);
        tooltipLabel.setLayoutData(tooltipLabelData);

        final Label iconLabel = new Label(menuGroup, SWT.NONE);
        iconLabel.setText(Messages.IDLMacrosIconFile);

        _iconField = new Text(menuGroup, SWT.SINGLE | SWT.BORDER);
        // Each edit of the icon path reloads the row image through updateIcon.
        _iconField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
				if (_treeSelectItem == null) return;        
				updateIcon(_treeSelectItem, _iconField.getText());
			}
		});

        _iconBrowseButton = new Button(menuGroup, SWT.PUSH);
        _iconBrowseButton.setText(Messages.IDLMacrosBrowse);
        _iconBrowseButton.addSelectionListener(new SelectionAdapter()
        {
        	public void widgetSelected(SelectionEvent event)
        	{
				FileDialog dialog = new FileDialog(_iconBrowseButton.getShell(), SWT.OPEN);
		        dialog.setText(Messages.IDLMacrosIconFileTitle);
				// Extensions and names pair up by index, so the two arrays must keep the same
				// order and length.
				dialog.setFilterExtensions(new String[]{"*.*", "*.bmp", "*.gif", "*.ico", "*.jpg;*.jpeg", "*.png"});
				dialog.setFilterNames(new String[]{Messages.IDLMacrosAllFiles, "BMP (*.bmp)", "GIF (*.gif)",
						"ICON (*.ico)", "JPEG (*.jpg)", "PNG (*.png)"});
				
				//Use last path used, or start from ICON folder:
				String lastUsedPath = _dialogSettings.get(MACRO_EDITOR_LAST_PATH_SETTING);
				// The start directory comes from three places, in this order: the parent directory
				// of an existing file already in the field, then the saved last path, then
				// ICONS_FOLDER. It is applied only if it names an existing directory.
				if (lastUsedPath == null || lastUsedPath.equals("")) {
					//No last used path: start in the icon folder:
					lastUsedPath = ICONS_FOLDER;
				}
				
				//if there is already a name in the field, set the path to its directory 
				if (_iconField.getText() != null) {
					// A relative path in the field is resolved against the process working
					// directory.
					File f = new File(_iconField.getText());
					if (f.exists()) {
						lastUsedPath = f.getParentFile().getAbsolutePath();
					}
				}
				
				//Now change to the new path if it is valid:
				File f = new File(lastUsedPath);
				if (f.exists() && f.isDirectory()) {
					dialog.setFilterPath(lastUsedPath);
				}
                
		        String file = dialog.open();
		        if (file != null && file.length() > 0)
		        {
		            _iconField.setText(file);	        
		            // update now instead of invoking _iconField.notifyListeners(SWT.Modify, new Event())
		            if (_treeSelectItem != null) updateIcon(_treeSelectItem, file);
		            // Stores the directory the dialog ended in, so the next browse opens there.
		            _dialogSettings.put(MACRO_EDITOR_LAST_PATH_SETTING, dialog.getFilterPath());
		        }
        	}
        });
        
        final FormData iconLabelData = new FormData();
        iconLabelData.left = new FormAttachment(0, 0);
        iconLabelData.top = new FormAttachment(_iconField, 0, SWT.CENTER);
        iconLabel.setLayoutData(iconLabelData);
        
        final FormData iconButtonData = new FormData();
        iconButtonData.top = new FormAttachment(_iconField, 0, SWT.CENTER);
        iconButtonData.right = new FormAttachment(100);
        _iconBrowseButton.setLayoutData(iconButtonData);

        Label accelLabel = new Label(menuGroup, SWT.NONE);
        accelLabel.setText(Messages.IDLMacrosAccelerator);

        _accelField = new Text(menuGroup, SWT.SINGLE | SWT.BORDER);
        _accelField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
		        if (_treeSelectItem == null) return;        
				// The accelerator is checked first, and then the raw field text is stored in the
				// macro.
				validateAccelerator();
				((MacroItem) _treeSelectItem.getData()).setAccelerator(_accelField.getText());
			}
		});

        _keySequenceText = new KeySequenceText(_accelField);
        _keySequenceText.setKeyStrokeLimit(1);
    	_bindingService = 
    		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IBindingService.class);

        _keySequenceText.addPropertyChangeListener(
            new IPropertyChangeListener(){
                // Fires when the captured key sequence changes. Only a complete sequence is
                // stored, as a KeySequence, and then checked for clashes.
                public final void propertyChange(PropertyChangeEvent event) {
                    if (_treeSelectItem == null) return;
                    if (!event.getOldValue().equals(event.getNewValue())) {
	                    KeySequence keySequence = _keySequenceText.getKeySequence();
	                    if (!keySequence.isComplete()) {
	                        return;
	                    }
	                    ((MacroItem) _treeSelectItem.getData()).setAccelerator(keySequence);
	                    validateAccelerator();
                    }
                }
            }
        );
        
        final FormData accelLabelData = new FormData();
        accelLabelData.left = new FormAttachment(0, 0);
        accelLabelData.top = new FormAttachment(_accelField, 0, SWT.CENTER);
        accelLabel.setLayoutData(accelLabelData);

        // Compute max label
        
        Label[] labels = new Label[] { menuLabel, tooltipLabel, iconLabel, accelLabel };
        // Finds the widest of the four labels; every field attaches to that label's right edge so
        // the fields line up in one column.
        int maxSize = 0;
        Label attachLabel = null;
        for (int i=0; i < labels.length; i++)
        {
        	Label label = labels[i];
        	int labelWidth = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        	if (labelWidth > maxSize) {
        		maxSize = labelWidth;
        		attachLabel = label;
        	}
        }
        
        final FormData menuFieldData = new FormData();
        menuFieldData.top = new FormAttachment(0, 0);
        menuFieldData.left = new FormAttachment(attachLabel);
        menuFieldData.right = new FormAttachment(100);
        _labelField.setLayoutData(menuFieldData);

        final FormData tooltipFieldData = new FormData();
        tooltipFieldData.top = new FormAttachment(_labelField);
        tooltipFieldData.left = new FormAttachment(attachLabel);
        tooltipFieldData.right = new FormAttachment(100);
        _tooltipField.setLayoutData(tooltipFieldData);

        final FormData iconFieldData = new FormData();
        iconFieldData.top = new FormAttachment(_tooltipField);
        iconFieldData.left = new FormAttachment(attachLabel);
        // The icon field ends at the Browse button instead of at the group's edge.
        iconFieldData.right = new FormAttachment(_iconBrowseButton);
        _iconField.setLayoutData(iconFieldData);

        final FormData accelFieldData = new FormData();
        accelFieldData.top = new FormAttachment(_iconField);
        accelFieldData.left = new FormAttachment(attachLabel);
        accelFieldData.right = new FormAttachment(100);
        _accelField.setLayoutData(accelFieldData);

        // Middle
        
        Group group = new Group(base, SWT.NONE);
        group.setText(Messages.IDLMacrosCommand);
        // The command group takes the remaining height below the menu group down to the bottom.
        final FormData cmdGroupData = new FormData();
        cmdGroupData.left = new FormAttachment(_sash);
        cmdGroupData.right = new FormAttachment(100);
        cmdGroupData.top = new FormAttachment(menuGroup);
        cmdGroupData.bottom = new FormAttachment(100);
        group.setLayoutData(cmdGroupData);
        
        form = new FormLayout ();
        form.marginWidth = 5;
        form.marginHeight = 5;
        form.spacing = 5;
        group.setLayout (form);
        
        // Command field.
        _viewer = new SourceViewer(group, null, SWT.BORDER | SWT.V_SCROLL );
        // The viewer gets an empty document and the configuration used by the editor, which
        // supplies the content assist run by handleVerifyKeyPressed.
        _viewer.setDocument(new Document());
        ProEditorSourceViewerConfiguration svc = new ProEditorSourceViewerConfiguration(new ProEditor());
        _viewer.configure(svc);
        
        _cmdField = _viewer.getTextWidget();
        _cmdField.setFont( JFaceResources.getTextFont() );
        
        // Prepended so the handler sees each key before the viewer's own listeners and can consume
        // it by setting doit to false.
        _viewer.prependVerifyKeyListener(new VerifyKeyListener()
        {
			public void verifyKey(VerifyEvent event)
			{
				handleVerifyKeyPressed(event);
			}
        });
        
        _cmdField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
		        // Whitespace is trimmed before the command is stored.
		        if (_treeSelectItem == null) return;        
				((MacroItem) _treeSelectItem.getData()).setCommand(_cmdField.getText().trim());
			}
		});
        
        // Shortcuts
        
        final ToolBar shortcutToolBar = new ToolBar(group, SWT.FLAT);
        _shortcutItem = new ToolItem(shortcutToolBar, SWT.DROP_DOWN);
        _shortcutItem.setText(Messages.IDLMacrosShortcuts);
        final FormData shortcutData = new FormData();
        shortcutData.right = new FormAttachment(100);
        shortcutData.bottom = new FormAttachment(100);
        shortcutToolBar.setLayoutData(shortcutData);
        
        final Menu shortcutMenu = new Menu(shortcutToolBar.getDisplay().getActiveShell(), SWT.POP_UP);
		_shortcutItem.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event) {
				int y = event.y;

				// A click on the item's body, not its arrow, moves the menu below the toolbar. The
				// point is then mapped to display coordinates, which the menu location expects.
				if (event.detail != SWT.ARROW) {
					y += shortcutToolBar.getBounds().height;
				}

				Point point = new Point(event.x, y);
				point = shortcutToolBar.getDisplay().map(shortcutToolBar, null, point);
				shortcutMenu.setLocation(point);
				shortcutMenu.setVisible(true);
			}
		});
        
		// Even entries are the codes inserted into the command and odd entries their descriptions;
		// the loop below steps by two to read each pair.
		String[] shortcuts = new String[] {
				"%F", Messages.IDLMacrosFullFilename, "%P", Messages.IDLMacrosFullPath, "%N", Messages.IDLMacrosBaseFilenameNoSuffix,
				"%B", Messages.IDLMacrosBaseFilename, "%E", Messages.IDLMacrosSelectedFiles, "%S", Messages.IDLMacrosSelectedText,
				"%L", Messages.IDLMacrosLineNumber, "%?", Messages.IDLMacrosDialog, "%%", Messages.IDLMacrosPercentChar
		};
		
		for (int i = 0; i < shortcuts.length; i+=2) {
			MenuItem item = new MenuItem(shortcutMenu, SWT.PUSH);
			final String s = shortcuts[i];
			item.setText("'" + s + "' " + shortcuts[i+1]);
			item.addSelectionListener(new SelectionAdapter() {          
				public void widgetSelected(SelectionEvent event) { 
					// Inserted at the caret; the command field's modify listener then stores the
					// new command.
					_cmdField.insert(s);
				}
			});
		}
		
		int lineHeight = _cmdField.getLineHeight();
        // Width hint of 25 line heights and height hint of 5 lines, with the field stretched above
        // the shortcuts toolbar.
        final FormData cmdFieldData = new FormData(25 * lineHeight, 5 * lineHeight);
        cmdFieldData.top = new FormAttachment(0);
        cmdFieldData.left = new FormAttachment(0);
        cmdFieldData.right = new FormAttachment(100);
        cmdFieldData.bottom = new FormAttachment(shortcutToolBar);
        _cmdField.setLayoutData(cmdFieldData);
        
		// set the List
    	ArrayList<MacroAction> macros = MacrosManager.getMacroActions(); 
    	// The MacroItem objects returned by getItem are placed in the rows as they are, so editing
    	// changes those objects directly.
    	for (MacroAction macro : macros) {
    		addItem(macro.getItem());
    	}

		// Selecting the first row fills and enables the fields; an empty list leaves them cleared
		// and disabled.
		if (_tree.getItemCount() > 0)
			setSelection(_tree.getItem(0));
		else
			setEnabled(false);

		return composite;
	}
    
    void handleVerifyKeyPressed(VerifyEvent event)
    {
        // Keys already consumed by an earlier listener are ignored.
        if (!event.doit) {
        	return;
        }
        
    	//Content assist:
        if (event.stateMask == m_contentAssistKeyStroke.getModifierKeys()
                &&
                event.keyCode == m_contentAssistKeyStroke.getNaturalKey())
        {
            // The modifiers must match exactly and keyCode must equal the stroke's natural key;
            // the key is then consumed so it types nothing.
            _viewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
            event.doit = false;
            return;
        }
        
        // Redo and undo
        if (event.stateMask != SWT.MOD1) {
        	return;
        }
        
        // With exactly MOD1 held, character values 25 and 26 run redo and undo on the viewer and
        // are consumed; any other key passes through.
        switch (event.character)
        {
            case 25: {
                _viewer.doOperation(ITextOperationTarget.REDO);
                event.doit = false;
                break;
            }
            case 26: {
                _viewer.doOperation(ITextOperationTarget.UNDO);
                event.doit = false;
                break;
            }
        }
    }
    
    /**
     * Called from a field initializer, so it runs during construction, before the constructor
     * body. It first looks for a binding on the dialog's own content-assist command, then for the
     * standard content-assist binding. Missing or "(null)" results become an empty string.
     */
    protected KeyStroke getContentAssistKeyStroke() {
        IBindingService bindingService = PlatformUI.getWorkbench().getService(
                IBindingService.class);
         
        // Attempt to auto-complete with our key stroke first
        String seq = null;
        TriggerSequence tseq = bindingService.getBestActiveBindingFor("com.cyroro.idldt.ui.commands.cmdLine.ContentAssist");
        if (tseq != null) {
            seq = tseq.format();
        }
        // Otherwise fall back to the standard content assist binding
        if (seq == null) {
            seq = bindingService.getBestActiveBindingFormattedFor("org.eclipse.ui.edit.text.contentAssist.proposals");
        }
        if (seq == null || "(null)".equals(seq)) {
            seq = "";
        }
         
        KeyStroke keyStroke;
        // If the formatted binding cannot be parsed, Ctrl+Space is tried and then F10.
        try {
            keyStroke = KeyStroke.getInstance(seq);
        } catch (Exception e) {
            try {
                keyStroke = KeyStroke.getInstance("Ctrl+Space");
            } catch (Exception e1) {
                keyStroke = KeyStroke.getInstance(SWT.F10);
            }
        }
        return keyStroke;
    }
    
    /**
     * Checks the captured sequence against every workbench binding with an equal trigger, and
     * against every other macro whose accelerator text equals it, ignoring case. It dereferences
     * _treeSelectItem, so callers must check it first. On a clash it turns the field red and shows
     * the conflicts; it returns true when there is none.
     */
    boolean validateAccelerator()
    {
		KeySequence seq = KeySequence.getInstance(_keySequenceText.getKeySequence().getKeyStrokes());
    	Binding[] bindings = _bindingService.getBindings();
    	ArrayList<Binding> conflictBindings = new ArrayList<Binding>();
    	for (int i=0; i<bindings.length; i++) {
			if (bindings[i].getTriggerSequence().equals(seq)) {
				conflictBindings.add(bindings[i]);
			}
		}    	

    	ArrayList<MacroItem> macros = getMacros();
    	ArrayList<MacroItem> conflictingMacros = new ArrayList<MacroItem>();
    	
    	for (MacroItem macro : macros) {
    		if (macro == _treeSelectItem.getData()) continue;
    		// Macros without an accelerator are skipped so that an empty sequence never matches
    		// them.
    		if (macro.getAccelerator() == null || macro.getAccelerator().equals("")) continue;
    		if (macro.getAccelerator().equalsIgnoreCase(seq.toString())) {
    			conflictingMacros.add(macro);
    		}
    	}
    	
    	if (conflictBindings.size()>0 || conflictingMacros.size()>0) {
    		// Builds entries as "accelerator name" joined by ", ", with clashing macros listed
    		// first and workbench bindings after them.
    		String msg = new String();
    		int cnt = 0;
    		for (MacroItem macro : conflictingMacros) {
    			if (cnt > 0) msg += ", ";
    			msg += macro.getAccelerator() + " ";
    			msg += macro.getName();
    			cnt++;
    		}
    		for (Binding binding: conflictBindings) {
    			if (cnt > 0) msg += ", ";
    			try {
					msg += binding.getTriggerSequence() + " ";
        			ParameterizedCommand pc = binding.getParameterizedCommand();
        			msg += (pc==null) ? "Null" : pc.getName();
				} catch (NotDefinedException e) {
					msg += "Not Defined";
				}
    			cnt++;
    		}
        	_accelField.setForeground(_accelField.getDisplay().getSystemColor(SWT.COLOR_RED));
    		setMessage(Messages.IDLMacrosBindingConflict+" " + msg, IMessageProvider.WARNING);
    		return false;
    	} else {
    		_accelField.setForeground(_accelField.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
        	setMessage(null, IMessageProvider.WARNING);
    		return true;
    	}
    }
    
    @Override
    protected void okPressed()
    {    	
    	// Every row is saved in tree order, with unticked rows kept and their toolbar flag false.
    	// The list goes to the manager and is then written to the ini file before the dialog
    	// closes.
    	ArrayList<MacroItem> macros = getMacros();
    	MacrosManager.get().setMacros(macros);
    	
    	// write macros to the ini file
        MacrosManager.writeMacros(MacrosManager.getIniFilePath(), macros);

        super.okPressed();
    }
    
	@Override
	public boolean close()
	{
		// Runs on both OK and Cancel. Row images are freed while the tree still exists, before
		// super.close disposes the widgets, since the rows are the only route to those images.
		for (int i = 0; i < _images.length; i++) {
			if (_images[i] != null) {
				_images[i].dispose();
			}
		}
		
		for (int i = 0; i < _tree.getItemCount(); i++) {
			TreeItem item = _tree.getItem(i);
			if (item != null) {
				Image image = item.getImage();
				if (image != null) {
					image.dispose();
				}
			}
		}

		return super.close();
	}
}
