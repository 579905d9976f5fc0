package com.cyroro.idldt.hierarchy;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * Implements the table in the hierarchy view that displays all the visible
 * members (routines and variables) of the selected class, including those
 * inherited from superclasses.
 */
public class MembersViewer extends TableViewer
{
    /**
     * Supplies its own label and content providers, so a caller only needs to set an ArrayList of
     * Member as input.
     */
    public MembersViewer(Composite parent, int style)
    {
        super(new Table(parent, style));
        setLabelProvider(new MembersLabelProvider());
        setContentProvider(new MembersContentProvider());
    }

    @Override
    protected void inputChanged(Object input, Object oldInput)
    {
        // Adds nothing to the inherited behaviour.
        super.inputChanged(input, oldInput);
    }
}
