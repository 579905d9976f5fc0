package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.ui.IDLEditorUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.PartInitException;

/**
 * Implements a drop target compatible with IResource LocalSelectionTransfers.
 * This class implements dropping from the workbench resource navigator or the
 * OutlineView into this view.
 * 
 */
public class HierarchyTransferDropAdapter extends DropTargetAdapter
{
    private HierarchyView _hierarchyView;
    
    public HierarchyTransferDropAdapter(HierarchyView view)
    {
        _hierarchyView = view;
    }
    
    /**
     * Set the input element to main class routine file
     * 
     * @param input the file containing the main routine of the class 
     *  
     */
    protected void doInputView(IFile input)
    {
        _hierarchyView.setInput(input);
    }

    /**
     * Returns the first selected element that this view will try and fetch the input source from
     * 
     * @param selection The set of objects that were dragged into this view
     * @return the object that we should try and fetch the input source for
     */
    protected Object getInputElement(ISelection selection)
    {
        return getSingleElement(selection);
    }
    
    /**
     * Extract a single element from this viewer's selection
     * 
     * @param s The selection that we are attempting to extract a single element from
     * @return The first element of the selection, or null if the selection has more than
     *  one element or is not a structured selection
     */
    public static Object getSingleElement(ISelection s)
    {
        if (!(s instanceof IStructuredSelection))
            return null;
        IStructuredSelection selection = (IStructuredSelection)s;
        if (selection.size() != 1)
            return null;
        return selection.getFirstElement();
    }
    
    @Override
    public void drop(DropTargetEvent event)
    {
        // Test to see if the object that was dropped on us is a selection
        Object data = event.data;
        // Only TreeSelection data is handled. Any other dropped data is ignored.
        if (!(data instanceof TreeSelection))
        {
            return;
        }
        
        // Get to the model the selection represents
        Object element = getInputElement((TreeSelection)data);
        // getSingleElement returns null unless exactly one element was selected, so
        // multi-selections and non-files end here.
        if (!(element instanceof IFile ))
        {
            return;
        }
        
        // coming from the resource navigator?
        // TODO: consider another attempt at getting to the IIDLCompilationUnit 
        //   (maybe this will fall through the drag/drop under Outline view?) 
        //   what happens if this is a dll directory?
        IFile file = (IFile)element;
        // The view input is set before the editor opens. A PartInitException is only printed, so
        // the hierarchy still shows when the editor fails to open.
        this.doInputView(file);
        try {
            IDLEditorUtilities.openFileInAssociatedEditor(file);
        } catch (PartInitException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void dragEnter(DropTargetEvent event)
    {
        // Assumes this adapter is registered on a DropTarget widget.
        DropTarget dropTarget = (DropTarget) event.widget;
        
        // Only the first transfer type is checked
        Transfer[] transfers = dropTarget.getTransfer();
        // Only the first registered transfer is inspected. A LocalSelectionTransfer registered
        // later never enables the drop.
        if(transfers != null && transfers.length > 0
           && transfers[0] instanceof LocalSelectionTransfer)
        {
            LocalSelectionTransfer transfer = (LocalSelectionTransfer) transfers[0];
            if(transfer.getSelection() instanceof TreeSelection)
            {
                TreeSelection treeSelection = (TreeSelection)transfer.getSelection();
                // Only the first element is checked here, while drop needs exactly one element. A
                // multi-selection starting with a file can pass here and then be ignored on drop.
                if(treeSelection.getFirstElement() instanceof IFile)
                {
                    IFile file = (IFile)treeSelection.getFirstElement();
                    // The drop is offered only when the view can resolve a class for the file.
                    if (_hierarchyView.getClassForFile(file) != null)
                    {
                        event.detail = DND.DROP_DEFAULT;
                        return;
                    }
                }
            }
        }
        // if not recognized, don't do the drag
        event.detail = DND.DROP_NONE;
    }
    
    @Override
    public void dragLeave(DropTargetEvent event)
    {
        // Leaving restores the default operation. The next dragEnter decides again.
        event.detail = DND.DROP_DEFAULT;
    }
}
