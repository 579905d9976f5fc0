/*
 * Labels each hierarchy node with one shared class icon and the name of its structure, showing
 * placeholder text while the structure is not set yet; the icon is created in the constructor and
 * released in dispose.
 */
package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class HierarchyLabelProvider extends LabelProvider 
{
    private Image _classImg = null;
    
    public HierarchyLabelProvider()
    {
        _classImg = UIPlugin.getImageDescriptor("icons/class_procedure.gif").createImage();
    }

    @Override
    public void dispose()
    {
        if(_classImg != null)
        {
            _classImg.dispose();
            _classImg = null;
        }
        super.dispose();
    }
    
    @Override
    public Image getImage(Object element)
    {
        return _classImg;
    }

    @Override
    public String getText(Object element)
    {
        // A non-GraphNode element throws ClassCastException here; only null reaches the check
        // below.
        GraphNode node = (GraphNode)element;
        if(node == null)
            return "Null GraphNode";
        // A node without a structure yet is shown as "Working...".
        if(node.m_structure == null)
            return "Working..."; 
        return node.m_structure.getElementName();
    }
}
