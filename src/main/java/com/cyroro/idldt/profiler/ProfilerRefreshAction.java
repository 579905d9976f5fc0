package com.cyroro.idldt.profiler;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * A class implementing IViewActionDelegate to respond to the Refresh toolbar
 * button.  It refreshes the profiler results shown in the view.
 */
public class ProfilerRefreshAction extends ActionDelegate implements
		IViewActionDelegate
{
	/** View on which this action applies */
	private ProfilerView m_view;

	
	@Override
	public void init(IViewPart view)
	{
		m_view = (ProfilerView)view;
	}

	@Override
	public void run(IAction a)
	{
		// refresh profiler results
		RoutineList list = (RoutineList)m_view.getViewer().getInput();
		list.refreshResults(m_view);
	}

}
