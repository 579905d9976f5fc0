/*
 * Clears both command histories once the user confirms: the recall history held by IPS.commands()
 * and the IDL-side history that the command history view displays through IPS.proxy(). The
 * confirmation dialog is parented on the active workbench window's shell.
 */
package com.cyroro.idldt.historyview;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Clears the command history after the user confirms.
 */
public class HistoryViewClearAction extends ActionDelegate
	implements IViewActionDelegate
{

	public HistoryViewClearAction()
	{
		super();
	}

	/**
	 * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
	 */
	public void init(IViewPart view)
	{

	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action)
	{
		Shell shell = IDLDTCorePlugin.getWorkbench().getActiveWorkbenchWindow().getShell();
		boolean ok = MessageDialog.openConfirm(shell,
			Messages.CommandHistoryView_ClearIDLHistoryTitle, Messages.CommandHistoryView_ClearIDLHistoryConfirm);

		// Cancelling leaves both histories untouched.
		if (!ok) {
			return;
		}

		// clear Process Assitant recall history
		IPS.commands().clearRecallHistory();
		// clear IDL side of command history
		IPS.proxy().getCommandHistory().reset();
	}

}
