/*
 * Opens an empty .pro editor from a workbench window, object or view action by running
 * NewUntitledProWizard directly, with no wizard dialog shown. Whichever of the init methods or
 * setActivePart the workbench calls stores the window that run later uses.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Utility class for the "New IDL .pro file" wizard
 */
public class NewUntitledProWizardAction extends Action implements
        IWorkbenchWindowActionDelegate, IObjectActionDelegate,
        IViewActionDelegate
{
    private IWorkbenchWindow m_workbenchWindow;

    public NewUntitledProWizardAction()
    {
        super();
    }

    public void run(IAction action)
    {
        // bring up new *.pro editor
        INewWizard wizard = new NewUntitledProWizard();
        // Needs a window stored by init or setActivePart first, and dispose clears it. The
        // wizard's init reads only the active window, so an empty selection is enough.
        wizard.init(m_workbenchWindow.getWorkbench(), StructuredSelection.EMPTY);
        wizard.performFinish();
    }

    public void dispose()
    {
        m_workbenchWindow = null;
    }

    public void selectionChanged(IAction action, ISelection selection)
    {

    }

    public void setActivePart(IAction action, IWorkbenchPart targetPart)
    {
        // Uses the plugin's active window, not anything taken from targetPart.
        m_workbenchWindow = UIPlugin.getActiveWorkbenchWindow();
    }

    public void init(IWorkbenchWindow window)
    {
        m_workbenchWindow = window;

    }

    public void init(IViewPart view)
    {
        m_workbenchWindow = UIPlugin.getActiveWorkbenchWindow();

    }
}
