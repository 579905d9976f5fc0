package com.cyroro.idldt.enviextension;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.proeditor.utils.ProWordDetector;
import com.cyroro.idldt.project.NewProjectWizardPage;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.Messages;

import java.io.File;
import java.io.FilenameFilter;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * First page of the new ENVI extension wizard
 * 
 */
public class NewENVIExtensionWizardPage extends WizardPage {

    /**
     * Dialog settings section name
     */
    private static final String PAGE_NAME = "NewENVIExtensionWizardPage";

    /**
     * Dialog settings key for the save file path
     */
    private static final String SETTINGS_SAVEFILEPATH = "ENVIExtension_SaveFilePath";

    /**
     * File path separator
     */
    private static final char SC = File.separatorChar;

    /**
     * ENVI directory in the user's IDL settings
     */
    protected final static String EXTENSION_HOME = System.getProperty("user.home") + SC
                                                   + ".idl" + SC + "envi" + SC;

    /**
     * default project name
     */
    private static final String DEFAULT_PROJECT_NAME = "My Extension";

    /**
     * default extension name
     */
    private static final String DEFAULT_EXTENSION_NAME = "My Extension";

    /**
     * default procedure name
     */
    private static final String DEFAULT_PROCEDURE_NAME = "my_extension";

    /**
     * Edit box to enter project name
     */
    private Text projectNameText;

    /**
     * Edit box to enter ENVI extension name as it appears in menu
     */
    private Text extensionNameText;

    /**
     * Edit box to enter IDL procedure name
     */
    private Text procedureNameText;

    /**
     * Edit box to enter menu path to procedure
     */
    private Text extensionPathText;

    /**
     * Edit box for the save file path text
     */
    Text saveFilePathText;

    /**
     * state value for the location of the ENVI extensions
     */
    private String m_saveFilePath = "";

    /**
     * Constructor
     * 
     * Creates a new NewENVIExtensionWizardPage
     * 
     * @param pageName
     *            the name of the first page
     */
    public NewENVIExtensionWizardPage(String pageName, IWizard wizard) {
        // The wizard is attached before init, so getDialogSettings resolves through it and the
        // saved path can load.
        super(pageName);
        setWizard(wizard);
        init();
    }

    /**
     * Constructor for NewENVIExtensionWizardPage
     * 
     * @param pageName
     *            the name of the first page
     * @param title
     *            page title
     * @param titleImage
     *            icon to appear at top corner
     */
    public NewENVIExtensionWizardPage(String pageName, String title, ImageDescriptor titleImage) {
        // No wizard is attached here, so init finds no dialog settings and no saved path is
        // loaded.
        super(pageName, title, titleImage);
        init();
    }

    /**
     * Initialization
     * 
     * Called by both constructors to place common init stuff here.
     */
    private void init() {

        // provide wizard data
        setTitle(Messages.NewENVIExtensionWizard_Title);

        // wizard icon is set here
        ImageDescriptor imageDesc =
            AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui",
                                                       "icons/ENVI_Icon_wizard.png");

        // we can now set the image
        setImageDescriptor(imageDesc);

