/*
 * Prints the console only when the IPS proxy's log window handler is an IDLConsole; otherwise
 * running it does nothing. It works both as a plain JFace action, such as the global print handler
 * that IDLConsolePage sets, and as a view action delegate whose run(IAction) forwards to run().
 */
package com.cyroro.idldt.console;

import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Action that prints the IDL console when it is the current log window
 * handler.
 */
public class IDLConsolePrintAction extends Action implements IViewActionDelegate {

	public IDLConsolePrintAction() {
		super();
	}

	public IDLConsolePrintAction(String label, String tooltip,
			ImageDescriptor imageDesc) {
		setText(label);
		setToolTipText(tooltip);
		setImageDescriptor(imageDesc);
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Every selection change enables the delegating action, whatever the selection is.
		action.setEnabled(true);
	}

	
	@Override
	public void init(IViewPart view) {
	}

	@Override
	public void run() {
		// Retrieve the output handler
		final IOutputLogHandler log = IPS.proxy().getLogWindowHandler();
		if (!(log instanceof IDLConsole)) {
			return;
		}

		final IDLConsole console = (IDLConsole) log;
		console.print();
	}

	@Override
	public void run(IAction action) {
		run();
	}
}
