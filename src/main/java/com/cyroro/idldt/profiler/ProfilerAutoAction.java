package com.cyroro.idldt.profiler;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * A class implementing IViewActionDelegate to respond to the Automatic toolbar
 * button. It sets the automatic profiling state based on the state of the
 * toolbar button.
 */
public class ProfilerAutoAction extends ActionDelegate implements
		IViewActionDelegate
{

	/*
	 * @see IViewActionDelegate#init(IViewPart)
	 */
	@Override
	public void init(IViewPart view)
	{
	}

	/*
	 * @see IActionDelegate#run(IAction)
	 */
	@Override
	public void run(IAction a)
	{
		// The checked state of the toggle button is passed straight through, so the automatic
		// setting follows the button on every click.
		ProfilerStartAction.setAutomatic(a.isChecked());
	}

}
