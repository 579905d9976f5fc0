/*
 * Gathers plug-in properties for one project on a single wizard page, then builds a plug-in and
 * update site for that project. The caller must call init before the pages are added, because init
 * stores the project that both the page and the builder use. performFinish first saves the page's
 * edits and runs the UpdateSiteBuilder under a progress dialog. It then reads the builder's state
 * to show either an error dialog or a warning about skipped projects, and returns the builder's
 * success flag.
 */
package com.cyroro.idldt.featurewizard;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.ui.Messages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 *  New Plug-in Wizard for IDL Developer projects
 * 
 */

public class IDLExportPluginWizard extends Wizard {

	IDLPluginWizardPage pluginWizardPageOne;
	IProject project;

	public void init(IProject project) {
		this.project = project;
		// Reuses the "IDLPluginWizard" section from the IDE's dialog settings, creating it on
		// first use, so the wizard's stored settings carry over between openings.
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings wizardSettings = workbenchSettings.getSection("IDLPluginWizard");//$NON-NLS-1$
		if (wizardSettings == null)
			wizardSettings = workbenchSettings.addNewSection("IDLPluginWizard");//$NON-NLS-1$
		setDialogSettings(wizardSettings);
		setWindowTitle(Messages.IDLPluginWizard_WizardTitle);
	}

	public void addPages() {
		pluginWizardPageOne = new IDLPluginWizardPage(Messages.IDLPluginWizard_Page1Title, project);
		addPage(pluginWizardPageOne);
	}

	/**
	 * Page edits are saved before the build starts, so the builder works from the values just
	 * entered.
	 */
	public boolean performFinish() {
		// save current property changes before proceeding
		pluginWizardPageOne.savePropertyChanges();

		// build plug-in/update site; opening the progress monitor dialog
		// associated with the active workbench window
		final UpdateSiteBuilder usb = new UpdateSiteBuilder(project);
		// The build runs inside the progress monitor's runnable; its outcome is read afterwards
		// through usb.success() rather than from any exception.
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				usb.createUpdateSite(monitor, project);
			}
		};
		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
		// With no active workbench window the shell is null, and the progress dialog opens without
		// a parent.
		Shell shell = win != null ? win.getShell() : null;
		try {
			// The first true forks the operation off the UI thread and the second makes it
			// cancelable; interrupts and invocation failures are only printed.
			new ProgressMonitorDialog(shell).run(true, true, op);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// If problems occurred, create error dialog to communicate them
		if (!usb.success()) {
			// The builder's exception supplies both the dialog message and the status detail.
			IStatus statusLocalized = new Status(IStatus.ERROR, "com.cyroro.idldt.core", 0, usb.getException().getLocalizedMessage(),
					usb.getException());
			ErrorDialog.openError(getShell(), Messages.UpdateSiteBuilder_ErrorDialogTitle, usb.getException().getLocalizedMessage(),
					statusLocalized);
		}

		// check if any of the projects we attempted to include are not IDL
		// projects (and not included)
		String nonIDLProjs = usb.getNonIDLProjectList();
		// The warning appears only after a successful build; an empty list means that no project
		// was left out.
		if (usb.success() && !nonIDLProjs.equals("")) {//$NON-NLS-1$
			Exception ej = new Exception(Messages.IDLExportPluginWizard_NonIDLProject + nonIDLProjs);
			IStatus s = new Status(IStatus.WARNING, "com.cyroro.idldt.core", ej.getMessage());//$NON-NLS-1$
			IDLDTCorePlugin.getDefault().getLog().log(s);
			ErrorDialog.openError(getShell(), Messages.IDLExportPluginWizard_PluginsNotIncludedTitle,
					Messages.IDLExportPluginWizard_PluginsNotIncludedMessage, s);
		}

		// return success/failure of operation
		return usb.success();
	}
}
