package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

//////////////////////////////////////////////////////////////////////

public class IDLdocPrefPage extends PreferencePage implements IWorkbenchPreferencePage {

///////////////////////////////////////////////////////////////////////
/// Fields
///////////////////////////////////////////////////////////////////////
	/** invisible button to catch 'enter' key */
	private Button m_defButton;
	// these always exist for querying about the default or current templates
	private static IDLdocPrefPageTemplateEditor m_routineEditor = 
		new IDLdocPrefPageTemplateEditor(0);
	
	/**
	 * Static, so both editors are shared by every instance of the page and the static getters work
	 * when no page is open. 0 selects the routine editor and 1 the file editor.
	 */
	private static IDLdocPrefPageTemplateEditor m_fileEditor = 
		new IDLdocPrefPageTemplateEditor(1);

///////////////////////////////////////////////////////////////////////	
/**
 * Constructor
 */
public IDLdocPrefPage() {
	super();
}

//////////////////////////////////////////////////
/**
 * Constructor, with specifying title
 * @param title String - title of page
 */
public IDLdocPrefPage(String title) {
	super(title);
}

//////////////////////////////////////////////////////////////////////////
/**
 * Constructor with specifying title and image
 * @param title String - title of page
 * @param image ImageDescriptor - image to use
 */
public IDLdocPrefPage(String title, ImageDescriptor image) {
	super(title, image);
}

//////////////////////////////////////////////////////////////////////////////////////////
// Tweaks a color by creating its HSB value, scaling the brightness field by
// (1 + amount), clamped to 0.0 .. 1.0, and returns a new RGB with the altered value.
// Use a negative value to darken the color.
private RGB lighten(RGB color, float amount) {
	// For example, brightness 0.5 with amount 0.03 becomes 0.515. With amount -2 it would be -0.5,
	// which clamps to 0.
	float[] hsb  = color.getHSB();
	float b = hsb[2] + (hsb[2]*amount);
	if (b < 0) b=0;
	if (b > 1) b=1;
	return new RGB(hsb[0],hsb[1],b);
}

////////////////////////////////////////////////////////////////////////////////////////
/**
 * @see PreferencePage#createContents(Composite)
 */
protected Control createContents(Composite parent) {
	
	// Used for F1 Help
    Composite base = new Composite(parent,SWT.NONE);
    PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.cyroro.idldt.core.ui.preferences_idldoc");
	
	// set up the main composite
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    base.setLayout(gridLayout);
    
    CTabFolder folder = new CTabFolder(base, SWT.NONE);
    folder.setSimple(false);
    Display display = base.getDisplay();
    // A color 3% brighter than the normal shadow starts the selected-tab gradient. This Color is
    // created here, not taken from the system.
    Color startColor = new Color(display, lighten(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW).getRGB(), 0.03f));
    // Four colors need three percentages: start to normal shadow by 25%, to dark shadow by 50%,
    // then dark shadow to 100%. true makes the gradient vertical.
    folder.setSelectionBackground(new Color[] {startColor, 
    		display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW),  
    		display.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW),
    		display.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW)},
    		new int[] {25,50,100 },
    		true);
    folder.setSelectionForeground(display.getSystemColor(SWT.COLOR_WHITE));		
    GridData data = new GridData();
    data.horizontalAlignment=GridData.FILL;
    data.horizontalSpan = 2;
    data.grabExcessHorizontalSpace = true;
    data.grabExcessVerticalSpace = true;
    data.verticalAlignment = GridData.FILL;
    folder.setLayoutData(data);

    
    CTabItem item = new CTabItem(folder,SWT.NONE);
    item.setText(Messages.IDLdocPrefPage_RoutineComments);
    // Tab 0 holds routine comments and tab 1 file comments, matching setSelection(0) below.
    item.setControl(m_routineEditor.createContents(folder));

    item = new CTabItem(folder,SWT.NONE);
    item.setText(Messages.IDLdocPrefPage_FileComments);
    item.setControl(m_fileEditor.createContents(folder));
    
    folder.setSelection(0);
    
    // Only the routine editor adds controls to the page base, placed below the tab folder.
    m_routineEditor.createAdditionalContentsOnBase(base);
    
	// used to capture "enter", ensures that page isn't 
	// cancelled when enter pressed, and "last" key pressed
    m_defButton = new Button(base,SWT.NONE);
    // Same hidden default button as IDLDTPrefPage, so Enter does not close the page.
    m_defButton.setSize(1,1);
    m_defButton.setVisible(false);
    m_defButton.getShell().setDefaultButton(m_defButton);
    
  	// Apply java dialog font to each component in the dialog
    applyDialogFont(base);
    return base;
}

//////////////////////////////////////////////////////////////////////////
/**
 * Initializes this preference page for the given workbench.
 * <p>
 * This method is called automatically as the preference page is being created
 * and initialized. Clients must not call this method.
 * </p>
 *
 * @param workbench the workbench
 */
public void init(IWorkbench workbench) {
	// Loads the default templates before the page contents are created.
	m_fileEditor.initDefaultTemplate();
	m_routineEditor.initDefaultTemplate();
}

/////////////////////////////////////////////////////////////////////
public static void enableContentAssistAutoInsert(boolean value)
{
	m_routineEditor.enableContentAssistAutoInsert(value);
	m_fileEditor.enableContentAssistAutoInsert(value);
}

////////////////////////////////////////////
public static String getRoutineTemplate()
{
	return m_routineEditor.getTemplate();
}

//////////////////////////////////////
public static String getFileTemplate()
{
	return m_fileEditor.getTemplate();
}

//////////////////////////////////////////////////////
public static String getRoutineCommentInsertionPosition() {
	return m_routineEditor.getRoutineCommentInsertionPosition();
}

////////////////////////////
public boolean performOk()
{
	// Both editors write their values before the single save.
	m_routineEditor.performOk();
	m_fileEditor.performOk();
	UIPlugin.getDefault().savePluginPreferences();
	return true;
}

//////////////////////////
public void performDefaults() {
	m_fileEditor.performDefaults();
	m_routineEditor.performDefaults();
}

////////////////////////////////////
public boolean performCancel() {
	return super.performCancel();
}

///////////////////////////////////
public void applyData(Object data) {
	super.applyData(data);
}

//////////////////////////////////////////////////////////////////////////////
} // class IDLdocPrefPage
