package com.cyroro.idldt.macros;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Class to implement the action to display the macro editor dialog.
 * 
 */
public class EditMacrosAction implements IWorkbenchWindowActionDelegate {
	
	/** Parent workbench window. */
	private IWorkbenchWindow _window;

	/** (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
	}

	/** (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
       // Stored so run() can parent the dialog on this window's shell; run() relies on init()
       // having been called first.
       _window = window;
	}

	/** (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
        // Launch the dialog with the list of macros.
		EditMacrosDialog dialog = new EditMacrosDialog(_window.getShell());
		// Blocking makes open() return only after the dialog closes, so the result reflects the
		// button used to close it.
		dialog.setBlockOnOpen(true);
		int result = dialog.open();
		
		// If "Cancel" was clicked, return without doing anything.
		if (result == SWT.CANCEL) {
			return;
		}
	}

	/** (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
