/*
 * Feeds a JFace tree with class-hierarchy nodes, where the orientation field decides whether a
 * node's children are its superclasses or its subclasses. getChildren and hasChildren read the
 * orientation and the node lists while holding a lock on the provider, so the two always choose
 * the same list. getElements reuses getChildren, so the input node's children become the top-level
 * rows. Parents are never reported.
 */
package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.Orientation;

import java.util.Vector;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class HierarchyContentProvider implements ITreeContentProvider {

    /**
     * Defaults to SUBCLASSES; any value other than SUPERCLASSES, null included, makes both lookups
     * use m_subclasses.
     */
    private Orientation m_orientation = Orientation.SUBCLASSES;

    public Orientation getOrientation()
    {
        return m_orientation;
    }
    
    public void setOrientation(Orientation orientation)
    {
        m_orientation = orientation;
    }

    /**
     * Copies the chosen list into a new Vector and returns it as an array; input that is not a
     * GraphNode, null included, yields an empty array.
     */
    public Object[] getChildren(Object parentElement) {
        if (!(parentElement instanceof GraphNode)) {
            return new Object[0];
        }
        Vector<GraphNode> elementsVector = new Vector<GraphNode>();
        GraphNode child;
        GraphNode node = (GraphNode) parentElement;
        synchronized (this) {
            if (m_orientation == Orientation.SUPERCLASSES)
            {
                for (int i = 0; i < node.m_superclasses.size(); i++) {
                    child = node.m_superclasses.get(i);
                    elementsVector.add(child);
                }
            }
            else
            {
                for (int i = 0; i < node.m_subclasses.size(); i++) {
                    child = node.m_subclasses.get(i);
                    elementsVector.add(child);
                }
            }
        }
        return elementsVector.toArray();
    }

    /**
     * Always null, so the viewer cannot walk upward from an element.
     */
    public Object getParent(Object element) {
        return null;
    }

    /**
     * True exactly when the list that getChildren would copy is non-empty, so expand arrows match
     * real children.
     */
    public boolean hasChildren(Object element)
    {
        if (element instanceof GraphNode) {
            synchronized (this) {
                GraphNode graphNode = (GraphNode) element;
                return ( m_orientation == Orientation.SUPERCLASSES
                       ? (graphNode.m_superclasses.size() > 0) 
                       : (graphNode.m_subclasses.size() > 0) );
            }
        }
        return false;
    }

    /**
     * The input node itself is not shown; for an input with two subclasses in SUBCLASSES mode,
     * those two become the roots.
     */
    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
