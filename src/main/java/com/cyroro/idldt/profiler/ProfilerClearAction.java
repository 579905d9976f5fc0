package com.cyroro.idldt.profiler;

import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * A class implementing IViewActionDelegate to respond to the Clear toolbar
 * button. It clears the current profiler results.
 */
public class ProfilerClearAction extends ActionDelegate implements
		IViewActionDelegate
{
	/** View on which this action applies */
	private ProfilerView m_view;
	
	/** Command executed when clear is clicked */
	private final static String CMD = "Profiler, /RESET";

	/*
	 * @see IViewActionDelegate#init(IViewPart)
	 */
	@Override
	public void init(IViewPart view)
	{
		// The cast assumes this action is only contributed to a ProfilerView. Any other view
		// throws ClassCastException.
		m_view = (ProfilerView)view;
	}

	/*
	 * @see IActionDelegate#run(IAction)
	 */
	@Override
	public void run(IAction a)
	{
		// The local results below are cleared independently of this queued command.
		IPS.commands().queueSilentExecuteString(CMD);
		
		// clear the status line
		m_view.getViewSite().getActionBars().getStatusLineManager().setMessage(null);

		// clear the results and refresh the view
		RoutineList list = (RoutineList)m_view.getViewer().getInput();
		// The results are emptied before the refresh, so the table redraws with nothing in it.
		list.clearResults();
		m_view.refresh(false);
	}

}
