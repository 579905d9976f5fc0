package com.cyroro.idldt.featurewizard;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectPluginProperties;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;
import org.osgi.framework.Version;

/**
 * This class contains the GUI that represents the Plugin Properties controls
 * that exist on the registration page of the plugin wizard and on the FEATURE
 * properties page.
 */
public class PluginPropertiesGUI {
	// Different uses of these class invoke will either be from the feature properties
	// page, or will be from the plugin wizard page (registration page) wherein
	// additional options exist in the GUI.
	public static int PLUGIN_PROPERTIES_PAGE = 0;
	public static int PLUGIN_WIZARD_PAGE     = 1;
	// Limit text to 2k characters
	static int TEXT_CHAR_LIMIT = 2048;
	
	private IDLProjectPluginProperties props;
	private Text featureID;
	private Text featureName;
	private Text featureVersion;
	private Text featureProvider;
	private Text updateSiteURL;
	private Text updateSiteName;
	Text featureDescription;
	Text featureCopyright;
	Text featureLicense;
	Text outputLocation;
	Composite composite;
	CTabFolder tabFolder;
	Button browseButton;
	Button importButton;
	
	private int pageType;
	private DialogPage parentPage;
	
	IDialogSettings dialogSettings;
	public static String PPG_IMPORT_DIR = "PPG_IMPORT_DIR";
	public static String PPG_SECTION_NAME = "PLUGIN_PROPERTIES_GUI";
	
	class CallValidateListener implements ModifyListener {
    	public void modifyText(ModifyEvent e) {
    		performPageValidation();
    	}
	}
	
	class EnterKeyToTabTraverseListener implements TraverseListener {
    	public void keyTraversed(TraverseEvent e) {
    		// Only a plain Enter is remapped; Enter with a modifier such as Ctrl keeps its default
    		// behaviour. The multi-line tab fields never get this listener, so Enter still inserts
    		// a newline there.
    		if (e.detail == SWT.TRAVERSE_RETURN && e.stateMask == 0) {
    		    e.detail = SWT.TRAVERSE_TAB_NEXT;
    		}
    	}
	}
	
	class GUIFocusListener implements FocusListener {
	    public void focusGained( FocusEvent e )
	    {
	        // Every listener of this kind is attached to a Text, and selecting all on focus lets
	        // typing replace the whole value.
	        if( e.getSource() instanceof Text ) {
	        	Text text = (Text)e.getSource();
	            text.selectAll();
	        }
	    }
	    
	    public void focusLost( FocusEvent e )
	    { }
	}
	
	/**
	 * Constructor
	 * 
	 * @param proj
	 * @param type
	 * @param page
	 */
	public PluginPropertiesGUI( IProject proj, int type, DialogPage page ) {
		props = getFeatureProperties( proj );
		parentPage = page;
		// Any type other than PLUGIN_PROPERTIES_PAGE is treated as the wizard page. Only the
		// wizard page gets a title and description here.
		if( type == PLUGIN_PROPERTIES_PAGE ) {
			pageType = PLUGIN_PROPERTIES_PAGE;
		}
		else {
			pageType = PLUGIN_WIZARD_PAGE;
			parentPage.setTitle(Messages.IDLPluginWizard_Page1Title);
			parentPage.setDescription(Messages.IDLPluginWizard_Description);
		}
		dialogSettings = UIPlugin.getDefault().getDialogSettings();
		// Creates the dialog-settings section that selectFile reads and writes the import
		// directory in.
		dialogSettings.addNewSection(PPG_SECTION_NAME);
	}
	
	/**
	 * getFeatureProperties
	 * Get the feature properties from the project's IDL nature
	 * 
	 * @param proj
	 * @return props, or null if they cannot be obtained
	 */
	protected IDLProjectPluginProperties getFeatureProperties( IProject proj ) {
		IDLProjectNature     nature = null;
		IDLProjectPluginProperties featureProps = null;
		try {
			// Any failure, whether a CoreException or a runtime exception from the cast or the
			// call on the nature, leaves props null. populateValues, savePropertyChanges and
			// populateDefaultValues then do nothing.
			nature = (IDLProjectNature) proj.getNature("com.cyroro.idldt.core.IDLNature");
			featureProps = nature.getIDLProjectFeatureProperties(); 
		} catch (CoreException ce) {
			featureProps = null;
		} catch (Exception e ) {
			featureProps = null;
		}
		return featureProps;
	}
	
