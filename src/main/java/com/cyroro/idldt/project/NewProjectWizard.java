/*
 * Runs a single-page wizard that collects a project name, an optional external location and an
 * "add to IDL path" choice, then creates an IDL project in a background operation. init attaches a
 * dialog settings section that the page uses to load and save its checkbox state. addPages builds
 * that page. performFinish copies the page's values into a ProjectCreator, saves the page state
 * and runs the creator through the wizard container. The creator records failure in a flag and
 * posts any error to the page on the UI thread, and performFinish returns the negation of that
 * flag, so the dialog stays open when creation fails.
 */
package com.cyroro.idldt.project;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.ui.Messages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class NewProjectWizard extends Wizard implements INewWizard {

	private final String NEW_IDL_PROJECT_PAGE = "New IDL Project Page";
	NewProjectWizardPage thePage;

	public NewProjectWizard() {
		super();
		setWindowTitle(Messages.NewProjWiz_Title);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Gives the dialog a progress area, which the creator run in performFinish reports into.
		setNeedsProgressMonitor(true);

		// Initialize dialog settings
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		// Reuses the "NewIdlProjectWizard" section if it exists and otherwise creates it; this
		// must happen before addPages, because the page reads these settings in its constructor.
		IDialogSettings wizardSettings = workbenchSettings.getSection("NewIdlProjectWizard");
		if (wizardSettings == null)
			wizardSettings = workbenchSettings.addNewSection("NewIdlProjectWizard");
		setDialogSettings(wizardSettings);
	}

	public void addPages() {
		thePage = new NewProjectWizardPage(NEW_IDL_PROJECT_PAGE, this);
		addPage(thePage);
	}

	public boolean performFinish() {
		ProjectCreator op = new ProjectCreator();
		// Values are read from the page widgets here, on the UI thread, because the creator runs
		// on a forked thread where SWT widgets cannot be accessed.
		op.init(thePage.getProjectName(), thePage.getProjectLocationAsPath(), thePage.getAddToIDLPath());
		
		thePage.saveState();

		try {
			// fork=true runs the creator on a separate thread, and cancelable=false disables the
			// cancel button; anything the creator throws arrives wrapped in an
			// InvocationTargetException.
			getContainer().run(true, false, op);
		}
		catch(InterruptedException e) {
			// An interrupted run is treated as not finished, so the wizard stays open.
			return false;
		}
		catch (InvocationTargetException e) {
			// Unwraps the exception thrown inside the creator, so the dialog shows its message
			// rather than the wrapper's.
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), Messages.NewProjWiz_MsgError, realException.getMessage());
			return false;
		}

		// Did we actually create a project?
		return op.projectCreated();
	}

	/**
	 * Performs the creation off the UI thread; init must be called before run, and projectCreated
	 * is only meaningful after run has returned.
	 */
	class ProjectCreator implements IRunnableWithProgress {
		private String m_projectName;
		private IPath m_projectPath;
		private boolean m_addToPath;
		/**
		 * Set only when creation returns no project, so it stays false if doFinish is never
		 * reached.
		 */
		private boolean failed = false;

		public ProjectCreator() {
		}

		public void init(String name, IPath path, boolean addToPath) {
			m_projectName = name;
			m_projectPath = path;
			m_addToPath = addToPath;
		}

		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			IIDLProjectManager projectManager = IPS.proxy().getProjectManager();
			try {
				// -1 is IProgressMonitor.UNKNOWN, which gives an indeterminate progress bar.
				monitor.beginTask(Messages.NewProjWiz_MonitorMsg, -1);

				// Create the project
				doFinish(m_projectName, m_projectPath, m_addToPath);
			}
			finally {
				// Runs whether or not creation throws, so the project manager is left without a
				// monitor and the task is always closed.
				projectManager.setProgressMonitor(null);
				monitor.done();
			}
		}

		private void doFinish(String projectName, IPath projectPath, boolean addToPath) {
			// A null project means creation failed; the nature class is then asked for the reason.
			IProject project = IDLProjectNature.createIDLProject(projectName, projectPath, addToPath);
			if (project == null) {
				String errmsg = IDLProjectNature.getProjectCreationErrorMessage();
				// Falls back to a generic message when the reason is null or empty.
				if ((errmsg != null) && (errmsg.length() > 0)) {
					setPageError(errmsg);
				}
				else
				{
					setPageError("Unable to create new IDL project.");
				}
				failed = true; // couldn't create the project
			}

			return;
		}

		public boolean projectCreated() {
			return !failed;
		}

		protected void setPageError(final String errMsg) {

			// Posted with asyncExec because this runs on the forked thread and page widgets may
			// only be touched on the display thread; the message appears after the worker has
			// moved on.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					thePage.setMessage(errMsg, IMessageProvider.ERROR);
				}
			});
		}
	}
}
