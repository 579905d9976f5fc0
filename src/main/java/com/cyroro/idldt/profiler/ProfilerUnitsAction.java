/*
 * Switches how the profiler table shows its values by passing the action's checked state to the
 * view's label provider, then refreshing the view so the labels are rebuilt.
 */
package com.cyroro.idldt.profiler;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

public class ProfilerUnitsAction extends ActionDelegate 
implements IViewActionDelegate {

    private ProfilerView m_view;


    // view method
    @Override
    public void init(IViewPart view) {
        m_view = ((ProfilerView)view);
    }

    @Override
    public void run(IAction action) {
        ((ProfilerLabelProvider)m_view.getViewer().getLabelProvider()).setUnits(action.isChecked());
        m_view.refresh(true);
    }
}