        // remember last used save file location
        IDialogSettings dialogSettings = getDialogSettings();
        if (dialogSettings != null) {
            IDialogSettings section = dialogSettings.getSection(PAGE_NAME);
            if (section != null) {
                // The key may be missing, which gives null; createControl then falls back to the
                // default directory.
                m_saveFilePath = section.get(SETTINGS_SAVEFILEPATH);
            }
        }
    }

    /**
     * Creates page wigets
     * 
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
     */
    public void createControl(Composite parent) {

        Label label;
        GridData gridData;
        Composite base;

        // root container for the dialog
        base = new Composite(parent, SWT.NONE);

        // two column layout
        GridLayout gridLayout = new GridLayout(2, false);
        base.setLayout(gridLayout);

        // label for the project name
        label = new Label(base, SWT.LEFT);
        label.setText(Messages.NewENVIExtensionWizard_ProjectLabel);
        gridData =
            new GridData(SWT.FILL, SWT.CENTER, false,
                         false);
        label.setLayoutData(gridData);

        // text box for the project name
        projectNameText = new Text(base, SWT.BORDER | SWT.SINGLE);
        gridData =
            new GridData(SWT.FILL, SWT.FILL,
                         true, false);
        projectNameText.setLayoutData(gridData);
        projectNameText.setText(DEFAULT_PROJECT_NAME);
        // The default text is selected, so typing replaces it.
        projectNameText.selectAll();
        // Only the project name, procedure name and save path get listeners; the extension name
        // and menu path are never validated.
        projectNameText.addListener(SWT.Modify, new TextFieldListener());

        // label: unused
        label = new Label(base, SWT.LEFT);
        // An empty label spanning both columns acts as a vertical spacer.
        gridData =
            new GridData(SWT.FILL, SWT.CENTER, false,
                         false, 2, 1);
        label.setLayoutData(gridData);

        // label for the extension name
        label = new Label(base, SWT.LEFT);
        label.setText(Messages.NewENVIExtensionWizard_ExtensionLabel);
        gridData =
            new GridData(SWT.FILL, SWT.CENTER, false,
                         false);
        label.setLayoutData(gridData);

        // text box for the ENVI extension name
        extensionNameText = new Text(base, SWT.BORDER | SWT.SINGLE);
        gridData =
            new GridData(SWT.FILL, SWT.FILL,
                         true, false);
        extensionNameText.setLayoutData(gridData);
        extensionNameText.setText(DEFAULT_EXTENSION_NAME);

        // label for the procedure name
        label = new Label(base, SWT.LEFT);
        label.setText(Messages.NewENVIExtensionWizard_ProcedureLabel);
        gridData =
            new GridData(SWT.FILL, SWT.CENTER, false,
                         false);
        label.setLayoutData(gridData);

        // text box for the procedure name
        procedureNameText = new Text(base, SWT.BORDER | SWT.SINGLE);
        gridData =
            new GridData(SWT.FILL, SWT.FILL,
                         true, false);
        procedureNameText.setLayoutData(gridData);
        procedureNameText.setText(DEFAULT_PROCEDURE_NAME);
        procedureNameText.addListener(SWT.Modify, new TextFieldListener());

        // label for the menu path
        label = new Label(base, SWT.LEFT);
        label.setText(Messages.NewENVIExtensionWizard_ExtensionPathLabel);
        gridData =
            new GridData(SWT.FILL, SWT.CENTER, false,
                         false);
        label.setLayoutData(gridData);

        // text box for the menu path
        extensionPathText = new Text(base, SWT.BORDER | SWT.SINGLE);
        gridData =
            new GridData(SWT.FILL, SWT.FILL,
                         true, false);
        extensionPathText.setLayoutData(gridData);

        // label to left of menu path example text
        label = new Label(base, SWT.LEFT);
        gridData =
            new GridData(SWT.FILL, SWT.CENTER, false,
                         false, 1, 1);

        // example menu path label
        label = new Label(base, SWT.LEFT);
        // Preceded by an empty cell, so the example text lines up under the menu path box in the
        // second column.
        label.setText(Messages.NewENVIExtensionWizard_ExtensionPathExample);
        gridData =
            new GridData(SWT.FILL, SWT.CENTER, false,
                         false, 1, 1);
        label.setLayoutData(gridData);
        label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));

        // label: unused
        label = new Label(base, SWT.LEFT);
        gridData =
            new GridData(SWT.FILL, SWT.CENTER, false,
                         false, 2, 1);
        label.setLayoutData(gridData);

        // label: save file location
        label = new Label(base, SWT.LEFT);
        label.setText(Messages.NewENVIExtensionWizard_SaveFileLocation);
        gridData =
            new GridData(SWT.FILL, SWT.CENTER, false,
                         false, 2, 1);
        label.setLayoutData(gridData);

        // compact container for the save file location widgets
        Composite saveBase = new Composite(base, SWT.NONE);
        // A nested two-column grid with zero margins lets the path box and Browse button share one
        // full-width row without extra indentation.
        gridData =
            new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        saveBase.setLayoutData(gridData);
        gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        saveBase.setLayout(gridLayout);

        // text box for the current save file location
        saveFilePathText = new Text(saveBase, SWT.BORDER | SWT.SINGLE);
        gridData =
            new GridData(SWT.FILL, SWT.FILL,
                         true, false, 1, 1);
        saveFilePathText.setLayoutData(gridData);

        // start it with the previously used path
        String defaultDir = getENVIExtensionDir();
        // A stored path wins when non-empty. The default can itself be empty when no extensions
        // directory exists, which leaves the field blank.
        saveFilePathText.setText((m_saveFilePath != null && m_saveFilePath.length() > 0)
                                                                                        ? m_saveFilePath
                                                                                        : defaultDir);
        saveFilePathText.addListener(SWT.Modify, new TextFieldListener());

        // 'Browse' button
        Button browse = new Button(saveBase, SWT.PUSH);
        browse.setText(Messages.NewENVIExtensionWizard_BrowseButton);
        gridData =
            new GridData(SWT.FILL, SWT.FILL, false,
                         false, 1, 1);
        browse.setLayoutData(gridData);
        browse.addListener(SWT.Selection, new BrowseListener(browse.getShell()));

        // initial validation of the page
        validateProperties();

        // set the root widget of the dialog
        setControl(base);
    }

    /**
     * Dialog Help occurs here.
     * 
     * Help is provided for the New ENVI Extension Wizard.
     * 
     * @see #IDLHelpUtilities
     */
    public void performHelp() {
        // The help topic key has to match a topic known to IDLHelpUtilities.
        IDLHelpUtilities.helpTopic("ENVIEXTENSION");
    }

    /**
     * Getter for the project name
     * 
     * @return the extension project name
     */
    public String getProjectName() {
        // This and the getters below read the widgets directly, so they work only after
        // createControl has run.
        return projectNameText.getText();
    }

    /**
     * Getter for the extension name
     * 
     * @return the name of the extensions as it appears in menus
     */
    public String getExtensionName() {
        return extensionNameText.getText();
    }

    /**
     * Getter for the procedure name
     * 
     * @return the procedure name
     */
    public String getProcedureName() {
        return procedureNameText.getText();
    }

    /**
     * Getter for the menu path
     * 
     * @return the menu path to the first ENVI event
     */
    public String getExtensionPath() {
        return extensionPathText.getText();
    }

    /**
     * Return the path to save the file to
     * 
     * @return the directory path in which to save the SAV file
     */
    public String getSaveFilePath() {
        return saveFilePathText.getText();
    }

    /**
     * Sets the text in the saveFilePathText field.
     * 
     * @param path
     *            New path value.
     */
    protected void setSaveFilePath(String path) {
        saveFilePathText.setText(path);
    }

    /**
     * Save current state
     * 
     * Called when the OK button is clicked to save the current state of the
     * entry values.
     */
    public void saveState() {
        // Only the save path is remembered; the names and menu path start from their defaults on
        // every run.
        IDialogSettings dialogSettings = getDialogSettings();
        if (dialogSettings != null) {
            IDialogSettings section = dialogSettings.getSection(PAGE_NAME);
            if (section == null) {
                section = dialogSettings.addNewSection(PAGE_NAME);
            }
            section.put(SETTINGS_SAVEFILEPATH, saveFilePathText.getText());
        }
    }

    /**
     * Property verification
     * 
     * Called on page creation and after a modification to a text box. Verifies
     * that values in the text boxes are valid. Lets the 'Finish' button appear
     * active if things are OK. Generates error messages if these are dialog
     * entries that need to be corrected.
     * 
     */
    void validateProperties() {

        // no error messages to display to start
        setMessage(Messages.NewENVIExtensionWizard_MsgCreate, NONE);

        // validate the other items in the dialog
        boolean valid =
            validateProjectName() && validateProcedureName() && validateSaveFileLocation();

        // finish button activation is influenced by this method
        setPageComplete(valid);
    }

    /**
     * Validate page entry
     * 
     * Basic sanity check on the name of the project.
     * 
     * @return false if a problem exists, true otherwise
     */
    private boolean validateProjectName() {

        // Get the current information
        String name = getProjectName();

        // Does the input exist and is not empty?
        if (name != null && name.length() > 0) {

            // Check for invalid name
            if (name.indexOf('\\') != -1 || name.indexOf('/') != -1) {

                // No path separators allowed
                setMessage(Messages.NewENVIExtensionWizard_MsgBadCharacterInName,
                           ERROR);
            } else if (IDLProjectNature.doesProjectExist(name)) {

                // Is the name already in use?
                setMessage(Messages.NewENVIExtensionWizard_MsgNameAlreadyUsed, ERROR);
            } else if (!name.equals(name.trim())) {

                // No leading/trailing spaces
                setMessage(Messages.NewENVIExtensionWizard_MsgNameNoBeginEndSpaces, ERROR);
            }
        } else {

            // all projects must have a name
            setMessage(Messages.NewENVIExtensionWizard_MsgEnterProject, ERROR);
        }

        // Page is valid so return true
        return (getMessageType() != ERROR);
    }

    /**
     * Validate procedure entry
     * 
     * Basic sanity check on the name of the procedure.
     * 
     * @return false if a problem exists, true otherwise
     */
    private boolean validateProcedureName() {

        // Get the current information
        String name = getProcedureName();

        // Does the input exist and is not empty?
        if (name != null && name.length() > 0) {

            // This runs only if the project name passed, since the checks are chained with &&.
            // Success depends on getMessageType, which validateProperties reset to NONE
            // beforehand.
            if (!name.equals(name.trim())) {

                // No leading/trailing spaces
                setMessage(Messages.NewENVIExtensionWizard_MsgNameNoBeginEndSpaces, ERROR);
            } else if (!ProWordDetector.isIDLIdentifier(name)) {

                // must be a valid IDL identifier
                setMessage(Messages.NewENVIExtensionWizard_MsgBadProcedureName, ERROR);
            }
        } else {

            // main IDL procedure must be specified
            setMessage(Messages.NewENVIExtensionWizard_MsgEnterProcedure, ERROR);
        }

        // Page is valid so return true
        return (getMessageType() != ERROR);
    }

    /**
     * Validate save file location
     * 
     * Determine if the location chosen by the user is valid.
     * 
     * @return false if a problem exists, true otherwise
     */
    private boolean validateSaveFileLocation() {
        String path = getSaveFilePath();
        // A null result means the directory is acceptable; otherwise it is the message to show.
        String errmessage = NewProjectWizardPage.validateDirectory(path);
        if (errmessage != null) {
            setMessage(errmessage, ERROR);
            return false;
        }
        return true;
    }

    /**
     * File path text field change handler
     * 
     * Listens for a change to the entries in the text field boxes and rechecks
     * the validity of all fields.
     * 
     */
    class TextFieldListener implements Listener {

        /**
         * Event handler
         * 
         * React to the case where a user enters text into an edit box.
         * 
         * @see org.eclipse.swt.widgets.Listener#handleEvent(Event)
         */
        public void handleEvent(Event event) {
            // The same listener serves several fields, and each edit rechecks the whole page.
            if (event.type == SWT.Modify) {
                validateProperties();
            }
        }

    }

    /**
     * Obtain the current ENVI extension directory
     * 
     * @return the fully qualified path to the ENVI extension directory; an empty
     *         string if the dir does not exist
     */
    String getENVIExtensionDir() {

        // default name for directory and the file it contains
        String result = "";

        // obtain all files that match the extension directory name
        File dir = new File(EXTENSION_HOME);
        // listFiles returns null when the directory is missing or unreadable. The filter matches
        // any file or directory whose name starts with "extensions".
        File[] match = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File thisdir, String name) {
                return name.startsWith("extensions");
            }
        });

        // no match?
        if (match == null || match.length < 1) {
            // An empty result makes the save path field start blank.
            return result;
        }

        // default return the first match
        result = match[0].getAbsolutePath();

        // return the most recently modified dir
        long lastModified = match[0].lastModified();
        // The newest entry wins, and ties keep the earlier one: with times 100, 300 and 300, the
        // second entry is returned.
        for (int i = 1; i < match.length; i++) {
            if (match[i].lastModified() > lastModified) {
                result = match[i].getAbsolutePath();
                lastModified = match[i].lastModified();
            }
        }

        // return what we found
        return result;
    }

    /**
     * Handler for the 'Browse' button
     * 
     * This handler allows the 'Browse' button to present the detault dialog box
     * used by Eclipse to find directories.
     */
    private class BrowseListener implements Listener {

        /**
         * This shell is the parent of the directory dialog.
         */
        private Shell shell;

        public BrowseListener(Shell s) {
            shell = s;
        }

        public void handleEvent(Event event) {
            if (event.type == SWT.Selection) {
                DirectoryDialog dialog = new DirectoryDialog(shell);
                dialog.setText(Messages.NewENVIExtensionWizard_BrowseDialogTitle);
                dialog.setMessage(Messages.NewENVIExtensionWizard_BrowseDialogInstructions);
                dialog.setFilterPath(getBrowseDir());
                // A null result means the dialog was cancelled, and the field is left as it was.
                String path = dialog.open();
                if (path != null) {
                    // The chosen directory replaces the whole field, including any file name typed
                    // earlier.
                    setSaveFilePath(path);
                    validateProperties();
                }
            }
        }

        /**
         * Return a string with a directory path
         * 
         * This should the current folder in the edit box, or if it's invalid, the
         * default extension folder.
         * 
         * @return default browse dir for the pathname
         */
        private String getBrowseDir() {
            String s = saveFilePathText.getText();
            File f = new File(s);
            // A path that does not exist falls back to the extensions directory, which may be an
            // empty string.
            if (!f.exists()) {
                s = getENVIExtensionDir();
            }
            return s;
        }
    }

}
