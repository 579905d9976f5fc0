package com.cyroro.idldt.profiler;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * A class implementing IViewActionDelegate to respond to the Print toolbar
 * button. It prints basic profiler data.
 */
public class ProfilerPrintAction extends ActionDelegate implements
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
		// A temporary ProfilerText is built on each click and disposed right after printing.
		ProfilerText text = new ProfilerText(m_view, null);
		text.print();
		text.dispose();
	}

}
