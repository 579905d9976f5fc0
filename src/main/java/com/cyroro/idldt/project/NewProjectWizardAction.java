/*
 * Opens the new IDL project wizard from a window menu or toolbar, a popup menu or a view. The init
 * methods or setActivePart record the workbench, and selectionChanged keeps the latest structured
 * selection. run builds a new wizard, initializes it with both, and opens it in a dialog over the
 * active window's shell.
 */
package com.cyroro.idldt.project;

import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class NewProjectWizardAction extends Action implements IWorkbenchWindowActionDelegate, IObjectActionDelegate, IViewActionDelegate {

	private IWorkbench workbench;
	private IStructuredSelection m_selection;

	public NewProjectWizardAction() {
		super();
	}

	public NewProjectWizardAction(String text) {
		super(text);
	}

	public NewProjectWizardAction(String text, ImageDescriptor myimage) {
		super(text, myimage);
	}

	public NewProjectWizardAction(String text, int style) {
		super(text, style);
	}

	public void dispose() {
	}

	/**
	 * In the case of a popup menu.
	 * 
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// The workbench is taken from the active window rather than from targetPart.
		workbench = UIPlugin.getActiveWorkbenchWindow().getWorkbench();
	}

	/**
	 * In the case of a menubar or toolbar.
	 * 
	 */
	public void init(IWorkbenchWindow window) {
		this.workbench = window.getWorkbench();
	}

	/**
	 * Depends on an init method or setActivePart having set workbench first; otherwise the field
	 * is still null here.
	 */
	public void run(IAction action) {
		NewProjectWizard wizard = new NewProjectWizard();
		wizard.init(workbench, m_selection);
		WizardDialog dialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), wizard);
		dialog.open();
	}

	/**
	 * Non-structured selections are ignored, and the previous structured selection, possibly null,
	 * is kept.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection)
			this.m_selection = (IStructuredSelection) selection;
	}

	public void init(IViewPart view) {
		this.workbench = view.getViewSite().getWorkbenchWindow().getWorkbench();
	}

}
