package com.cyroro.idldt.actions;

import com.cyroro.idldt.internal.ui.NonExistentProEditorInput;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Wizard to create a new *.pro file in IDLDT. Note: This wizard simply opens an
 * empty IDLDT editor. It does not persist information. The user will have to
 * save the file to have any meaningful information conveyed through this
 * action.
 * 
 */
public class NewUntitledProWizard extends Wizard implements INewWizard
{
    /**
     * Set only by init, so performFinish throws a NullPointerException if init was not called
     * first.
     */
    private IWorkbenchWindow m_workbenchWindow;

    /**
     * Constructor for <code>NewUntitledProWizard</code>.
     */
    public NewUntitledProWizard()
    {
        super();
    }

    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        m_workbenchWindow = workbench.getActiveWorkbenchWindow();
    }

    public void dispose()
    {
        m_workbenchWindow = null;
        // The window reference is dropped before the superclass releases its own resources.
        super.dispose();
    }

    public boolean performFinish()
    {
        // This input has no backing file, so nothing is written to disk until the user saves.
        final IEditorInput input = new NonExistentProEditorInput();

        IWorkbenchPage page = m_workbenchWindow.getActivePage();

        try
        {
            page.openEditor(input, UIPlugin.ID_PRO_EDITOR);
        }
        catch (PartInitException e)
        {
            // An editor that fails to open makes the wizard refuse to finish, and the exception
            // stops here.
            return false;
        }

        return true;
    }
}
