/*
 * Supplies the members table with the Member list given as the viewer input; any other input
 * leaves the previous list in place.
 */
package com.cyroro.idldt.hierarchy;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for the members table.
 */
public class MembersContentProvider implements IStructuredContentProvider
{
    private ArrayList<Member> _members = new ArrayList<Member>();

    public Object[] getElements(Object inputElement) {
        return _members.toArray(new Member[_members.size()]);
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // The cast is unchecked: elements of the list are not verified to be Member instances.
        if (newInput instanceof ArrayList<?>)
            _members = (ArrayList<Member>) newInput;
    }

    public void dispose() {
        // nothing to do
    }
}
