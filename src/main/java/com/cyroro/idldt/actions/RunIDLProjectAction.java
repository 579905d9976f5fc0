package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.SilentExecuteString;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.Messages;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Workbench action that runs the selected IDL project's run command in the IDL session. It listens
 * to the active IDL editor so the menu text follows that editor's title.
 */
public class RunIDLProjectAction implements IWorkbenchWindowActionDelegate,
	IPropertyListener {

    // ----------------------------------------
    // The name of the IDL variable that saves the user's current working
    // directory.
    protected static final String SAVE_DIR_VAR_NAME = "_IDLDT$_RUN$_CURRENT_DIR"; //$NON-NLS-1$

    // ----------------------------------------
    private IWorkbenchWindow m_window;
    private IStructuredSelection m_selection;
    protected ProEditor m_editor;
    protected IAction m_action;

    // =========================================================================
    private class RunIDLProjectJob extends Job {
	/**
	 * May be null when nothing runnable is selected; run() then does nothing.
	 */
	IProject m_project;

	public RunIDLProjectJob(String name, IProject project) {
	    super(name);
	    m_project = project;
	}

	/**
	 * Always returns OK, even when nothing is run. Order matters: the build, reset and RESTORE are
	 * done before the run command is queued.
	 */
	protected IStatus run(IProgressMonitor monitor) {

	    if (m_project == null)
		return Status.OK_STATUS;

	    String command = getRunCommand(m_project);
	    if (command == null)
		return Status.OK_STATUS;

	    // -----------------------------
	    // First do any pre-run build and reset
	    preRunLogic(m_project);

	    // -----------------------------
	    // Now run the run command.
	    executeRunCommand(m_project, command);

	    return Status.OK_STATUS;
	}

    }

    // =========================================================================
    private class BuildIDLProjectJob extends Job {
	protected IProject m_project;

	public BuildIDLProjectJob(String name, IProject project) {
	    super(name);
	    m_project = project;
	}

	protected IStatus run(IProgressMonitor monitor) {
	    try {
		// A CoreException is dropped and OK is still returned, so preRunLogic's wait loop always
		// sees a result.
		m_project.build(
			IncrementalProjectBuilder.FULL_BUILD, monitor);
	    } catch (CoreException e) {
	    }
	    return Status.OK_STATUS;
	}
    }

    // =========================================================================
    public void dispose() {
    }

    // =========================================================================
    public void selectionChanged(IAction action, ISelection selection) {
	m_selection = null;
	m_action = action;

	/*
	 * Update our selection based on the current selection.
	 */
	if (selection instanceof IStructuredSelection) {
	    m_selection = (IStructuredSelection) selection;
	    // This enablement is provisional; setMenuTextAndActionEnablement at the end decides it
	    // from the project and its run command.
	    action.setEnabled(true);
	} else {
	    action.setEnabled(false);
	}

	// We want to also look at the editor key.
	this.doSetActiveEditor();

	// Set the menu text.
	setMenuTextAndActionEnablement(action);
    }

    // =========================================================================
    /**
     * 
     * @return boolean. If true, reset session prior to run.
     */
    protected boolean isRunBeginsWithReset(IProject project) {
	try {
	    // A CoreException (for example, a closed project) makes this setting false, so the reset
	    // step is skipped.
	    IDLProjectNature nature = (IDLProjectNature) project.getNature
	    	("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
	    return nature.getIDLProjectProperties().isRunBeginsWithReset();
	} catch (CoreException e) {
	    return false;
	}
    }

    // =========================================================================
    /**
     * 
     * @return boolean. If true, then build in separate process prior to run
     */
    protected boolean isBuildInSeparateProcess(IProject project) {
	try {
	    IDLProjectNature nature = (IDLProjectNature) project.getNature
            ("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
	    return nature.getIDLProjectProperties().isBuildInSeparateSession();
	} catch (CoreException e) {
	    return false;
	}
    }

    // =========================================================================
    /**
     * 
     * @return boolean. If true, then build will be done prior to run.
     */
    protected boolean getRunBeginsWithBuild(IProject project) {
	try {
	    IDLProjectNature nature = (IDLProjectNature) project.getNature
            ("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
	    return nature.getIDLProjectProperties().getRunBeginsWithBuild();
	} catch (CoreException e) {
	    return false;
	}
    }
  
    // =========================================================================
    /**
     * Get the run command for the project.
     * @param project
     * @return String. If non-null, then it is the run command to be executed.
     */
    protected String getRunCommand(IProject project) {
	// Stays null if the properties can't be read, which disables the action.
	String runCommand = null;
	try {
	    IDLProjectNature nature = (IDLProjectNature) project.getNature
            ("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
	    if (nature != null)
		runCommand = nature.getIDLProjectProperties().getRunCommand();
	    if (runCommand != null) {
		// A blank run command counts as none. For example, "   " becomes null, so the action is
		// disabled and the job does nothing.
		runCommand = runCommand.trim();
		if (runCommand.length() == 0)
		    runCommand = null;
	    }
	} catch (CoreException e) {
	}
	return runCommand;
    }

    // =========================================================================
    /**
     * Runs the action of this object and perform the given job. Typically
     * this is the main entry point for launching something.
     */
    public void run(IAction action) {

	// Get the project selected by the user whether it be from the menu
        // or the Project Explorer.
	IProject project = this.getSelectedProject();
	
	// The project may be null here; the job checks for that. Running in a Job keeps the build wait
	// and command queueing off the calling thread.
	RunIDLProjectJob job = new RunIDLProjectJob(
		Messages.RunIDLProjectAction_RunProject, project);
	job.schedule();
    }
    
    // =========================================================================
    protected void preRunLogic(IProject project) {
	// First check if we need to do a build.
	boolean runBeginsWithBuild = this.getRunBeginsWithBuild(project);
	// With a build, the order is build, wait, optional reset (only for a build in a separate
	// process), then RESTORE of the save file. Without a build, only the optional reset is done.
	if (runBeginsWithBuild) {
	    // Now build the project.
	    String jobName = Messages.RunIDLProjectAction_BuildProject + 
	    		project.getName();
	    Job job = new BuildIDLProjectJob(jobName, project);
	    job.schedule();
	    // Now wait for the build to finish:
	    try {
		// getResult() stays null until the job finishes, so this polls every 100 ms. An interrupt
		// ends the wait early and the run continues.
		while (job.getResult() == null) {
		    Thread.sleep(100); // ( milliseconds )
		}
	    } catch (InterruptedException e) {
	    }

	    // The build may take place in a separate process, in which case
	    // we may need to reset this session.
	    boolean buildInSeparateProcess = 
		this.isBuildInSeparateProcess(project);
	    if (buildInSeparateProcess) {
		// Check to see if we need to reset the session.
		boolean runBeginsWithReset = 
		    this.isRunBeginsWithReset(project);
		if (runBeginsWithReset) {
		    this.executeAndWaitForFinish(".RESET_SESSION", true); //$NON-NLS-1$
		    this.writeToConsole(
			    Messages.RunIDLProjectAction_IssuedCommandReset);
		}
	    }
	    // Check to see if the build should have created a SAVE
	    // file:
	    boolean buildCreatedSaveFile = 
		this.getBuildCreatesSaveFile(project);
	    if (buildCreatedSaveFile) {
		// Quotes are doubled for the IDL string literal. For example, a'b.sav gives RESTORE,
		// 'a''b.sav'.
		String saveFileName = this.getSaveFileName(project);
		// Handle ' in string:
		saveFileName = saveFileName.replaceAll (
			"'", "''"); //$NON-NLS-1$ //$NON-NLS-2$

		String command = "RESTORE, '" + saveFileName + "'"; //$NON-NLS-1$ //$NON-NLS-2$
		this.executeAndWaitForFinish(command);
	    }
	} else {
	    // Should we just reset the session?
	    boolean runBeginsWithReset = 
		this.isRunBeginsWithReset(project);
	    if (runBeginsWithReset) {
		this.executeAndWaitForFinish(".RESET_SESSION", true); //$NON-NLS-1$
		this.writeToConsole(
			Messages.RunIDLProjectAction_IssuedCommandReset);
	    }
	}
    }

    // =========================================================================
    protected String getSaveFileName(IProject project) {
	String fname = null;
	try {
	    IDLProjectNature nature = (IDLProjectNature) project.getNature
            ("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
	    fname = nature.getIDLProjectProperties().getSaveFileOutputPath();
	} catch (CoreException e) {
	}
	return fname;
    }
    // =========================================================================
    protected boolean getBuildCreatesSaveFile(IProject project) {
	boolean	result = false;
	try {
	    IDLProjectNature nature = (IDLProjectNature) project.getNature(
		    "com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
	    result = nature.getIDLProjectProperties().isCreateSaveFile();
	} catch (CoreException e) {
	}
	return result;
    }
    
    // =========================================================================
    public static void executeAndWaitForFinish(String s) {
	// Passes false for updateDebugModel; only the .RESET_SESSION calls pass true.
	RunIDLProjectAction.executeAndWaitForFinish(s, false);
    }
    // =========================================================================
    public static void executeAndWaitForFinish(
            String s, boolean updateDebugModel) {
	SilentExecuteString cmd = 
	    new SilentExecuteString(s, updateDebugModel, true);
	IPS.commands().queueCommand(cmd);
    }
    // =========================================================================
    protected void executeRunCommand(IProject project, String run_command) {
	// ----------------------------------
	// First do a RETALL command.
	String command = "RETALL"; //$NON-NLS-1$
	// Every step below is only queued, not run here. They reach the session in this order, with
	// RETALL first so that the directory and run commands start from the main level.
	IPS.commands().queueSilentExecuteString(command);

	// ----------------------------------
	// Save our current working directory
	command = "CD, CURRENT=" + SAVE_DIR_VAR_NAME; //$NON-NLS-1$
	IPS.commands().queueSilentExecuteString(command);
	
	// The following command sets a system variable that may not exist, in
	// which case it would display an error, so we declare it here. If the
	// system variable exists, then this command will do nothing.
	command = "DEFSYSV, '!IDLDT_TEMPDIR', ''"; //$NON-NLS-1$
	IPS.commands().queueSilentExecuteString(command);
	
	// Copied into the system variable before the DELVAR below. Only !IDLDT_TEMPDIR keeps the saved
	// directory for the final CD.
	command = "!IDLDT_TEMPDIR=" + SAVE_DIR_VAR_NAME; //$NON-NLS-1$
	IPS.commands().queueSilentExecuteString(command);
	
	// Delete this variable in the main level, so that it is not polluting
	// the main variable space.
	command = "DELVAR," + SAVE_DIR_VAR_NAME; //$NON-NLS-1$
	IPS.commands().queueSilentExecuteString(command);

	// ----------------------------------
	// Change to the project directory:
	IPath path = project.getLocation();
	// Quotes are doubled as for RESTORE. For example, /home/o'b becomes CD, '/home/o''b'.
	String projectDir = path.toOSString();
	// Handle ' in string:
	projectDir = projectDir.replaceAll (
		"'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
	command = "CD, '" + projectDir + "'"; //$NON-NLS-1$ //$NON-NLS-2$
	IPS.commands().queueSilentExecuteString(command);

	// ----------------------------------
	// Now perform the run command:
	IPS.commands().queueSilentExecuteString(run_command, true);
	
	// ----------------------------------
	// Change back to the working directory.
	command = "CD, !IDLDT_TEMPDIR"; //$NON-NLS-1$
	// Queued after the run command, so the user's directory is restored after the run.
	IPS.commands().queueSilentExecuteString(command);
	
	
    }
    
    // =========================================================================
    public void init(IWorkbenchWindow window) {
	this.m_window = window;
    }

    // =========================================================================
    /**
     * Get the selected IDL project
     * @return IProject
     */
    protected IProject getSelectedProject() {
	// A non-empty selection takes precedence over the editor. From a selection, only a single
	// project with the IDL nature is accepted. From the editor, the file's project is used without
	// checking its nature.
	IProject result = null;

	try {
	    // First check for a current selection. If there is one, then that
	    // should be the project.
	    if (m_selection != null && !m_selection.isEmpty()) {
		// You can only run one project at a time:
		if (m_selection.size() > 1)
		    return null;

		for (Iterator<Object> iterator = m_selection.iterator(); iterator
		.hasNext();) {
		    Object item = iterator.next();
		    if (item instanceof IProject) {
			IProject project = (IProject) item;
			IDLProjectNature nature = (IDLProjectNature) project.getNature
			("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
			if (nature != null) {
			    result = project;
			    break;
			}
		    }
		}
	    } else if (m_editor != null) {
		// There is no selection, but we have an editor. In this case
		// the project is the owner of the file being edited.
		if (m_editor.getEditorInput() instanceof FileEditorInput) {
		    IFile file = ((FileEditorInput)
		    		m_editor.getEditorInput()).getFile();
		    result = file.getProject();
		}
	    }
	} catch (CoreException e) {
	}
	return result;
    }

    // =========================================================================
    /**
     * Sets the menu text to identify the selected project, and the action
     * enablement.
     */
    protected void setMenuTextAndActionEnablement(IAction action) {
	// For example, "Run Project" plus " myproj". The action is enabled only when there is a
	// project and it has a non-blank run command.
	IProject project = this.getSelectedProject();
	// The menu text identifies the project:
	action.setText(Messages.RunIDLProjectAction_RunProject + 
		(project == null ? "" : (" " + project.getName()))); //$NON-NLS-1$ //$NON-NLS-2$

	// Set the action enablement.
	String runCommand = null;
	if (project != null) {
	    // Does this project have a run command?
	    runCommand = this.getRunCommand(project);
	}
	action.setEnabled((runCommand != null));
    }

    // =========================================================================
    private void doSetActiveEditor() {
	// Get the editor, if any, for IDL code
	if (m_window == null) {
	    m_editor = null;
	    return;
	}
	IWorkbenchPage activePage = m_window.getActivePage();
	IEditorPart activeEditor = ((activePage != null) ? activePage
		.getActiveEditor() : null);
	// The old editor's listener is removed before it is dropped, so it no longer refreshes this
	// action.
	if (!(activeEditor instanceof ProEditor)) {
	    if (m_editor != null)
		m_editor.removePropertyListener(this);
	    m_editor = null;
	    return;
	}
	// The listener is added only when the editor changes, so the same editor is never registered
	// twice.
	if (activeEditor != m_editor) {
	    // The editor has changed.
	    if (m_editor != null)
		m_editor.removePropertyListener(this);
	    m_editor = (ProEditor) activeEditor;
	    m_editor.addPropertyListener(this);
	}
    }

    // =========================================================================
    /* (non-Javadoc)
     * @see org.eclipse.ui.IPropertyListener#propertyChanged(java.lang.Object, int)
     */
    public void propertyChanged(Object source, int propId) {
	// The menu text depends on the project of the edited file, so it is refreshed when the editor
	// title changes.
	if (propId == IWorkbenchPartConstants.PROP_TITLE) {
	    // Then the title has changed, so change our text:
	    setMenuTextAndActionEnablement(m_action);
	}
    }

    // =========================================================================
    /**
     * Writes the given text, followed by a line separator, to the console.
     * @param consoleOutput
     */
    protected void writeToConsole(String consoleOutput) {
	final String newline = System.getProperty("line.separator"); //$NON-NLS-1$
	IPS.proxy().getLogWindowHandler().idlOutput(
		0, consoleOutput+newline);
    }
    // =========================================================================
}
