package com.cyroro.idldt.profiler;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * A class implementing IViewActionDelegate to respond to the Copy toolbar
 * button. It copies basic profiler data to the clipboard.
 */
public class ProfilerCopyAction extends ActionDelegate implements
		IViewActionDelegate
{
	/** View on which this action applies */
	private ProfilerView m_view;

	/*
	 * @see IViewActionDelegate#init(IViewPart)
	 */
	@Override
	public void init(IViewPart view)
	{
		m_view = (ProfilerView)view;
	}

	/*
	 * @see IActionDelegate#run(IAction)
	 */
	@Override
	public void run(IAction a)
	{
		// A temporary ProfilerText is built on each click and disposed right after copying, so
		// nothing is kept between clicks.
		ProfilerText text = new ProfilerText(m_view, null);
		text.copy();
		text.dispose();
	}

}
