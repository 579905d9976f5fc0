/*
 * Gives the IDL Workbench a reset command that stays disabled until the IDL server is ready. When
 * run, it can ask for confirmation and then queues .RESET_SESSION. The constructor either enables
 * the action at once or registers it as a ServerReadyListener, and serverReady does the enabling
 * on the display thread.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Action to do reset command in the IDL Workbench
 *
 */
public class ResetAction extends Action implements ServerReadyListener,
        IWorkbenchWindowActionDelegate
{

    public ResetAction()
    {
        super(""); //$NON-NLS-1$
        setEnabled(false);
        setToolTipText(Messages.CommandLineView_ResetToolTip);

        synchronized (this)
        {
            // If the proxy is already initialized, no listener is added and the action is enabled
            // straight away. Otherwise enabling waits for the server callback.
            if (IPS.proxy().isInitialized())
                serverReady();
            else
                IPS.proxy().addServerReadyListener(this);
        }
    }

    public void dispose()
    {
        ;
    }

    public void init(IWorkbenchWindow window)
    {
        ;
    }

    public void run(IAction action)
    {
        IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
        // The same key decides whether to ask, and it is also passed to the dialog. That lets the
        // dialog record the "don't ask me again" choice there for later runs.
        boolean confirm = ps.getBoolean("IDLDT_COMMAND_LINE_CONFIRM_RESET"); //$NON-NLS-1$
        boolean doit = true;
        if (confirm) 
        {
           MessageDialogWithToggle dlg = MessageDialogWithToggle
              .openOkCancelConfirm(PlatformUI.getWorkbench()
                 .getActiveWorkbenchWindow().getShell(),
                 Messages.CommandLineView_ResetConfirmTitle,
                 Messages.CommandLineView_ResetConfirmMessage,
                 Messages.CommandLineView_DontAskMeAgain, false, ps, "IDLDT_COMMAND_LINE_CONFIRM_RESET" ); //$NON-NLS-1$
           
           // Only OK proceeds. Cancel or closing the dialog leaves doit false and nothing is sent.
           doit = dlg.getReturnCode() == IDialogConstants.OK_ID;
        }
           
        if (doit)
        {
           // The command is queued silently and then echoed after the prompt, so the log shows it
           // as if it had been typed.
           IPS.commands().queueSilentExecuteString(".RESET_SESSION", true); //$NON-NLS-1$
          IPS.proxy().getLogWindowHandler().echoAfterPrompt(".RESET_SESSION"); //$NON-NLS-1$
        }
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        ;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyroro.idldt.core.ServerReadyListener#serverReady()
     */
    public void serverReady()
    {
        // asyncExec enables the action later on the display thread, whichever thread calls
        // serverReady, including the constructor's direct call.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
        {
            public void run()
            {
                setEnabled(true);
            }
        });
    }

}
