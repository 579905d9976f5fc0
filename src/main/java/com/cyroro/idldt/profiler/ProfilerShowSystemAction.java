/*
 * Shows or hides system routines in the profiler table by passing the action's checked state to
 * the view's filter, then refreshing.
 */
package com.cyroro.idldt.profiler;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

public class ProfilerShowSystemAction extends ActionDelegate 
implements IViewActionDelegate {

    private ProfilerView m_view;


    // view method
    @Override
    public void init(IViewPart view) {
        m_view = (ProfilerView)view;
    }

    @Override
    public void run(IAction action) {
        // Relies on the viewer's first filter being a ProfilerFilter, and on init having already
        // set m_view.
        ProfilerFilter filter = (ProfilerFilter)m_view.getViewer().getFilters()[0];
        filter.setShowSystem(action.isChecked());
        m_view.refresh(false);
    }
}
