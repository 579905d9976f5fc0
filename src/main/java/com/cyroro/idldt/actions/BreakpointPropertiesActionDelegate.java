/*
 * Tracks the Breakpoints view's selection and opens the shared properties dialog for it.
 * selectionChanged enables the item only for exactly one IDL line breakpoint, and run also needs
 * setActivePart to have supplied the part whose shell parents the dialog.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Breakpoint Properties in the Breakpoints view's menu, for one IDL breakpoint.
 */
public class BreakpointPropertiesActionDelegate implements IObjectActionDelegate {

	private IWorkbenchPart m_part;
	private IDLExternalLineBreakpoint m_breakpoint;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		m_part = targetPart;
	}

	public void run(IAction action) {
		if (m_part != null && m_breakpoint != null)
			BreakpointPropertiesAction.open(m_part.getSite().getShell(), m_breakpoint);
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Two or more selected items give null, so a multiple selection disables the action.
		Object first = selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1
				? ((IStructuredSelection) selection).getFirstElement() : null;
		m_breakpoint = first instanceof IDLExternalLineBreakpoint ? (IDLExternalLineBreakpoint) first : null;
		action.setEnabled(m_breakpoint != null);
	}
}
