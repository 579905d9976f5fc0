/*
 * Saves the IDL console's content and can be used either as a plain JFace action or as a view
 * action delegate. Running it asks the IPS proxy for the current log window handler and calls save
 * only when that handler is an IDLConsole; otherwise it does nothing. Workbench selection events
 * enable it only while the selected part is the console view.
 */
package com.cyroro.idldt.console;

import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * the Save action on the IDL console view to allow saving of the console content
 * 
 */
public class IDLConsoleSaveAction extends Action implements IViewActionDelegate, ISelectionListener {
	
	public IDLConsoleSaveAction()
	{
		super();
	}
	
	public IDLConsoleSaveAction(String label, String tooltip, ImageDescriptor imageDesc) {
		setText(label);
		setToolTipText(tooltip);
		setImageDescriptor(imageDesc);
		// The action starts enabled, before any selectionChanged call has decided its state.
		setEnabled(true);
		
	}

	public void init(IViewPart view) {
	}
	
	public void run() {
		saveAs();
		return;
	}
	
	/**
	 * Delegate entry point; the IAction passed in is ignored and the work goes through run().
	 */
	public void run(IAction action) {
		run();
	}
	
	/**
	 * save the console content, if the log window handler is an IDL console
	 */
	private void saveAs() {
		IOutputLogHandler log = IPS.proxy().getLogWindowHandler();
		
		if(!(log instanceof IDLConsole)) {
			return;
		}

		IDLConsole idlConsole = (IDLConsole)log;
		idlConsole.save();
	}


	/**
	 * Enables the action only when the selected part is an IDLConsoleView and disables it for any
	 * other part.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if(part instanceof IDLConsoleView) {
			this.setEnabled(true);
		}
		else {
			this.setEnabled(false);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}