	/**
	 * createControl
	 * 
	 * We create the GUI here.  If the page in question is the plugin properties page,
	 * we pass in a null ptr for the output location.
	 * 
	 * @param parent
	 */
	public Composite createControl(Composite parent)
    {
		
    	composite = new Composite(parent, SWT.NONE);
    	
    	if(isPluginWizardPage()) {
			 PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
			    		"com.cyroro.idldt.core.ui." + "wizard_plugin"); //$NON-NLS-1$			
		}
		else {
			 PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
			    		"com.cyroro.idldt.core.ui." + "plugin_properties_idl_project"); //$NON-NLS-1$		
		}
    	
		GridLayout overallLayout = new GridLayout();
		overallLayout.marginHeight = 5;
		overallLayout.marginWidth = 5;
		composite.setLayout(overallLayout);
		
		// Feature properties section
		createFeaturePropertiesGroup(composite);
		
		// Update site properties section
		createUpdateSitePropertiesGroup( composite );

		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		composite.setLayoutData(gridData);

		// Description, copyright & license
		GridLayout areaLayout = new GridLayout();
		areaLayout.marginHeight = 10;
		areaLayout.marginWidth = 10;
		composite.setLayout(areaLayout);
		createTabArea(composite);
		
		// If this is for the wizard page, create the outputlocation group
		if( isPluginWizardPage() ) {
			createOutputLocationText(composite);
			setBrowseButtonListener();
		}
		else {
			// A null outputLocation marks the properties page. Every later use of the field checks
			// for null first.
			outputLocation = null;
		}

		// Fill the GUI fields with values and set up listeners
		populateValues();
		// Only the wizard page has an output location. Here an empty path starts the page as
		// incomplete, without a full validation.
		if( outputLocation != null ) {
			setPageComplete( !outputLocation.getText().equals("") );
		}
        // The listeners are attached only after populateValues, so filling the fields does not run
        // performPageValidation. Until the user edits a field, page completeness depends only on
        // the check above.
        setUpModifyListeners();
        setUpFocusListeners();
        setUpEnterKeyTraversalListeners();
		return composite;
    }
	
	/**
	 * getPageType
	 * 
	 * @return pageType
	 */
	public int getPageType() {
		return this.pageType;
	}
	
	/**
	 * isPluginPropsPage
	 * 
	 * @return true if page is the plugin properties page
	 */
	public boolean isPluginPropsPage() {
		if( getPageType() == PLUGIN_PROPERTIES_PAGE ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * isPluginWizardPage
	 * 
	 * @return true if page is the feature wizard page. 
	 */
	public boolean isPluginWizardPage() {
		if( getPageType() == PLUGIN_WIZARD_PAGE ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * setUpEnterKeyTraversalListeners
	 * 
	 * Remap the enter key to a tab key in the single line fields, so that the enter key
	 * moves to the next field.
	 */
	private void setUpEnterKeyTraversalListeners() {
		featureID.addTraverseListener(new EnterKeyToTabTraverseListener());
		featureName.addTraverseListener(new EnterKeyToTabTraverseListener());
		featureVersion.addTraverseListener(new EnterKeyToTabTraverseListener());
		featureProvider.addTraverseListener(new EnterKeyToTabTraverseListener());
		updateSiteName.addTraverseListener(new EnterKeyToTabTraverseListener());
		updateSiteURL.addTraverseListener(new EnterKeyToTabTraverseListener());
	}
	
	/**
	 * setUpModifyListeners
	 * 
	 * Set up the modify listeners
	 */
	private void setUpModifyListeners() {
		featureID.addModifyListener(new CallValidateListener());
		featureVersion.addModifyListener(new CallValidateListener());
		featureDescription.addModifyListener(new CallValidateListener());
		featureCopyright.addModifyListener(new CallValidateListener());
		featureLicense.addModifyListener(new CallValidateListener());
		if( outputLocation != null ) {
			outputLocation.addModifyListener(new CallValidateListener());
		}
	}
	
	private void setUpFocusListeners() {
		featureID.addFocusListener(new GUIFocusListener());
		featureName.addFocusListener(new GUIFocusListener());
		featureVersion.addFocusListener(new GUIFocusListener());
		featureProvider.addFocusListener(new GUIFocusListener());
		updateSiteURL.addFocusListener(new GUIFocusListener());
		updateSiteName.addFocusListener(new GUIFocusListener());
		featureDescription.addFocusListener(new GUIFocusListener());
		featureCopyright.addFocusListener(new GUIFocusListener());
		featureLicense.addFocusListener(new GUIFocusListener());
		if( outputLocation != null )
			outputLocation.addFocusListener(new GUIFocusListener());
	}
	
	/**
	 * setPageComplete
	 * 
	 * @param complete
	 */
	private void setPageComplete(boolean complete) {
		// This is a no-op on a PropertyPage, just as setValid is a no-op on a WizardPage.
		// Validation calls both so that either kind of parent page is updated.
		if( parentPage instanceof WizardPage ) {
			((WizardPage)parentPage).setPageComplete(complete);
		}
	}
	
	/**
	 * setMessage
	 * 
	 * @param message
	 * @param type
	 */
	public void setMessage(String message, int type) {
		parentPage.setMessage(message, type);
	}
	
	/**
	 * setValid
	 * 
	 * @param valid
	 */
	public void setValid(boolean valid) {
		if( parentPage instanceof PropertyPage ) {
			((PropertyPage)parentPage).setValid(valid);
		}
	}
	
	/**
	 * performPageValidation
	 * 
	 * Perform page validation.
	 */
	void performPageValidation() {
		// Validate ID
		if (isFeatureIDValid() == false) {
			setMessage(Messages.IDLProjectFeaturePage_IDLInvalidFeatureId,
					IMessageProvider.ERROR);
			setPageComplete(false);
			setValid(false);
			return;
		}

		// Validate version
		if (isFeatureVersionValid() == false) {
			setMessage(Messages.IDLProjectFeaturePage_IDLInvalidFeatureVersion,
					IMessageProvider.ERROR);
			
			setPageComplete(false);
			setValid(false);
			return;
		}
		
		// Whitespace-only text counts as empty because of the trim.
		if( featureDescription.getText().trim().equals("") ) {
			setMessage( Messages.IDLPluginWizard_DescriptionErrorMsg,
					    IMessageProvider.ERROR );
			setPageComplete(false);
			setValid(false);
			return;
		}
		
		if( featureCopyright.getText().trim().equals("") ) {
			setMessage( Messages.IDLPluginWizard_CopyrightErrorMsg,
					    IMessageProvider.ERROR );
			setPageComplete(false);
			setValid(false);
			return;
		}
		
		if( featureLicense.getText().trim().equals("") ) {
			setMessage( Messages.IDLPluginWizard_LicenseErrorMsg,
					    IMessageProvider.ERROR);
			setPageComplete(false);
			setValid(false);
			return;
		}
		
		// setValid(false) is not called here. That has no effect because outputLocation exists
		// only on the wizard page, where setValid does nothing.
		if( outputLocation != null ) {
			String filename = outputLocation.getText();
			File file = new File( filename );
			// The path must name an existing directory; a path to a regular file is rejected too.
			if( !file.exists() || !file.isDirectory() ) {
				setMessage(Messages.IDLPluginWizard_IDLInvalidDir, IMessageProvider.ERROR);
				setPageComplete(false);
				return;
			}
		}
		
		// A null message clears any earlier error from the page.
		setMessage(null, IMessageProvider.NONE);
		setPageComplete(true);
		setValid(true);
	}
	
	/**
	 * isFeatureIDValid
	 * 
	 * Validate the feature ID
	 * 
	 * @return true if valid
	 */
	private boolean isFeatureIDValid() {
		// The whole text must match: one or more segments of letters, digits or underscores,
		// joined by single dots. "com.example_1.feature" passes, while "a..b", ".a", "a.", "my-id"
		// and the empty string fail.
		String regex = "([a-zA-Z0-9_]+)(\\.[a-zA-Z0-9_]+)*";
		String id = featureID.getText();
		return id.matches(regex);
	}

	/**
	 * isFeatureVersionValid
	 * 
	 * Validate the feature version
	 * 
	 * @return true if version is valid
	 */
	private boolean isFeatureVersionValid() {
		boolean valid = false;

		try {
			// OSGi versions take the form major[.minor[.micro[.qualifier]]] with numeric major,
			// minor and micro parts. "1", "1.2.3" and "1.0.0.v1" parse, while "1.a" throws.
			Version.parseVersion(this.featureVersion.getText());
			valid = true;
		} catch (IllegalArgumentException e) {
			valid = false;
		}
		
		// Ban empty string
		if (featureVersion.getText().equals("")) {
			valid = false;
		}

		return valid;
	}
	
	/**
     * Creates a pixel value given a font and a number of characters.
     * 
     * @param pref
     *            A font.
     * @param chars
     *            The number of characters.
     * @return The calculated value.
     */
    private int convertWidthOfCharToPixels ( final Font pref, final int chars )
	{
		int pix = 0;
		// The GC is created only to read font metrics and must be disposed to release its native
		// resource.
		GC gc = new GC(pref.getDevice());
		gc.setFont(pref);
		FontMetrics fm = gc.getFontMetrics();
		// The width comes from the font's average character width. With an average width of 7
		// pixels, 45 characters gives 315 pixels.
		pix = Dialog.convertWidthInCharsToPixels(fm, chars);
		gc.dispose();
		return pix;
	}
    
    /**
     * @param parent
     */
    private void createTabArea(Composite parent) {    	
    	Group group = new Group(parent, SWT.NONE);
    	group.setLayout( new GridLayout() );
		
		GridData tabData = new GridData( GridData.FILL_BOTH );
		tabData.widthHint = convertWidthOfCharToPixels( group.getFont(), 45 );
		
    	// setSimple(false) gives the tabs curved rather than square corners.
    	tabFolder = new CTabFolder(group, SWT.NONE);
    	tabFolder.setLayoutData(tabData);
    	tabFolder.setSimple(false);

    	// Description
    	CTabItem item = new CTabItem(tabFolder, SWT.NONE);
    	item.setText(Messages.IDLProjectFeaturePropertyPage_DescriptionLabel);
    	Composite comp = new Composite(tabFolder, SWT.NONE);
    	comp.setLayout(new FillLayout());
    	featureDescription = new Text(comp, SWT.WRAP | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER | SWT.LEFT);
    	featureDescription.setTextLimit(TEXT_CHAR_LIMIT);
    	item.setControl(comp);
    	
    	// Copyright
    	item = new CTabItem(tabFolder, SWT.NONE);
    	item.setText(Messages.IDLProjectFeaturePropertyPage_CopyrightLabel);
    	comp = new Composite(tabFolder, SWT.NONE);
    	comp.setLayout(new FillLayout());
    	featureCopyright = new Text(comp, SWT.WRAP | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER | SWT.LEFT);
    	featureCopyright.setTextLimit(TEXT_CHAR_LIMIT);
    	item.setControl(comp);
    	
    	// License
    	item = new CTabItem(tabFolder, SWT.NONE);
    	item.setText(Messages.IDLProjectFeaturePropertyPage_LicenseLabel);
    	comp = new Composite(tabFolder, SWT.NONE);
    	comp.setLayout(new FillLayout());
    	featureLicense = new Text(comp, SWT.WRAP | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER | SWT.LEFT);
    	featureLicense.setTextLimit(TEXT_CHAR_LIMIT);
    	item.setControl(comp);
    	
    	// Selects the Description tab first, which is index 0 in the import switch.
    	tabFolder.setSelection(0);
    	
    	// Import data from a file
    	importButton = new Button(group, SWT.NONE);
    	importButton.setText(Messages.PluginProperties_ImportButtonText);
    	importButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
    	setImportButtonListener();
    	
    	GridData gd = new GridData( GridData.FILL_HORIZONTAL );
		// This reserves room for about 14 lines of text. For example, a 15-pixel font height gives
		// a 210-pixel group.
		gd.heightHint = getTextFontHeight(featureLicense) * 14;
    	group.setLayoutData(gd);
    }
    
    /**
     * Fill the entry fields of the GUI with values from the project
     * plugin properties
     */
    public void populateValues() {
    	if( props != null) {
    		if( outputLocation != null ) {
    			outputLocation.setText(props.getFeatureOutputLocation());
    		}
    		featureID.setText(props.getFeatureID());
    		featureName.setText(props.getFeatureName());
    		featureVersion.setText(props.getFeatureVersion());
    		featureProvider.setText(props.getFeatureProvider());
    		updateSiteURL.setText(props.getFeatureUpdateURL());
    		updateSiteName.setText(props.getFeatureUpdateSiteName());
    		featureDescription.setText(props.getFeatureDescription());
    		featureCopyright.setText(props.getFeatureCopyright());
    		featureLicense.setText(props.getFeatureLicense());
    	}
    }

    /**
     * @param text
     * @return height of font in text
     */
    private int getTextFontHeight(Text text) {
    	// The GC is disposed before returning, and only the height value read from the metrics is
    	// used.
    	GC gc = new GC(text);
		gc.setFont(text.getFont());
		FontMetrics metrics = gc.getFontMetrics();
		gc.dispose();
		return metrics.getHeight(); 
    }
    
	/**
	 * createFeaturePropertiesGroup
	 * 
	 * Create the feature properties section of the UI.
	 * 
	 * @param parent
	 */
	private void createFeaturePropertiesGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.IDLProjectFeaturePropertyPage_FeatureLabel);
		GridData gridData = new GridData();
		
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		
		group.setLayoutData(gridData);
		GridLayout overallLayout = new GridLayout();
		overallLayout.numColumns = 3;	
		overallLayout.marginHeight = 5;
		overallLayout.marginWidth = 5;
		group.setLayout(overallLayout);
		
		featureID      = createStringPropertyGUI( group, Messages.IDLProjectFeaturePropertyPage_IdLabel );
		featureName    = createStringPropertyGUI( group, Messages.IDLProjectFeaturePropertyPage_NameLabel );
		featureVersion = createStringPropertyGUI( group, Messages.IDLProjectFeaturePropertyPage_VersionLabel );
		featureProvider = createStringPropertyGUI( group, Messages.IDLProjectFeaturePropertyPage_ProviderLabel );
	}
	
	/**
	 * createUpdateSitePropertiesGroup
	 * 
	 * Creates the update site properties section of the UI
	 * 
	 * @param parent
	 */
	private void createUpdateSitePropertiesGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.IDLProjectFeaturePropertyPage_UpdateSiteLabel);
		GridData gridData = new GridData();
		
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		
		group.setLayoutData(gridData);
		GridLayout overallLayout = new GridLayout();
		overallLayout.numColumns = 3;	
		overallLayout.marginHeight = 5;
		overallLayout.marginWidth = 5;
		group.setLayout(overallLayout);
		
		updateSiteName = createStringPropertyGUI( group, Messages.IDLProjectFeaturePropertyPage_UpdateSiteNameLabel );
		updateSiteURL  = createStringPropertyGUI( group, Messages.IDLProjectFeaturePropertyPage_UpdateSiteUrlLabel );
	}
	
	/**
	 * createStringPropertyGUI
	 * 
	 * This is a common helper function for creating a label and text box GUI field.
	 * 
	 * @param parent
	 * @param labelText
	 */
	private Text createStringPropertyGUI( Composite parent, String labelText ) {
			
		
		GridData singleLineFill = new GridData();
		singleLineFill.horizontalAlignment = GridData.FILL;
		// The groups use a three-column grid. The label takes one column and the text spans the
		// other two, so each call fills exactly one row.
		singleLineFill.horizontalSpan = 2;
		singleLineFill.grabExcessHorizontalSpace = true;
		
		Label label = new Label( parent, SWT.NONE );
		label.setText( labelText );
		
		Text text = new Text( parent, SWT.SINGLE | SWT.BORDER | SWT.LEFT );
		text.setLayoutData(singleLineFill);
		return text;
	}
	
	/**
	 * createOutputLocationText
	 * 
	 * This function creates the output location part of the GUI
	 * 
	 * @param parent
	 */
	private void createOutputLocationText(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.IDLPluginWizard_OuputLocationLabel);
		
		GridData groupData = new GridData( GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL );
		groupData.horizontalSpan = 4;
		
		group.setLayoutData(groupData);
		
		// Five equal columns, with the text spanning four and the Browse button in the last, so
		// the button gets one fifth of the width.
		group.setLayout(new GridLayout(5, true));
		
		GridData textGridData = new GridData( GridData.FILL_HORIZONTAL );
		textGridData.horizontalSpan = 4;
		
		outputLocation = new Text( group, SWT.SINGLE | SWT.BORDER | SWT.LEFT );
		outputLocation.setLayoutData( textGridData );
		
		GridData buttonGridData = new GridData( GridData.FILL_HORIZONTAL );
		
		browseButton = new Button( group, SWT.NONE );
		browseButton.setText(Messages.IDLProjectPropertyPage_Browse);
		browseButton.setLayoutData( buttonGridData );
	}
	
	/**
	 * setImportButtonListener
	 * 
	 * This handler is for the "Import" button. When invoked, a dialog opens to allow the
	 * user to find a file from which the data is imported. The data is imported to the tab
	 * that is currently selected; whether it be Description, Copyright, or License.
	 */
	private void setImportButtonListener() {
		importButton.addListener(SWT.Selection, new Listener() {
			private String selectedFile = "";
			private String data;
			public void  handleEvent(Event event) {
				// The steps run in order: pick a file, read it into data, then copy data into the
				// selected tab.
				selectedFile = "";
				data = null;
				selectFile();
				importFile();
				setText();
			}
			
			private void importFile() {
				File file = new File(selectedFile);
				if(!file.exists() || !file.isFile()) {
					return;
				}
				
				// Read a single chunk of at most TEXT_CHAR_LIMIT characters from the file.
				InputStreamReader isr;
				FileInputStream   fis;
				try {
					StringWriter sw = new StringWriter();
					fis = new FileInputStream(file);
					isr = new InputStreamReader(fis);
					int nRead = 0;
					char buffer[] = new char[TEXT_CHAR_LIMIT];
					// An empty file makes read return -1, so nothing is written and data becomes
					// "", which then clears the selected tab. Only this one read is made, so the
					// buffer size caps the import at TEXT_CHAR_LIMIT characters, the same limit
					// the tab text fields use.
					if ((nRead = isr.read(buffer, 0, buffer.length)) > 0) {
						sw.write(buffer, 0, nRead);
					}
					// data holds the text read on this click and stays null if no read succeeds.
					data = sw.toString();
					isr.close();
				}
				catch( IOException e ) {
					// Record the error in the log file, and display the error in a dialog box
					IStatus status = new Status( IStatus.ERROR, "com.cyroro.idldt.core", IStatus.OK, 
							Messages.PluginProperties_FileReadError + ": " + selectedFile + "\n" + e.getLocalizedMessage(), e);
					IDLDTCorePlugin.getDefault().getLog().log(status);
	    			
	    			ErrorDialog.openError(composite.getShell(),
	    					Messages.PluginProperties_FileReadError, 
	    					Messages.PluginProperties_ImportErrorMessage, 
	    					status);
				}
			}
			
			private void setText() {
				if( data != null ) {
					switch (tabFolder.getSelectionIndex()) {
					    case 0:
					    {
					    	featureDescription.setText(data);
					    	break;
					    }
					    case 1:
					    {
					    	featureCopyright.setText(data);
					    	break;
					    }
					    case 2:
					    {
					    	featureLicense.setText(data);
					    	break;
					    }
					}
				}
			}
			private void selectFile() {
				FileDialog dialog = new FileDialog (importButton.getShell());
				String[] extensions = new String[]{"*.txt", "*.*"};  //$NON-NLS-1$ 
				
				// This relies on the constructor having added the section. The key is null until a
				// file has been picked once, and then the dialog starts in the user's home
				// directory.
				String initialDir = dialogSettings.getSection(PPG_SECTION_NAME).get(PPG_IMPORT_DIR);
				dialog.setText(Messages.PPC_FileBrowse_SelectFile );
				dialog.setFilterExtensions(extensions);
				
				if( initialDir != null ) {
					dialog.setFilterPath(initialDir);
				}
				else {
					dialog.setFilterPath(System.getProperty("user.home") );
				}
				String path = dialog.open();
				if (path != null) {
					selectedFile = path;
					// Set the preferred search directory that will be used during
					// the next time the button listener is called.
					dialogSettings.getSection(PPG_SECTION_NAME).put(PPG_IMPORT_DIR, new File(path).getParent());
				}
					
			}
		});
	}

	/**
	 * setBrowseButtonListener
	 * 
	 * This handler is for the "Browse" button, and the directory dialog
	 * is launched which allows the user to choose the output location.
	 */
	private void setBrowseButtonListener() {
		browseButton.addListener(SWT.Selection, new Listener() {
			public void  handleEvent(Event event) {
				selectDirectory();
			}
			
			private void selectDirectory() {
				DirectoryDialog dialog = new DirectoryDialog (browseButton.getShell());
				dialog.setText(Messages.PPC_DirectoryBrowse_TitleSelectDirectory );
				dialog.setMessage(Messages.PPC_DirectoryBrowse_MessageSelectDirectory);
				// The dialog opens at the path currently typed in the field.
				dialog.setFilterPath(outputLocation.getText());
				String path = dialog.open();
				// A cancelled dialog returns null and leaves the field unchanged. A chosen path
				// fires the modify listener, which revalidates the page.
				if (path != null)
					outputLocation.setText(path);
			}
		});
	}

	/**
	 * savePropertyChanges
	 * 
	 * Save these changes to the plugin properties.
	 */
	public void savePropertyChanges() {
		if( props != null ) {
			props.setFeatureID( featureID.getText() );
			props.setFeatureName( featureName.getText() );
			props.setFeatureVersion( featureVersion.getText() );
			props.setFeatureProvider( featureProvider.getText() );
			props.setFeatureUpdateURL( updateSiteURL.getText() );
			props.setFeatureUpdateSiteName( updateSiteName.getText() );
			props.setFeatureDescription( featureDescription.getText() );
			props.setFeatureCopyright( featureCopyright.getText() );
			props.setFeatureLicense( featureLicense.getText() );
			// The output location is saved only on the wizard page.
			if( outputLocation != null ) {
				props.setFeatureOutputLocation( outputLocation.getText() );
			}
		}
	}

	/**
	 * populateDefaultValues
	 * 
	 * Restore the GUI to its default value
	 */
	public void populateDefaultValues() {
		if( props != null ) {
			featureID.setText(props.getDefaultFeatureID());
			featureName.setText(props.getDefaultFeatureName());
			featureVersion.setText(props.getDefaultFeatureVersion());
			featureProvider.setText(props.getDefaultFeatureProvider());
			featureDescription.setText( props.getDefaultFeatureDescription() );
			featureCopyright.setText( props.getDefaultFeatureCopyright() );
			featureLicense.setText( props.getDefaultFeatureLicense() );
			updateSiteURL.setText(props.getDefaultFeatureUpdateURL());
			updateSiteName.setText(props.getDefaultFeatureUpdateSiteName());
			if( this.outputLocation != null ) {
				outputLocation.setText(props.getDefaultFeatureOutputLocation());
			}
		}
	}
}
