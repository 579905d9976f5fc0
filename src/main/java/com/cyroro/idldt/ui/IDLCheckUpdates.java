/*
 * Adds a workbench window action that asks the IDL side to run its update check by queuing a
 * command string; the other delegate callbacks do nothing.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class IDLCheckUpdates extends Action implements
        IWorkbenchWindowActionDelegate {
        
    public IDLCheckUpdates() {

    }

    public void run(IAction action) {
        // Run the update check dialog silently
        IPS.commands().queueSilentExecuteString("DIALOG_CHECK_UPDATES");

    }

    public void selectionChanged(IAction action, ISelection selection) {

    }

    public void init(IWorkbenchWindow window) {

    }

    public void dispose() {

    }

}
