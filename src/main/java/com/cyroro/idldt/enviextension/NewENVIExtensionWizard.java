package com.cyroro.idldt.enviextension;

import com.cyroro.idldt.actions.NewUntitledProWizard;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectProperties;
import com.cyroro.idldt.proeditor.ProDocumentTemplateContext;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProEditorServices;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Implementation of wizard for new ENVI extension projects
 * 
 */
public class NewENVIExtensionWizard extends Wizard implements INewWizard {

    // extension page
    private static final String NEW_ENVI_EXTENSION_PAGE = "New ENVI Extension Page";

    // current workbench window
    IWorkbenchWindow m_workbenchWindow;

    // primary wizard page
    NewENVIExtensionWizardPage thePage;

    /**
     * Constructor
     */
    public NewENVIExtensionWizard() {
        // The title set here shows on the wizard dialog; the page sets its own title separately.
        setWindowTitle(Messages.NewENVIExtensionWizard_Title);
    }

    /**
     * Saves the workbench and current selection for later use
     * 
     * @param workbench
     *            interface to current workbench
     * @param selection
     *            currently selected objects in Workbench
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Kept for createIDLCode, which finds the new editor through this window's active page.
        m_workbenchWindow = workbench.getActiveWorkbenchWindow();

        // ProgressMonitorDialog is used, supply the dialog with one
        setNeedsProgressMonitor(true);

        // dialog box locations are picked up from this section
        IDialogSettings workbenchSettings =
            IDEWorkbenchPlugin.getDefault().getDialogSettings();
        // One named section is reused across runs; it is created only the first time, so stored
        // values persist.
        IDialogSettings wizardSettings =
            workbenchSettings.getSection("NewENVIExtensionWizard");
        if (wizardSettings == null) {
            wizardSettings = workbenchSettings.addNewSection("NewENVIExtensionWizard");
        }
        // Must run before addPages: the page constructor reads the saved path through the wizard's
        // dialog settings.
        setDialogSettings(wizardSettings);
    }

    /**
     * Defines wizard pages
     * 
     * Called to add all pages to the wizard.
     * 
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    public void addPages() {

        // new extension dialog page
        thePage = new NewENVIExtensionWizardPage(NEW_ENVI_EXTENSION_PAGE, this);
        // The page gets this wizard before its own init runs, so it can read the section installed
        // by init.
        addPage(thePage);
    }

    /**
     * Performs the steps of putting together the extension
     * 
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish() {

        // create the project
        IProject project = createIDLProject();
        // The page already shows the reason; returning false keeps the dialog open for another
        // try.
        if (project == null) {
            return false;
        }

        // create the default IDL program
        if (!createIDLCode(project)) {
            // The project created above is not removed here, and saveState is skipped, so the save
            // path is not remembered.
            return false;
        }

        // save state
        thePage.saveState();

        // done, exit
        return true;
    }

    /**
     * Creates the ENVI extension project
     * 
     * @returns the newly created project or null
     */
    private IProject createIDLProject() {

        // create an empty IDL project
        IProject project =
            IDLProjectNature.createIDLProject(thePage.getProjectName(), null, true);
        // A null project means creation failed, and nothing further is configured.
        if (project == null) {

            // extract error message, if available
            String errmsg = IDLProjectNature.getProjectCreationErrorMessage();
            // An empty message is treated the same as no message, so the generic text is used.
            if (errmsg != null && errmsg.length() > 0) {

                // show error message provided by lower level methods
                thePage.setMessage(errmsg, IMessageProvider.ERROR);
            } else {

                // use generic error message
                thePage.setMessage("Unable to create new ENVI Extension.",
                                   IMessageProvider.ERROR);
            }
            return null;
        }

        // obtain a handle to project properties
        IDLProjectProperties props = null;
        IProjectNature nature;
        try {
            nature =
                project
                    .getNature("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
            // Properties are set only for an IDL nature; any other outcome, including a
            // CoreException, leaves the defaults.
            if (nature != null && nature instanceof IDLProjectNature) {
                IDLProjectNature idlNature = (IDLProjectNature)nature;
                props = idlNature.getIDLProjectProperties();

                // TODO - why is this needed???
                props.setProjectPathManagement(true);
            }
        } catch (CoreException e) {

        }

        // override default project properties
        if (props != null) {

            // the project is compiled before it is run
            props.setBuildBeginsWithReset(true);
            props.setCompileProjectFiles(true);

            // append extension path to user's IDL_PATH
            props.setProjectPathManagement(true);

            // resolve all libE files needed by CrossBuilder
            props.setResolveDependencies(true);

            // run command is instantiation of ENVI object
            props.setRunCommand("e = ENVI()");

            // the project is built before it is run
            props.setRunBeginsWithBuild(true);

            // output location of saved file
            String saveFilePath = thePage.getSaveFilePath();
            // A directory gets the lower-cased procedure name appended, e.g. "C:\ext" with
            // "My_Proc" becomes "C:\ext/my_proc.sav". A path already ending in ".sav", in any
            // case, is kept as is.
            if (!saveFilePath.toLowerCase().endsWith(".sav")) {
                String idlProcedureName = thePage.getProcedureName();
                if (!saveFilePath.endsWith("/") && !saveFilePath.endsWith("\\")) {
                    saveFilePath += "/";
                }
                saveFilePath += idlProcedureName.toLowerCase();
                saveFilePath += ".sav";
            }
            props.setSaveFileOutputPath(saveFilePath);
        }

        // creation worked, return success
        return project;
    }

    /**
     * Creates the default IDL program
     */
    public boolean createIDLCode(IProject project) {

        // name of the extension to display
        String extensionName = thePage.getExtensionName();

        // the name of the IDL procedure
        String idlProcedureName = thePage.getProcedureName();

        // name of the IDL file to create
        String procedureName = idlProcedureName.toLowerCase() + ".pro";

        // create a pro editor for the default procedure file
        NewUntitledProWizard wizard = new NewUntitledProWizard();
        // This opens an untitled .pro editor; returning false means it did not finish, and no
        // project file is written.
        wizard.init(m_workbenchWindow.getWorkbench(), StructuredSelection.EMPTY);
        if (!wizard.performFinish()) {
            return false; // cancelled
        }

        // document object associated with the new editor instance
        IWorkbenchPage page = m_workbenchWindow.getActivePage();
        // Assumes the editor just opened by the untitled wizard is the active one and is a
        // ProEditor; any other active editor fails this cast.
        ProEditor editor = (ProEditor)page.getActiveEditor();
        IDocumentProvider docProvider = editor.getDocumentProvider();
        IDocument doc = docProvider.getDocument(editor.getEditorInput());

        // place boilerplate code into the document
        addIDLCode(doc, extensionName, idlProcedureName, thePage.getExtensionPath());

        // save the document
        IFile file2 = project.getFile(procedureName);
        // The file goes in the project root as the lower-cased procedure name plus ".pro".
        IEditorInput editorInput = new FileEditorInput(file2);
        try {

            // save the editor
            docProvider = editor.getDocumentProvider();
            // The aboutToChange and changed calls bracket the save. Overwrite is true, so an
            // existing file of that name is replaced.
            docProvider.aboutToChange(editorInput);
            docProvider.saveDocument(null, editorInput, doc, true);
            docProvider.changed(editorInput);
            // Rebinding the editor to the project file makes later saves go there instead of to
            // the untitled input.
            editor.setInput(editorInput);

        } catch (CoreException ex) {
            thePage.setMessage("Unable to save " + procedureName + ".",
                               IMessageProvider.ERROR);
            return false;
        }

        // return success
        return true;
    }

    /**
     * Stuffs default IDL program text into the Document obj
     * 
     * @param doc
     *            document associated with the editor window
     * @param extensionName
     *            the extension as it should appear in menu
     * @param procedureName
     *            the name of the IDL procedure
     * @param extensionPath
     *            the menu location to place the main event
     */
    private void addIDLCode(IDocument doc, String extensionName,
                            String procedureName, String extensionPath) {

        String pattern = null;
        Template template = null;
        TemplateBuffer buffer;
        TemplateContextType contextType;
        TemplateContext context;

        // stash pattern in a template object
        template = ProEditorServices.getTemplateStore()
            .findTemplateById("com.cyroro.idldt.proeditor.templates.ENVIExtension");
        contextType = ProEditorServices.getTemplateContextRegistry()
            .getContextType("com.cyroro.idldt.ui.proeditor.context"); //$NON-NLS-1$

        // create a IDL template context
        context = new ProDocumentTemplateContext(contextType, doc, 0, 1);
        // Variables can only be set on a writable context, so this comes before setVariable.
        context.setReadOnly(false);

        // substitute text into the pattern
        String extName = extensionName.replaceAll("'", "''");
        String extPath = extensionPath.replaceAll("'", "''");
        context.setVariable("EXTENSION_NAME", extName);
        context.setVariable("PROCEDURE_NAME", procedureName);
        context.setVariable("EXTENSION_PATH", extPath);

        // evaluate the pattern
        try {
            // A null buffer or any exception during evaluation leaves the document untouched.
            buffer = context.evaluate(template);
            if (buffer == null) {
                return;
            } else {
                pattern = buffer.getString();
            }
        } catch (Exception e) {
            return;
        }

        // insert the code
        if (pattern == null || pattern.length() == 0) {
            // An empty expansion adds nothing.
            return;
        }
        try {
            // The text is appended, so anything the untitled wizard placed in the document stays
            // ahead of it.
            doc.replace(doc.getLength(), 0, pattern);
        } catch (BadLocationException ex) {
            // do nothing, leave editor blank
        }
    }

}
