/*
 * Window action that asks the interpreter to abandon the running or suspended program, starting
 * the request on a separate thread so the UI does not wait for it. It listens to all debug events
 * and evaluates canStop again on the display thread, so the button follows the program as it
 * starts, suspends and ends. The action itself is known only after the first selectionChanged;
 * events before that change nothing.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Stops the program that runs or is stopped at a breakpoint and goes back to the main level
 * (RETALL, interrupting it first if it runs); enabled while there is such a program. The request
 * goes through {@link IDLTermRequestRunnable} on a thread of its own.
 */
public class StopAction implements IWorkbenchWindowActionDelegate, IDebugEventSetListener {

	private IAction m_action;

	public void init(IWorkbenchWindow window) {
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	public void dispose() {
		DebugPlugin.getDefault().removeDebugEventListener(this);
	}

	public void run(IAction action) {
		if (canStop())
			new Thread(new IDLTermRequestRunnable(), "IDL stop request").start(); //$NON-NLS-1$
	}

	public void selectionChanged(IAction action, ISelection selection) {
		m_action = action;
		action.setEnabled(canStop());
	}

	/** @return Whether a program runs or is stopped. */
	static boolean canStop() {
		IDLDebugTarget target = IPS.proxy().isInitialized() ? IPS.proxy().getDebugTarget() : null;
		// An existing target whose thread state is 1 gives false; every other state enables
		// stopping.
		return target != null && target.getThread().getThreadState() != 1;
	}

	public void handleDebugEvents(DebugEvent[] events) {
		// Copied to a final local so the posted runnable uses the action known now.
		final IAction action = m_action;
		// Debug events arrive off the UI thread, so the change is posted to the display; a
		// disposed display means the workbench is closing, and nothing is posted.
		if (action != null && !PlatformUI.getWorkbench().getDisplay().isDisposed())
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> action.setEnabled(canStop()));
	}
}
