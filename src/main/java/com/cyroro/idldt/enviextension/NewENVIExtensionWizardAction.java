/*
 * Opens the new ENVI extension wizard in a modal dialog when invoked from a workbench window menu,
 * an object context menu or a view. Each of the two init methods and setActivePart stores the
 * workbench, and selectionChanged keeps the latest structured selection. run builds a fresh wizard
 * from both, so it relies on one of those three having stored the workbench first.
 */
package com.cyroro.idldt.enviextension;

import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Interface to the IDL New ENVI Extension Wizard
 * 
 */
public class NewENVIExtensionWizardAction extends Action implements
                                                        IWorkbenchWindowActionDelegate,
                                                        IObjectActionDelegate,
                                                        IViewActionDelegate {

    /**
     * Link to workbench
     */
    private IWorkbench workbench;

    /**
     * the current selection in the Resource view
     */
    private IStructuredSelection m_selection;

    /**
     * Default constructor.
     */
    public NewENVIExtensionWizardAction() {
        super();
    }

    public NewENVIExtensionWizardAction(String name) {
        super(name);
    }

    public NewENVIExtensionWizardAction(String name, ImageDescriptor image) {
        super(name, image);
    }

    public NewENVIExtensionWizardAction(String name, int style) {
        super(name, style);
    }

    @Override
    public void dispose() {
    }

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        // The target part is not used; the workbench comes from the plugin's active window
        // instead.
        workbench = UIPlugin.getActiveWorkbenchWindow().getWorkbench();
    }

    public void init(IWorkbenchWindow window) {
        workbench = window.getWorkbench();

    }

    public void run(IAction action) {
        NewENVIExtensionWizard wizard = new NewENVIExtensionWizard();
        // Must precede opening the dialog: it gives the wizard the window whose active editor
        // createIDLCode later reads, and the dialog settings the page reads when it is built.
        wizard.init(workbench, m_selection);

        WizardDialog dialog =
            new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), wizard);

        // Blocks until the user finishes or cancels; project and file creation happen inside this
        // call through performFinish.
        dialog.open();
    }

    /**
     * Non-structured selections leave the previously stored selection, possibly null, unchanged.
     */
    public void selectionChanged(IAction action, ISelection selection) {

        // selected items in framework window
        if (selection instanceof IStructuredSelection) {

            // make selection available to the wizard
            m_selection = (IStructuredSelection)selection;
        }

    }

    public void init(IViewPart view) {
        workbench = view.getViewSite().getWorkbenchWindow().getWorkbench();
    }

}
