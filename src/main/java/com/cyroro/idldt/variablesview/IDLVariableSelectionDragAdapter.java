/*
 * Lets the user drag selected variables out of the variables tree as plain text. dragStart decides
 * whether a drag may begin and stores the selection to use. dragSetData turns that stored
 * selection into a comma-separated list of variable names, and dragFinished clears it. The three
 * calls therefore depend on being made in that order for each drag.
 */
package com.cyroro.idldt.variablesview;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.ui.TreeUtils;

import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.util.TransferDragSourceListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class IDLVariableSelectionDragAdapter extends DragSourceAdapter implements TransferDragSourceListener 
{
	private Viewer fViewer;
	/**
	 * Holds the selection fixed at dragStart until dragFinished, so the data does not change if
	 * the viewer selection changes during the drag.
	 */
	private ISelection m_selection;
	
	public IDLVariableSelectionDragAdapter(Viewer viewer) {
		Assert.isNotNull(viewer);
		fViewer= viewer;
	}

	/*
	 * @see TransferDragSourceListener#getTransfer()
	 */
	public Transfer getTransfer() {
		return TextTransfer.getInstance(); 
	}

	/*
	 * @see DragSourceListener#dragStart(DragSourceEvent)
	 */
	public void dragStart(DragSourceEvent event) {
		ISelection selection = fViewer.getSelection();
		// If any selected variable is a special placeholder or has an ancestor that is an object
		// reference, the selection is replaced by an empty one and the drag is refused. Later
		// elements never restore it.
		if(selection instanceof TreeSelection){
			TreeSelection ts = (TreeSelection)selection;
			for(Iterator<?> it = ts.iterator();it.hasNext();){
				Object obj = it.next();
				if(obj instanceof IDLVariable){
					IDLVariable v = (IDLVariable)obj;
					if(v.isSpecialPlaceholder())
						selection = new TreeSelection();
					else{
						IDLVariable parent = v;
						// The walk starts at the parent, so only the variable's ancestors are
						// checked for isObjref, not the variable itself.
						IDLVariable worker = v.getParent();
						while(worker != null){
							parent = worker;
							if(parent.isObjref()){
								selection = new TreeSelection();
								break;
							}
							worker = worker.getParent();
							
						}	
					}	
				}
			}	
		}
		m_selection = selection;
		// An empty selection cancels the drag.
		event.doit= !selection.isEmpty();
		
	}

	/*
	 * @see DragSourceListener#dragSetData(DragSourceEvent)
	 */
	public void dragSetData(DragSourceEvent event) {
		// Uses the selection saved in dragStart.
		TreeSelection ts = (TreeSelection) m_selection;
		event.data = TreeUtils.convertSelectionToCSVListOfVariableNames(ts);
	}

	/*
	 * @see DragSourceListener#dragFinished(DragSourceEvent)
	 */
	public void dragFinished(DragSourceEvent event) {
		m_selection = null;
	}
}
