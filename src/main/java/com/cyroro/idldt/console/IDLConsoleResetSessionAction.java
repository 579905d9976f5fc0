/*
 * Provides a toolbar button with a drop-down menu that resets the IDL session. Clicking the button
 * itself runs a plain reset, and the menu built by getMenu offers a plain reset and a full reset.
 * Each reset first shows a confirmation dialog if its preference is set, and the dialog's toggle
 * can switch that preference off. After confirmation the reset command is queued silently and then
 * echoed to the log window after the prompt.
 */
package com.cyroro.idldt.console;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;

// "Reset Session" pull-down menu
public class IDLConsoleResetSessionAction extends Action implements
		IMenuCreator {
    /**
     * Menu built by the latest getMenu(Control) call; getMenu(Menu) returns this same instance, so
     * that variant returns null until the Control variant has run.
     */
    private Menu _menu;
	
	public IDLConsoleResetSessionAction( ) {
		setText(Messages.CommandLineView_ResetMenuText);
		setToolTipText(Messages.CommandLineView_ResetToolTip);
		setImageDescriptor(UIPlugin.getImageDescriptor( "icons/reset.gif" ));
		// Registering itself as the menu creator makes the workbench show this action as a
		// drop-down, with the items supplied by getMenu.
		setMenuCreator(this);	
	}

    public void dispose()
    {
    }

	/**
	 * Clicking the button body runs the same plain reset as the first menu item.
	 */
	public void run() {
		(new ResetAction()).run();
    }

	public Menu getMenu(Control parent) {
		// A new menu is created on every call and replaces the reference in the field.
		_menu = new Menu(parent);
		
        IAction resetAction = new ResetAction();
		ActionContributionItem resetItem = new ActionContributionItem(resetAction);
		// The fill indices put the plain reset at position 0 and the full reset at position 1.
		resetItem.fill(_menu, 0);
		
		IAction fullResetAction = new FullResetAction();
		ActionContributionItem fullResetItem  = new ActionContributionItem(fullResetAction);
		fullResetItem.fill(_menu, 1);

		return _menu;
	}

	public Menu getMenu(Menu parent) {
		return _menu;
	}
	
	private class ResetAction extends Action
	{
		public ResetAction()
		{
			setText(Messages.CommandLineView_ResetMenuText);
			setToolTipText(Messages.CommandLineView_ResetToolTip);
		}

		public void run()
		{
			IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
			// This key is also passed to the dialog below; ticking its toggle writes to the same
			// store, so later runs skip the question.
			boolean confirm = ps.getBoolean("IDLDT_COMMAND_LINE_CONFIRM_RESET");
			boolean doit = true;
			if (confirm)
			{
				MessageDialogWithToggle dlg = MessageDialogWithToggle.openOkCancelConfirm(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						Messages.CommandLineView_ResetConfirmTitle, 
						Messages.CommandLineView_ResetConfirmMessage, 
						Messages.CommandLineView_DontAskMeAgain, 
						false, 
						ps, 
						"IDLDT_COMMAND_LINE_CONFIRM_RESET");
				// A return code of 0 is the OK button; Cancel or closing the dialog leaves doit
				// false, and nothing is sent.
				doit = (dlg.getReturnCode() == 0);
			}

			if (doit)
			{
				IPS.commands().queueSilentExecuteString(
						".RESET_SESSION", true);
				// The command was queued as silent, so it is echoed here to show in the log what
				// was run.
				IPS.proxy().getLogWindowHandler().echoAfterPrompt(".RESET_SESSION");
			}
		}
	}

	/**
	 * Follows the same flow as ResetAction but uses its own preference key, so each confirmation
	 * can be turned off on its own.
	 */
	private class FullResetAction extends Action
	{
		public FullResetAction()
		{
			setText(Messages.CommandLineView_FullResetMenuText);
			setToolTipText(Messages.CommandLineView_FullResetToolTip);
		}

		public void run() {
			IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
			boolean confirm = ps.getBoolean("IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET");
			boolean doit = true;
			if (confirm)
			{
				MessageDialogWithToggle dlg = MessageDialogWithToggle.openOkCancelConfirm(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						Messages.CommandLineView_FullResetConfirmTitle, 
						Messages.CommandLineView_FullResetConfirmMessage, 
						Messages.CommandLineView_DontAskMeAgain, 
						false, 
						ps, 
						"IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET");
				doit = (dlg.getReturnCode() == 0);
			}
			
			if (doit)
			{
				IPS.commands().queueSilentExecuteString(
						".FULL_RESET_SESSION", true);
				IPS.proxy().getLogWindowHandler().echoAfterPrompt(".FULL_RESET_SESSION");
			}
		}
	}
    
}
