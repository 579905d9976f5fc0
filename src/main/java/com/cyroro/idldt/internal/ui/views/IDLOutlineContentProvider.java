/*
 * Supplies the outline tree with a two-level structure. The editor input resolves to a single
 * compilation-unit root, whose children are its routines; every other element is treated as a
 * leaf. getParent walks back up through the DOM nodes, and a new non-null input triggers a viewer
 * refresh.
 */
package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.ui.IDLEditorUtilities;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IEditorInput;

/**
 * Content provider for the outline view: the editor's compilation unit
 * and its routines.
 */

public class IDLOutlineContentProvider implements ITreeContentProvider
{
	private static final boolean DEBUG_DOM = false;
	
    @Override
	public void dispose()
    {
    }

    @Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        // A null input, such as when the viewer is cleared, does not cause a refresh.
        if ( newInput != null )
            viewer.refresh();
    }

    /**
     * Shared empty result, returned by getElements when the input has no compilation unit.
     */
    static Object[] NO_CHILDREN = new Object[0];
    @Override
	public Object[] getChildren(Object element)
    {
        // Only compilation units have children; any other element, including a routine, yields
        // null.
        if ( element instanceof IIDLCompilationUnit )
        	return((IIDLCompilationUnit)element).getRoutines();
        else
        	return(null);
    }

    @Override
	public Object getParent(Object element)
    {
        if ( element instanceof IDOMNode )
        {
        	IDOMNode node = (IDOMNode)element;
        	return(node.getParent());
        }
        else
        	return null;
    }

    @Override
	public boolean hasChildren(Object element)
    {
        // Uses hasRoutine so that expandability can be decided without fetching the routine array.
        if ( element instanceof IIDLCompilationUnit )
			return( ((IIDLCompilationUnit)element).hasRoutine() );
        else
        	return false;
    }

    @Override
	public Object[] getElements(Object element)
    {
        // The viewer input must be an IEditorInput, since it is cast without a check.
        IIDLCompilationUnit cu =
            IDLEditorUtilities.getEditorsCompilationUnit( (IEditorInput)element );
        if ( cu == null )
            return NO_CHILDREN;
        else
        {
            // Wraps the unit in a one-element array, so the tree always has exactly one root when
            // a unit is found.
            IIDLCompilationUnit[] cuArray = new IIDLCompilationUnit[1];
            cuArray[0] = cu;
            return cuArray;
        }
    }
}
