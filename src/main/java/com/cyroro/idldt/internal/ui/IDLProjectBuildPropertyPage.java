/*
 * Lets the user view and edit a project's IDL build settings on a property page: reset and
 * separate-session options, pre- and post-compile commands, compile and resolve options, and an
 * optional save file. createContents builds the controls and fills them from the project's
 * IDLProjectProperties. performDefaults refills them from the defaults, and performOk writes every
 * control back and touches the project through the IPS project manager. Checking the save file
 * name sets a flag and pushes a message onto an error stack, and the newest message on that stack
 * is shown while the page is invalid.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.IDLProjectBuildCommandsGenerator;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectProperties;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.Stack;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class IDLProjectBuildPropertyPage extends PropertyPage  {

	/**
	 * Column count of the page's outer grid; createCheckbox also uses it as a span.
	 */
	private static final int TOTAL_COLUMNS = 5;
	Text m_textSaveFileName;
	Button 	m_buttonCreateSaveFile, m_browseButton;
	private Button m_button_build_inOPS;
	private Button resolveAllFiles;
	Text preBuildCommand, postBuildCommand;
	private Button restoreReferencedProjects;
	private Button compileProjectFilesButton;
	private Button executeResetBeforeBuild;
	private Link compileOrderLink;
	Button generateBuildScriptButton;

		
	/**
	 * runMasterErrorCheck accepts the page only while all three flags are true; each starts true.
	 */
	private boolean m_bRunCommandIsGood = true;
	private boolean m_bBuildCommandIsGood = true;
	private boolean m_bSaveFilenameIsGood = true;
	
	// keep a running stack of all the problem descriptions; 
	// set the error message to be the one last added; when it's resolved
	// retore the error message to be previous one added to the stack
	private ErrorStack m_errorStack = new ErrorStack(); 
	
	/**
	 * addError drops duplicates, so each message appears at most once and the single remove in
	 * removeError clears it fully. The top is the most recently added message still present.
	 */
	protected class ErrorStack {
		private Stack<String> m_stack = new Stack<String>();

		public void addError(String msg) {
			if(m_stack.contains(msg))
				return;
			m_stack.add(msg);
		}
		public void removeError(String msg) {
			if(m_stack.contains(msg)) 
				m_stack.remove(msg);
		}
		/**
		 * Pop followed by push reads the newest entry without removing it. The stack must not be
		 * empty, because Stack.pop then throws EmptyStackException; callers reach this only after
		 * a failing check has added its message.
		 */
		public String getTop() {
			String msg = m_stack.pop();
			m_stack.push(msg);
			return msg;
		}	
	}
	
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
				"com.cyroro.idldt.core.ui.properties_idl_project_build");
		
		GridLayout overallLayout = new GridLayout();
		overallLayout.numColumns = TOTAL_COLUMNS;
		overallLayout.marginHeight = 10;
		overallLayout.marginWidth = 10;
		composite.setLayout(overallLayout);
			
		alternateCreateBuildCommandComposite(composite);

		// Runs after every control exists, since it writes into all of them; false loads the
		// stored values rather than the defaults.
		populateDialog(false);
		return composite;
	}

	/**
	 * Example: with the save box ticked and a blank name, the save flag is false, so the page is
	 * marked invalid and the blank-name message becomes its error.
	 */
	protected void runMasterErrorCheck() {
		if(m_bRunCommandIsGood && m_bBuildCommandIsGood && m_bSaveFilenameIsGood) {
			setValid(true);
			setMessage(Messages.IDLProjectPropertyPage_IDLBuildProperties, SWT.NONE);
		}
		else {
			setValid(false);
			setMessage(m_errorStack.getTop(),ERROR);
		}
	}

	/**
	 * The old message is removed and the flag reset before testing, so a corrected name clears the
	 * error. A name of only spaces trims to length 0 and counts as missing.
	 */
	protected void checkSaveFilenameError() {
		m_bSaveFilenameIsGood = true;
		m_errorStack.removeError(Messages.IDLProjectPropertyPage_MustSpecifyASaveFileName);
		setMessage(Messages.IDLProjectPropertyPage_IDLBuildProperties, SWT.NONE);
		if(m_buttonCreateSaveFile.getSelection()) {
			if(m_textSaveFileName.getText().trim().length()==0) {
				m_errorStack.addError(Messages.IDLProjectPropertyPage_MustSpecifyASaveFileName);
				m_bSaveFilenameIsGood = false;
			}
		}
		
		runMasterErrorCheck();
	}
		
	
	/**
	 * This computes the width of the given number of characters in the given font in PIXELS
	 * 
	 * @param font
	 * @param chars
	 * @return the width in pixels
	 */
	private int convertWidthOfCharToPixels(Font font, int chars) {
	    // The metrics are read before the GC is disposed, and the conversion needs only their
	    // average character width. Example: an average of 7 pixels times 3 characters gives 21
	    // pixels.
	    GC gc= new GC(font.getDevice());
	    gc.setFont(font);
	    FontMetrics fm= gc.getFontMetrics();
	    // don't forget to remove the existing GC from memory.
	    gc.dispose();
		return Dialog.convertWidthInCharsToPixels(fm, chars);
		
	}
	
	private void alternateCreateBuildCommandComposite(Composite parent) {
		
		// Three characters of indent set the compile order link under the compile checkbox.
		int indentWidth = convertWidthOfCharToPixels(parent.getFont(), 3);

		Composite composite = new Composite(parent,  SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		composite.setLayoutData(gridData);
		GridLayout layout = new GridLayout(1,  true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		
		
		executeResetBeforeBuild = new Button(composite, SWT.CHECK);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		executeResetBeforeBuild.setLayoutData(gridData);
		executeResetBeforeBuild.setText(Messages.IDLProjectBuildPropertyPage_ExecuteResetBeforeBuildDescription);
		
		m_button_build_inOPS = new Button(composite, SWT.CHECK);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		m_button_build_inOPS.setLayoutData(gridData);
		m_button_build_inOPS.setText(Messages.IDLProjectPropertyPage_BuildSeparateSession);

		restoreReferencedProjects = new Button(composite, SWT.CHECK);
		restoreReferencedProjects.setText(Messages.IDLProjectBuildPropertyPage_RestoreReferencedSavedFilesDescription);
		GridData buildRefProjData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		restoreReferencedProjects.setLayoutData(buildRefProjData);
		
		Label separator = new Label(composite, SWT.SEPARATOR|SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true,false,1,1));

		Label preBuildLabel = new Label(composite, SWT.NONE);
		preBuildLabel.setText(Messages.IDLProjectBuildPropertyPage_PreCompileCommandDescription);
		GridData preBuildLabelData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		preBuildLabel.setLayoutData(preBuildLabelData);

		preBuildCommand = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
		GridData preBuildCmdData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		preBuildCommand.setLayoutData(preBuildCmdData);
		
		separator = new Label(composite, SWT.SEPARATOR|SWT.HORIZONTAL);
		gridData = new GridData(SWT.FILL,SWT.FILL, true,false,1,1); 	
		// The taller separator adds vertical space between groups of settings.
		gridData.heightHint=10;
		separator.setLayoutData(gridData);

		compileProjectFilesButton = new Button(composite, SWT.CHECK);
		compileProjectFilesButton.setText(Messages.IDLProjectBuildPropertyPage_CompileProjectFilesDescription);
		GridData compileFilesData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		compileProjectFilesButton.setLayoutData(compileFilesData);
		// Starts ticked; populateDialog replaces this with the stored value whenever properties
		// are found.
		compileProjectFilesButton.setSelection(true);
		
		compileOrderLink = new Link(composite, SWT.NONE);
		String linkText = Messages.IDLProjectBuildPropertyPage_CompileOrderLinkDesciption;
		// Wrapping the whole text in an anchor makes all of it clickable; the href is not used,
		// because the listener opens a fixed page.
		compileOrderLink.setText("<a href=\"unsed_url\">"+linkText+"</a>");
		compileOrderLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Casts the page's container to one that can open other pages, then switches it to
				// the compile order property page.
				IWorkbenchPreferenceContainer c = (IWorkbenchPreferenceContainer) IDLProjectBuildPropertyPage.this.getContainer();
				c.openPage("com.cyroro.idldt.ui.propertyPage.idl.compileorder", null); //$NON-NLS-1$
			}
		});
		GridData linkData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		linkData.horizontalIndent=indentWidth;
		compileOrderLink.setLayoutData(linkData);

		
		resolveAllFiles = new Button(composite, SWT.CHECK);
		GridData resolveOnErrorData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		resolveAllFiles.setText(Messages.IDLProjectBuildPropertyPage_ExecuteResolveAllDescription);
		resolveAllFiles.setLayoutData(resolveOnErrorData);

		separator = new Label(composite, SWT.SEPARATOR|SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true,false,1,1));
		
	
		Label postBuildLabel = new Label(composite, SWT.NONE);
		postBuildLabel.setText(Messages.IDLProjectBuildPropertyPage_PostCompileCommandDescription);
		GridData postBuildLabelData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		postBuildLabel.setLayoutData(postBuildLabelData);

		postBuildCommand = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
		GridData postBuildCmdData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		postBuildCommand.setLayoutData(postBuildCmdData);
		
		separator = new Label(composite, SWT.SEPARATOR|SWT.HORIZONTAL);
		gridData = new GridData(SWT.FILL,SWT.FILL, true,false,1,1); 	
		gridData.heightHint=10;
		separator.setLayoutData(gridData);
		
		createSaveFileProperties(composite);

		Label spacer = new Label(composite, SWT.NONE);
		GridData spacerLayout = new GridData(SWT.FILL, SWT.FILL, true, false,1, 1);
		spacer.setLayoutData(spacerLayout);
		
		generateBuildScriptButton = new Button(composite, SWT.NONE);
		generateBuildScriptButton.setText(Messages.IDLProjectBuildPropertyPage_CreateBuildScriptButtonText);
		generateBuildScriptButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) { 
				// Stores the current control values in the project properties before the script is
				// generated and shown.
				performOk();
				viewBuildScriptInEditor();
			}
		});
	}
	
	
	
	protected void viewBuildScriptInEditor() {
		
		// asyncExec runs this on the UI thread after the current selection event has finished.
		PlatformUI.getWorkbench().getDisplay().asyncExec(
		        new Runnable(){
		            public void run(){
		                
		        		IEditorInput input = new NonExistentProEditorInput();
		            	IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		            	try {
							page.openEditor(input, UIPlugin.ID_PRO_EDITOR);
		            	} catch (PartInitException e) {
		            	}
		            	// Expects the newly opened editor to be the active one and a text editor,
		            	// and takes the document it edits as the script's target.
		            	final ITextEditor editor = (ITextEditor) page.getActiveEditor();
						final IDocumentProvider provider = editor.getDocumentProvider();
						final IDocument doc = provider.getDocument(editor.getEditorInput());
						
						
						try {
							IDLProjectBuildCommandsGenerator g = new IDLProjectBuildCommandsGenerator(
									(IProject) getElement(), true);
							g.generateCommandsFullBuild();
							// Replacing zero characters at the document length appends; on an
							// empty document the script becomes its whole content.
							doc.replace(doc.getLength(), 0, g.getViewableScript());
						} catch (BadLocationException e) {
						}	
		            }
		        });
		
	}
	
	
	private void createSaveFileProperties(Composite parent) {

		Composite group = new Composite(parent, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1 ,1));
		GridLayout layout = new GridLayout(2 , false);
		layout.marginWidth = 0;
		group.setLayout(layout);

		m_buttonCreateSaveFile = createCheckbox(group, Messages.IDLProjectPropertyPage_CreateSaveFile);

		m_textSaveFileName =  new Text(group, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
		GridData gd2 = new GridData();
		gd2.horizontalAlignment = GridData.FILL;
		gd2.grabExcessHorizontalSpace = true;
		m_textSaveFileName.setLayoutData(gd2);
		m_textSaveFileName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkSaveFilenameError();
			}
		});

		final boolean bOpen = false;
		
		// add the "browse" capability for the save file
						
		IAdaptable obj = this.getElement();
		final IProject project = (IProject) obj;
		// The project's file system location is the folder the browse dialog starts in.
		final String startFilter = project.getLocation().toOSString();

		GridData gd3 = new GridData();
		gd3.horizontalAlignment = GridData.FILL;
		gd3.grabExcessHorizontalSpace = false;
					
		this.m_browseButton = new Button(group, SWT.NONE);
		m_browseButton.setText(Messages.IDLProjectPropertyPage_Browse);
		m_browseButton.setLayoutData(gd3);

		m_browseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.Selection:
						int flags = SWT.SAVE;
						FileDialog dialog = new FileDialog(m_browseButton.getShell(), flags);
						dialog.setText(Messages.IDLProjectPropertyPage_DialogTitleSaveFile);
						String filterPath = startFilter;
						dialog.setFilterPath(filterPath);
						String[] extensions = { "*.sav" };
						dialog.setFilterExtensions(extensions);
						// On cancel, getFileName returns an empty string, so the trimmed name has
						// length 0 and the text field is left unchanged.
						dialog.open();

						String name = dialog.getFileName().trim();
						if (name != null && name.length() > 0) {
							String path = dialog.getFilterPath();
							if (path != null) {

								String sep = System.getProperty("file.separator");
								// Example: filter path /home/u/proj and name out.sav give
								// /home/u/proj/out.sav where the separator is /.
								name= path + sep + name;

							}

							// Setting the text fires the modify listener, which checks the name
							// again.
							m_textSaveFileName.setText(name);

						}
					break;
				}
			}
		});
						
		
		// Enablement and the file name check follow every click; an unticked box clears the
		// check's error.
		m_buttonCreateSaveFile.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				setSaveFileEnablement();	
				checkSaveFilenameError();	
			}
		});

						
	}
	
	// control the enablement of the *save* related controls based on the state of the enablement of the
	//m_buttonCreateSaveFile checkbox
	protected void setSaveFileEnablement() {
		// The name field and browse button can be used only while the box is ticked.
		boolean createSaveFile = m_buttonCreateSaveFile.getSelection();
		m_textSaveFileName.setEnabled(createSaveFile);
		m_browseButton.setEnabled(createSaveFile);
	 	
	}
		
	private Button createCheckbox(Composite parent, String text) {
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = TOTAL_COLUMNS;

		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setLayoutData(gd);
		
		return button;
	}

	private void populateDialog(boolean useDefaults) {

		// If the project's properties cannot be read, the controls keep the state they were built
		// with.
		IDLProjectProperties props = getProperties(getProject());
		if (props != null) {
			
			boolean bBuildInOPS;
			boolean bCreateSaveFile;
			String saveFileName;
			boolean resolveDependencies;
			String preCompileCommand;
			String postCompileCommand;
			boolean restoreReferencedProjects1;
			boolean compileProjectFiles;
			boolean buildBeginsWithReset;
			
			
			if(useDefaults) {
				bBuildInOPS = props.isDefaultBuildInSeparateSession();
				bCreateSaveFile = props.isDefaultCreateSaveFile();
				saveFileName = props.getDefaultSaveFileOutputPath();
				resolveDependencies = props.getDefaultResolveDependencies();
				preCompileCommand = props.getDefaultPreCompileCommand();
				postCompileCommand = props.getDefaultPostCompileCommand();
				restoreReferencedProjects1 = props.getDefaultRestoreReferencedProjects();
				compileProjectFiles = props.getDefaultCompileProjectFiles();
				buildBeginsWithReset = props.getDefaultBuildExecuteResetSession();
			}
			else {
				bBuildInOPS = props.isBuildInSeparateSession();
				saveFileName = props.getSaveFileOutputPathWithoutDotSubstitution();
				bCreateSaveFile = props.isCreateSaveFile();
				resolveDependencies = props.getResolveDependencies();
				preCompileCommand = props.getPreCompileCommand();
				postCompileCommand = props.getPostCompileCommand();
				restoreReferencedProjects1 = props.getRestoreReferencedProjects();
				compileProjectFiles = props.getCompileProjectFiles();
				buildBeginsWithReset = props.isBuildBeginsWithReset();
			}
			
			// The checkbox is set before the text so that the modify listener fired by setText
			// checks the name against the right state. setSelection fires no selection event, so
			// enablement is updated by an explicit call.
			m_buttonCreateSaveFile.setSelection(bCreateSaveFile);
			setSaveFileEnablement();
			m_button_build_inOPS.setSelection(bBuildInOPS);
			m_textSaveFileName.setText(saveFileName);
	
			if(m_buttonCreateSaveFile.getSelection()) {
				checkSaveFilenameError();
			}
			preBuildCommand.setText(preCompileCommand);
			postBuildCommand.setText(postCompileCommand);
			
			executeResetBeforeBuild.setSelection(buildBeginsWithReset);
			restoreReferencedProjects.setSelection(restoreReferencedProjects1);
			
			compileProjectFilesButton.setSelection(compileProjectFiles);
			resolveAllFiles.setSelection(resolveDependencies);
		}
	}

	public void performHelp() {
		IDLHelpUtilities.helpTopic("BUILDPROPERTIES");
	}

	/*
	 * This is called when the workbench OK button is clicked
	 */
	@Override
	public boolean performOk() {	
		IProject project = getProject();
		IDLProjectProperties props = getProperties(project);
				
		if(props != null) {
			// Text fields are stored exactly as entered, without trimming.
			props.setBuildInSeparateSession(m_button_build_inOPS.getSelection());
			props.setCreateSaveFile(m_buttonCreateSaveFile.getSelection());
			props.setSaveFileOutputPath(m_textSaveFileName.getText());
			props.setResolveDependencies(resolveAllFiles.getSelection());
			props.setPreCompileCommand(preBuildCommand.getText());
			props.setPostCompileCommand(postBuildCommand.getText());
			
			props.setRestoreReferencedProjects(restoreReferencedProjects.getSelection());
			props.setCompileProjectFiles(compileProjectFilesButton.getSelection());
			props.setBuildBeginsWithReset(executeResetBeforeBuild.getSelection());
			IIPSProxy idl = IPS.proxy();
			IIDLProjectManager projectManager = idl.getProjectManager();
			
			projectManager.touch(project);
		}

		// PreferencePage.performOk returns true, which lets the dialog close.
		return super.performOk();
	}

	/**
	 * Returns null when the nature lookup throws CoreException; otherwise the nature is cast to
	 * IDLProjectNature.
	 */
	private IDLProjectProperties getProperties(IProject proj)  {
		IProjectNature nature= null;
		IDLProjectProperties props = null;
		try {
			nature = proj.getNature("com.cyroro.idldt.core.IDLNature");
			IDLProjectNature idlNature = (IDLProjectNature) nature;
			props = idlNature.getIDLProjectProperties();
		}
		catch(CoreException e) {
		}
		return props;
	}
	
	/**
	 * The element is cast directly, so the page must be shown for projects.
	 */
	private IProject getProject() {
		return (IProject) getElement();
	}

	@Override
	protected void performDefaults() {
		
		IDLProjectProperties props = getProperties(getProject());
		if(props != null) {
			// Defaults fill the controls only; nothing is stored until performOk.
			populateDialog(true);
		}
		super.performDefaults();
	}

	
}
