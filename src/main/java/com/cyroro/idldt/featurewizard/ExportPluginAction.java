/*
 * Context menu action that opens the IDL export plug-in wizard. selectionChanged keeps the project
 * adapted from the first selected element, and setActivePart keeps the part whose shell becomes
 * the dialog's parent. run builds the wizard on that project, so it relies on the workbench having
 * called both methods first.
 */
package com.cyroro.idldt.featurewizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Opens the export plug-in wizard on the IDL project chosen in a view's context menu.
 */
public class ExportPluginAction implements IObjectActionDelegate {

	private IProject m_project;
	private IWorkbenchPart m_part;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		m_part = targetPart;
	}

	public void run(IAction action) {
		IDLExportPluginWizard wizard = new IDLExportPluginWizard();
		wizard.init(m_project);
		new WizardDialog(m_part.getSite().getShell(), wizard).open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Only structured selections update the project. For an empty selection, or a first
		// element that is not and cannot adapt to a project, the adapted value is null, and run
		// passes that null on to the wizard.
		if (selection instanceof IStructuredSelection)
			m_project = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IProject.class);
	}
}
