/*
 * Builds the wizard page where the user types a project name, chooses between the workspace and an
 * external directory, and sets whether the project goes on the IDL path. Every edit to the name or
 * location field calls validateProperties. That method resets the message, checks the name and
 * then the location, and marks the page complete only if neither check left an ERROR message. The
 * location check tests that the directory exists and is writable, then compares its canonical
 * path, with the name appended, against each existing project location to detect nesting. The
 * checkbox state is loaded from dialog settings when the page is constructed and written back by
 * saveState.
 */
package com.cyroro.idldt.project;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.PlatformSupport;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class NewProjectWizardPage extends WizardPage {

	/**
	 * Section name used both when loading the checkbox state in init and when saving it in
	 * saveState.
	 */
	private static final String PAGE_NAME = "NewIdlProjectWizardPage";
	private static final String SETTINGS_ADDTOPATH = "add_to_path";

    // Layout constants
    private final int margin = 5;
    private final int majorSpacing = 10;
    private final int minorSpacing = 5;

    // Widgets
	private Text projectNameText;
	Button projectLocationUseWorkspace;
	private Label projectLocationLabel;
	Text projectLocationText;
	private Button projectLocationBrowser;
	private Listener projectLocationListener;
	private Button addToPathButton;
	
	// The state of the "Add to IDL path" checkbox saved from a previous run
	private boolean m_addToPathSetting = true;

	public NewProjectWizardPage(String pageName, IWizard wizard) {
		super(pageName);
		// setWizard must come before init, because getDialogSettings reaches the settings through
		// the wizard; the other constructor has no wizard, so no settings are read and the
		// checkbox defaults to true.
		setWizard(wizard);
		init();
	}

	public NewProjectWizardPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		init();
	}

	private void init() {
		setTitle(Messages.NewProjWiz_Title);
		ImageDescriptor imageDesc = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui", "icons/newprj_banner.png");
	    setImageDescriptor(imageDesc);
	    
	    IDialogSettings dialogSettings = getDialogSettings();
		if (dialogSettings != null) {
			IDialogSettings section = dialogSettings.getSection(PAGE_NAME);
			// The saved value is read only when this page's section exists, so a first run keeps
			// the default.
			if (section != null)
				m_addToPathSetting = section.getBoolean(SETTINGS_ADDTOPATH);
		}
	}

	public void createControl(Composite parent) {
		// Create top level container for page
		Composite base = new Composite(parent, SWT.NONE);

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = margin;
		formLayout.marginHeight = margin;
		// majorSpacing separates the three panels; the panels themselves use minorSpacing between
		// their own widgets.
		formLayout.spacing = majorSpacing;
		base.setLayout(formLayout);

		Composite nameComposite = createProjectNameControls(base);
		Composite locationComposite = createProjectLocationControls(base);
		Composite pathComposite = createAddToPathControls(base);
		
		// Layout controls
		FormData data = null;
		
		// project name panel
		data = new FormData();
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		data.top = new FormAttachment(0);
		nameComposite.setLayoutData(data);
		
		// project location panel
		data = new FormData();
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		data.top = new FormAttachment(nameComposite, 0, SWT.BOTTOM);
		locationComposite.setLayoutData(data);

		// "add to path" checkbox
		data = new FormData();
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		// The checkbox panel is pinned to the page's bottom edge rather than placed under the
		// location group, so any extra height falls between the two.
		data.bottom = new FormAttachment(100);
		pathComposite.setLayoutData(data);

		// Validates once before the page is shown, so the default name and the workspace location,
		// filled in while no listeners were attached, decide whether Finish starts enabled.
		validateProperties();
		setControl(base);
	}

	private Composite createProjectNameControls(Composite parent) {
		Composite base = new Composite(parent, SWT.NONE);

		FormLayout formLayout = new FormLayout();
		formLayout.spacing = minorSpacing;
		base.setLayout(formLayout);

		Label label = new Label(base, SWT.LEFT);
		label.setText(Messages.NewProjWiz_NameLabel);

		Text text = new Text(base, SWT.SINGLE | SWT.BORDER);
		
		FormData data = null;
		data = new FormData();
		data.left = new FormAttachment(0);
		data.top = new FormAttachment(text, 0, SWT.CENTER);
		label.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(label);
		data.right = new FormAttachment(100);
		text.setLayoutData(data);

		this.projectNameText = text;
		// The default name is set before the Modify listener is attached; otherwise validation
		// would run while the location field does not yet exist.
		this.projectNameText.setText(IDLProjectNature.getNewProjectName());
		this.projectNameText.selectAll();
		text.addListener(SWT.Modify, new ProjectNameListener());
		
		return base;
	}

	private Composite createProjectLocationControls(Composite parent) {
		Group base = new Group(parent, SWT.NONE);
		base.setText(Messages.NewProjWiz_LocationGroupText);

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = margin;
		formLayout.marginHeight = margin;
		formLayout.spacing = minorSpacing;
		base.setLayout(formLayout);

		Button useWorkspace = new Button(base, SWT.RADIO);
		useWorkspace.setText(Messages.NewProjWiz_UseWorkspaceButtonText);
		// Workspace is the initial choice; only useWorkspace gets a listener, because in an SWT
		// radio group the deselected button also fires a selection event.
		useWorkspace.setSelection(true);

		Button useExternal = new Button(base, SWT.RADIO);
		useExternal.setText(Messages.NewProjWiz_UseExternalButtonText);

		Label label = new Label(base, SWT.LEFT);
		label.setText(Messages.NewProjWiz_LocationLabel);

		Text path = new Text(base, SWT.SINGLE | SWT.BORDER);
		path.setText("");

		Button browse = new Button(base, SWT.PUSH);
		browse.setText(Messages.NewProjWiz_BrowseButton);

		FormData data = null;

		// "use workspace" radiobutton
		data = new FormData();
		data.left = new FormAttachment(0);
		useWorkspace.setLayoutData(data);

		// "use external" radiobutton
		data = new FormData();
		data.left = new FormAttachment(0);
		data.top = new FormAttachment(useWorkspace, 0, SWT.BOTTOM);
		useExternal.setLayoutData(data);

		// "location:" label
		data = new FormData();
		data.left = new FormAttachment(0);
		data.top = new FormAttachment(path, 0, SWT.CENTER);
		label.setLayoutData(data);

		// "location:" path entry widget
		data = new FormData();
		data.left = new FormAttachment(label);
		data.top = new FormAttachment(useExternal, 0, SWT.BOTTOM);
		data.right = new FormAttachment(browse);
		path.setLayoutData(data);

		// "Browse..." button
		data = new FormData();
		data.top = new FormAttachment(path, 0, SWT.CENTER);
		data.right = new FormAttachment(100);
		initializeDialogUnits(browse);
		// The Browse button is as wide as the larger of the standard dialog button width and the
		// width its own label needs.
		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		Point minSize = browse.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		data.width = Math.max(widthHint, minSize.x);
		browse.setLayoutData(data);

		// cache some controls
		this.projectLocationUseWorkspace = useWorkspace;
		this.projectLocationLabel = label;
		this.projectLocationText = path;
		this.projectLocationBrowser = browse;

		// Add some listeners
		updateProjectLocationControls(projectLocationUseWorkspace.getSelection());
		// Listeners are attached only after the initial update above has filled in the workspace
		// location, so that text does not trigger validation before the rest of the page exists.
		useWorkspace.addSelectionListener(new UseWorkspaceListener());
		projectLocationListener = new ProjectLocationListener();
		path.addListener(SWT.Modify, projectLocationListener);
		// The page's shell becomes the parent of the directory dialog.
		browse.addListener(SWT.Selection, new BrowseListener(browse.getShell()));

		return base;
	}

	private Composite createAddToPathControls(Composite parent) {
		Composite base = new Composite(parent, SWT.NONE);

		FormLayout formLayout = new FormLayout();
		formLayout.spacing = minorSpacing;
		base.setLayout(formLayout);

		Button checkButton = new Button(base, SWT.CHECK);
		checkButton.setText(Messages.IDLProjectPropertyPage_OnPath);
		checkButton.setSelection(m_addToPathSetting);

		// cache a few controls
		this.addToPathButton = checkButton;
		
		return base;
	}

	public String getProjectName() {
		return projectNameText.getText();
	}

  /**
   * Creates the section when it is absent, so the next construction of the page finds the saved
   * checkbox state.
   */
  public void saveState() {
    IDialogSettings dialogSettings = getDialogSettings();
    if (dialogSettings != null) {
      IDialogSettings section= dialogSettings.getSection(PAGE_NAME);
      if (section == null)
        section= dialogSettings.addNewSection(PAGE_NAME);
      section.put(SETTINGS_ADDTOPATH, getAddToIDLPath());
    }
  }
	
	/**
	 * Detaches the Modify listener so this programmatic change does not validate; callers validate
	 * afterwards, as BrowseListener does, and a null path clears the field.
	 */
	void setProjectLocation(String path) {
		// disconnect listener while we set the path
		if (projectLocationListener != null)
			projectLocationText.removeListener(SWT.Modify, projectLocationListener);

		if (path != null) {
			projectLocationText.setText(path);
		// Places the caret after the last character, so the end of a long path is visible.
		projectLocationText.setSelection(path.length());
		}
		else
		{
			projectLocationText.setText("");
		}
		
		// reconnect listener
		if (projectLocationListener != null)
			projectLocationText.addListener(SWT.Modify, projectLocationListener);
	}
	
	/**
	 * Returns the selected project location.  The content of this string 
	 * depends on whether or not the user has selected to use the default
	 * project location.
	 * @return directory of the selected project location
	 */
	public String getProjectLocation() {
		return projectLocationText.getText();
	}
	
	/**
	 * Returns the selected project location, including the project name.
	 * @param includeProjectName <code>true</code> if the project name is
	 * to be included in the result
	 * @return the selected project location
	 */
	public String getProjectLocation(boolean includeProjectName) {
		// For example, location "/home/u/work" and name "proj" give "/home/u/work/proj" on a
		// system whose separator is "/".
		String s = getProjectLocation();
		if (includeProjectName) 
			s = s + File.separator + projectNameText.getText();
		return s;
	}
	
	/**
	 * Returns the selected project location path.
	 * @return the project location path, or <code>null</code> if 
	 * the default platform location is selected
	 */
	public IPath getProjectLocationAsPath() {
		// Null signals "use the default workspace location" to the project creator.
		if (projectLocationUseWorkspace.getSelection()) {
			return null;
		}
		String location = getProjectLocation();
		
		// Make sure the path in the field is really different than the default
		IPath p1 = getCanonicalPath(location);
		IPath p2 = getCanonicalPath(getDefaultProjectLocation());
		// When the paths differ, the field text is returned as typed, not in canonical form.
		return p1.equals(p2) ? null : new Path(location);
	}

	public boolean getAddToIDLPath() {
		return addToPathButton.getSelection();
	}
	
	public void performHelp() {
		IDLHelpUtilities.helpTopic("PROJECTS");
	}

	void validateProperties() {
		// Resets the message first, because both checks judge validity by whether they themselves
		// set an ERROR; without the reset an old error would persist, and because of && the
		// location is not checked while the name is invalid.
		setMessage(Messages.NewProjWiz_MsgCreate, IMessageProvider.NONE);
        boolean valid = validateProjectName() && validateProjectLocation();
		setPageComplete(valid);
	}

	private boolean validateProjectName() {
		String name = getProjectName();
		// Checks run in order, and only the first failure sets a message; for example, " proj" has
		// no separator, and unless a project of that name exists it fails the trim test.
		if ((name != null) && (name.length() > 0)) {
			if (name.indexOf(File.separatorChar) != -1) {
				setMessage(Messages.NewProjWiz_MsgBadCharacterInName, IMessageProvider.ERROR);
			}
			else if (IDLProjectNature.doesProjectExist(name)) {
				setMessage(Messages.NewProjWiz_MsgNameAlreadyUsed, IMessageProvider.ERROR);
			}
			else if (!name.equals(name.trim())) {
				setMessage(Messages.NewProjWiz_MsgNameNoBeginEndSpaces, IMessageProvider.ERROR);
			}
		}
		else {
			setMessage(Messages.NewProjWiz_MsgEnterName, IMessageProvider.ERROR);
		}

		// Only an ERROR message makes the name invalid; any other message type passes.
		return (getMessageType() != IMessageProvider.ERROR);
	}
	
	/**
	 * Returns null when the directory is usable, otherwise a message to show; it is static and
	 * reads no page state, and a writable regular file is reported as an invalid location because
	 * writability is checked before directory type.
	 */
	public static String validateDirectory(String location) {
		File f = new File(location);
		if (!f.exists())
			return Messages.NewProjWiz_MsgLocationNotValid;
		else if (!f.canWrite())
			return Messages.NewProjWiz_MsgNotWritable;
		else if (!f.isDirectory())
			return Messages.NewProjWiz_MsgLocationNotValid;
		else if (PlatformSupport.isWindows())
		{
			//try making an actual file in the directory
			//this is because a directory can appear to be writable
			//but it may actually have permissions that deny us
			//the ability to write to it due to windows file permissions
			//apparently java's canWrite() and canRead() methods
			//do not handle this case...
			try
			{
				File tempF = File.createTempFile("hermione",".jkr",f);
				if(tempF != null)
				{
					tempF.delete();
				}
				else
				{
					return Messages.NewProjWiz_MsgNotWritable;
				}
			}
			catch(IOException e)
			{
				// Failure to create the test file counts as not writable.
				return Messages.NewProjWiz_MsgNotWritable;
			}
			
	}

		return null;
		
	}
	
	private boolean validateProjectLocation() {
		String location = getProjectLocation();
		
		String errmessage = validateDirectory(location);
		if(errmessage != null)
		{
			setMessage(errmessage, IMessageProvider.ERROR);
			return false;
		}

		// Appending the name makes the overlap test use the folder the new project would occupy;
		// for example, project "p" under /ws is checked as /ws/p.
		location = getProjectLocation(true);

		// check for overlapping projects
		String s, msg;
		IProject[] projects = getExistingProjects();
		for (int i = 0; i < projects.length; i++) {
			s = projects[i].getLocation().toOSString();
			// Overlap means either path contains the other; the first overlapping project is named
			// in the message, and the loop stops there.
			if (pathsOverlap(location, s)) {
				msg = Messages.NewProjWiz_MsgProjectsOverlap + projects[i].getName() + '.';
				setMessage(msg, IMessageProvider.ERROR);
				break;
			}
		}
		return (getMessageType() != IMessageProvider.ERROR);
	}
	
	String getDefaultProjectLocation() {
		// single-user platform -- location is workspace
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		// Returns the workspace root's raw location in OS form, which is also what the location
		// field shows when the workspace is chosen.
		return root.getRawLocation().toOSString();
	}

	private IProject[] getExistingProjects() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		return workspace.getRoot().getProjects();
	}

	private boolean pathsOverlap(String s1, String s2) {
		IPath p1 = getCanonicalPath(s1);
		IPath p2 = getCanonicalPath(s2);
		if ((p1 != null) && (p2 != null)) {
			// isPrefixOf compares whole segments, so /ws/pro is not treated as a prefix of
			// /ws/project.
			if (p1.isPrefixOf(p2) || p2.isPrefixOf(p1))
				return true;
		}
		return false;
	}
	
	/**
	 * When canonicalization fails, it falls back to the absolute path and sets a WARNING, which
	 * does not make the page incomplete, although a later ERROR replaces it.
	 */
	private IPath getCanonicalPath(String s) {
		File f = new File(s);
		try {
			s = f.getCanonicalPath();
		}
		catch (java.io.IOException e) {
			setMessage(Messages.NewProjWiz_MsgErrorComputingCanonicalPath, IMessageProvider.WARNING);
			s = f.getAbsolutePath();
		}
		return new Path(s);
	}
	
	void updateProjectLocationControls(boolean useWorkspace) {
		projectLocationLabel.setEnabled(!useWorkspace);
		projectLocationText.setEnabled(!useWorkspace);
		projectLocationBrowser.setEnabled(!useWorkspace);

		// Choosing the workspace fills in its location, and choosing external clears the field;
		// once the Modify listener is attached, this setText reruns validation with the new text.
		projectLocationText.setText(useWorkspace ? getDefaultProjectLocation() : "");
	}

	class ProjectNameListener implements Listener {
		public void handleEvent(Event event) {
			if (event.type == SWT.Modify)
				validateProperties();
		}
	}

	class UseWorkspaceListener implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			// Fires when the workspace radio is selected and when it is deselected, so reading its
			// selection gives the current choice either way.
			updateProjectLocationControls(projectLocationUseWorkspace.getSelection());
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	class ProjectLocationListener implements Listener {
		public void handleEvent(Event event) {
			if (event.type == SWT.Modify)
				validateProperties();
		}
	}

	private class BrowseListener implements Listener {
		private Shell shell;

		public BrowseListener(Shell s) {
			shell = s;
		}

		public void handleEvent(Event event) {
			if (event.type == SWT.Selection) {
				DirectoryDialog dialog = new DirectoryDialog(shell);
				dialog.setText(Messages.NewProjWiz_BrowseDialogTitle);
				dialog.setMessage(Messages.NewProjWiz_BrowseDialogInstructions);
				// Starts the dialog at the typed directory if it exists, otherwise at the
				// workspace location.
				dialog.setFilterPath(getBrowseDir());
				
				String path = dialog.open();
				// A null result means the dialog was cancelled, and the field is left unchanged.
				if (path != null) {
					// setProjectLocation suppresses the Modify listener, so validation has to be
					// called explicitly on the next line.
					setProjectLocation(path);
					validateProperties();
				}
			}
		}

		private String getBrowseDir() {
			String s = projectLocationText.getText();
			File f = new File(s);
			if (!f.exists())
				s = getDefaultProjectLocation();
			return s;
		}
	}
}
