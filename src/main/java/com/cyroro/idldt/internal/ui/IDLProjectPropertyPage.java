/*
 * Edits an IDL project's run settings: whether the project is on the IDL path, whether a run
 * begins with a reset session and with a build, and the run command text. The page builds its
 * checkboxes and a run-command group, then fills them from the project's IDLProjectProperties,
 * which come from the project's IDL nature. Each edit of the run command revalidates it. An empty
 * command adds a message to the error stack and marks the page invalid. performOk writes the
 * widget values back to the properties and touches the project through the project manager, and
 * performDefaults refills the widgets from the default values.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectProperties;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.Messages;

import java.util.Stack;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.PropertyPage;

@SuppressWarnings("nls")
public class IDLProjectPropertyPage extends PropertyPage {

	// ------------------------
	// Constants
	// ------------------------
	private static final int TOTAL_COLUMNS = 5;

	// ------------------------
	// Members
	// ------------------------
	private Button m_button_runBeginsWithReset;
	/**
	 * Text field for the run command; every modification re-runs checkRunCommandError.
	 */
	private Text m_textRunCommand;
	private Button m_buttonProjectOnIDLPath;
	private Button m_buttonRunBeginsWithBuild;
	
	// -- error checking/display fields
	private boolean m_bRunCommandIsGood = true;
	private boolean m_bBuildCommandIsGood = true;
	private boolean m_bSaveFilenameIsGood = true;
	/**
	 * Holds the messages of the current validation failures; the page shows whichever message was
	 * added most recently and is still present.
	 */
	private ErrorStack m_errorStack = new ErrorStack();

	/**
	 * Implementation of an error stack.
	 */
	protected class ErrorStack {
		
		// -------------------------------------------------------------------------
		// Member Vars
		// -------------------------------------------------------------------------
		private Stack<String> m_stack = new Stack<String>();
		
		// -------------------------------------------------------------------------
		// Public Methods
		// -------------------------------------------------------------------------
		public void addError(String msg) {
			// Duplicates are ignored, so a message is stored at most once and a single removeError
			// clears it.
			if (m_stack.contains(msg)) {
				return;
			}
			m_stack.add(msg);
		}
		
		/**
		 * Removing a message that is not stored leaves the stack unchanged.
		 */
		public void removeError(String msg) {
			if (m_stack.contains(msg)) {
				m_stack.remove(msg);
			}
		}
		
		public String getTop( ) {
			// Peeks by popping and pushing the same message back, returning the most recently
			// added message without removing it. The stack must be non-empty; runMasterErrorCheck
			// calls this only when a flag is false, and a false run-command flag is always set
			// together with its message.
			String msg = m_stack.pop();
			m_stack.push(msg);
			return msg;
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		// Create this composite and set the layout
		Composite composite = new Composite(parent, SWT.NONE);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.cyroro.idldt.core.ui.properties_idl_project");
		GridLayout overallLayout = new GridLayout();
		// Every checkbox and the run-command group span all five columns, so each takes a full row
		// and they stack vertically.
		overallLayout.numColumns = TOTAL_COLUMNS;
		overallLayout.marginHeight = 10;
		overallLayout.marginWidth = 10;
		composite.setLayout(overallLayout);
		
		// Create left side components
		m_buttonProjectOnIDLPath = createCheckbox(composite,	Messages.IDLProjectPropertyPage_OnPath);
		
		// Middle components
		createRunCommandComposite(composite);
		
		// Populate the dialog using the earlier values (if any)
		populateDialog(false);
		// populateDialog must run after the widgets exist, because it writes straight into them.
		return composite;
	}
	
	// ------------------------------------------------------------
	/**
	 * Created the Run Commands sub-panel
	 **/
	// ------------------------------------------------------------
	private void createRunCommandComposite(Composite parent) {
		// The group's default single-column GridLayout stacks its two checkboxes, the text field
		// and the link.
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout());
		group.setText(Messages.IDLProjectPropertyPage_RunCommand);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;		
		gridData.horizontalSpan = 5;
		group.setLayoutData(gridData);
		
		// execute resetsession before run
		m_button_runBeginsWithReset = createCheckbox(group, Messages.IDLProjectPropertyPage_ExecuteRunBeforeBuild);
		
		// execute compile order build before run
		m_buttonRunBeginsWithBuild	= createCheckbox(group, Messages.IDLProjectPropertyPage_ProjectBuildBeforeRunCommand);
		
		GridData gd2 = new GridData();
		gd2.horizontalAlignment = GridData.FILL;
		gd2.grabExcessHorizontalSpace = true;
		m_textRunCommand = new Text(group, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
		m_textRunCommand.setLayoutData(gd2);
		// SWT also fires this listener for setText, so the value loaded by populateDialog is
		// validated immediately, not only on user typing.
		m_textRunCommand.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				checkRunCommandError();				
			}
		});
		
		// add compile-on-save preference link
		Link link = new Link(group, SWT.NONE);
		String linkText = Messages.IDLProjectPropertyPage_SeeCompileOnSavePreference;
		// Wrapping the text in an anchor makes the Link show it as a hyperlink; the href is never
		// read, because the selection listener opens the preference page directly.
		link.setText("<a href=\"unsed_url\">" + linkText  + "</a>");
		link.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String pageId = "com.cyroro.idldt.ui.preferencePage.editor";
				String[] displayIds = {pageId};
				// Passing only pageId as the display list restricts the dialog to that single
				// preference page.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(link.getShell(), pageId, displayIds, null);
				dialog.open();
			}
		});
	}
	
	// ------------------------------------------------------------
	/**
	 * Run the error checks forcing the error message on the page to
	 * represent the most recent error on the stack.
	 **/
	// ------------------------------------------------------------
	protected void runMasterErrorCheck() {
		// The page is valid only while all three flags are true; otherwise the top message of the
		// error stack becomes the page's error.
		if (m_bRunCommandIsGood &&
			m_bBuildCommandIsGood &&
			m_bSaveFilenameIsGood) {
			setValid(true);
			setMessage(Messages.IDLProjectPropertyPage_IDLProjectProperties, PropertyPage.NONE);
		} else {
			setValid(false);
			setMessage(m_errorStack.getTop(), PropertyPage.ERROR);
		}
	}

	// ------------------------------------------------------------
	/**
	 * Check the Run Command for valid input. Set the live-update 
	 * error message(s) in the page.
	 **/
	// ------------------------------------------------------------
	protected void checkRunCommandError() {
		// The flag is reset and any earlier message removed before retesting, so fixing the text
		// clears the error. For example, "  " trims to length 0, which adds the message, sets the
		// flag false and makes the page invalid.
		m_bRunCommandIsGood = true;
		
		m_errorStack.removeError(Messages.IDLProjectPropertyPage_MustSpecifyAProjectRunCommand);
		if (m_textRunCommand.getText().trim().length() == 0) {
			m_errorStack.addError(Messages.IDLProjectPropertyPage_MustSpecifyAProjectRunCommand);
			m_bRunCommandIsGood = false;
		}
			
		runMasterErrorCheck();
	}

	/**
	 * Creates a check button that fills the width and spans five columns of its parent's grid.
	 */
	private Button createCheckbox(Composite parent, String text) {
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 5;
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setLayoutData(gd);
		return button;
	}

	// ------------------------------------------------------------
	/**
	 * Populates the dialog using the values from the properties.
	 * 
	 * @param useDefaults 
	 * 			If this parameter is true, the default properties will be used
	 * 			to populate the dialog.  If it is false, the 'real' properties
	 * 			will be used.
	 * @category accessor
	 */
	// ------------------------------------------------------------
	private void populateDialog(boolean useDefaults) {
		// These locals are used only when properties exist; if getProperties returns null, the
		// widgets keep their current state.
		boolean bOnPath = true;
		String runCommand = "";
		boolean bRunBeginsWithBuild = false;
		boolean bRunBeginsWithReset = false;
		
		IDLProjectProperties props = getProperties(getProject());
		if( props != null ) {
			// useDefaults picks the default getters, so performDefaults can refill the page
			// without changing the saved properties.
			if (useDefaults) {
				bOnPath = props.isDefaultProjectPathManaged();
				runCommand =  props.getDefaultRunCommand();
				bRunBeginsWithBuild = props.getDefaultRunBeginsWithBuild();
				bRunBeginsWithReset = props.getDefaultRunExecuteResetSession();
			} else {
				bOnPath = props.isProjectPathManaged();
				runCommand = props.getRunCommand();
				bRunBeginsWithBuild = props.getRunBeginsWithBuild();
				bRunBeginsWithReset = props.isRunBeginsWithReset();
			}
			
			m_button_runBeginsWithReset.setSelection(bRunBeginsWithReset);
			m_buttonProjectOnIDLPath.setSelection(bOnPath);
			m_buttonRunBeginsWithBuild.setSelection(bRunBeginsWithBuild);
			// This setText triggers the modify listener, which re-runs validation against the
			// loaded command.
			m_textRunCommand.setText( runCommand );
		}
	}

	@Override
	public void performHelp() {
		IDLHelpUtilities.helpTopic("PROJECTPROPERTIES");
	}

	/**
	 * Set the options to those specified by the user.
	 */
	@Override
	public boolean performOk() {
		// Nothing is written or touched when the project has no IDL properties; the superclass
		// result is returned either way.
		IProject project = getProject();
		IDLProjectProperties props = getProperties(project);
		if( props != null ) {
			props.setProjectPathManagement( m_buttonProjectOnIDLPath.getSelection() );
			props.setRunBeginsWithReset( m_button_runBeginsWithReset.getSelection() );
			props.setRunCommand( m_textRunCommand.getText() );
			props.setRunBeginsWithBuild( m_buttonRunBeginsWithBuild.getSelection() );
			
			// After the properties are set, the project is passed to the project manager's touch
			// through the IPS proxy.
			IIPSProxy idl = IPS.proxy();
			IIDLProjectManager projectManager = idl.getProjectManager();
			projectManager.touch(project);
		}
		return super.performOk();
	}
	
	// ------------------------------------------------------------
	/**
	 * Get the IDLProject properties (this should exist by the time
	 * you get here).
	 **/
	// ------------------------------------------------------------
	private IDLProjectProperties getProperties(IProject proj) {
		IDLProjectProperties props = null;
		IDLProjectNature nature = null;
		try {
			// Looks up the IDL nature by its ID; a CoreException yields null, and every caller
			// skips its work on null.
			nature = (IDLProjectNature) proj.getNature("com.cyroro.idldt.core.IDLNature");
			props = nature.getIDLProjectProperties();
		} catch (CoreException e) {
			props = null;
		}
		return props;
	}

	// ------------------------------------------------------------
	/**
	 * Get the active project (directly from framework)
	 **/
	// ------------------------------------------------------------
	private IProject getProject() {
		// The element this page was opened on is cast to IProject.
		return (IProject) getElement();
	}
	
	// ------------------------------------------------------------
	/**
	 * Handle defaults (implementing abstract class)...
	 */
	// ------------------------------------------------------------
	@Override
	protected void performDefaults() {
		IDLProjectProperties props = getProperties(getProject());
		if( props != null ) {
			// Only the widgets change here; the defaults reach the properties only if performOk
			// runs later.
			populateDialog(true);
		}
		super.performDefaults();
	}
}
