/*
 * Deletes the selected variables of the IDL variables view after asking the user to confirm. The
 * selection listener calls update to turn the action on or off. run passes the selection to
 * doActionPerformed, which keeps only variables that allow deletion and hands them to doDelete.
 * doDelete shows their names, built by list, in a confirm dialog and calls deleteVariable on each
 * one only if the user accepts.
 */
package com.cyroro.idldt.variablesview;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.core.ips.debugmodel.IDeleteVariable;
import com.cyroro.idldt.ui.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.SelectionProviderAction;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * 
 * Action for deleting variables from the IDL variables view
 * 
 */
public class DeleteVariableAction extends SelectionProviderAction{

	/**
	 * Reused between runs and cleared at the start of each run, so variables from an earlier
	 * selection never carry over.
	 */
	protected List<IDLVariable> fVariables = new ArrayList<IDLVariable>();
	private IDLVariablesView fView;
	
	/**
	 * Constructor
	 * @param view
	 */
	public DeleteVariableAction(IDLVariablesView view) {
		super(view.getViewer(), Messages.IDLVariableView_DeleteVariableMenuText);
		ImageDescriptor deleteImage = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui", "icons/delete.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		ImageDescriptor deleteImageDisabled = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui", "icons/delete_disabled.gif"); //$NON-NLS-1$ //$NON-NLS-2$
		setDescription(Messages.IDLVariableView_DeleteVariableToolTip);
		setImageDescriptor(deleteImage);
		setHoverImageDescriptor(deleteImage);
		setDisabledImageDescriptor(deleteImageDisabled);
		fView = view;
	}
	
	/**
	 * Collects the deletable variables from the selection and deletes them.
	 */
	protected void doActionPerformed(Iterator<?> variables) {
		// Each selected element is cast to IDLVariable, so the selection is expected to hold only
		// variables.
		fVariables.clear();
		
		Shell shell = fView.getViewSite().getShell();
		
		while (variables.hasNext()) {
			IDLVariable v = (IDLVariable)variables.next();
			if(!v.canBeRenamedOrDeleted())
				continue;
			fVariables.add (v);
		}
		// The dialog opens even when no variable passed the filter; its name list is then empty.
		doDelete(shell);
	}

	/**
	 * Asks for confirmation, then deletes each collected variable.
	 */
	private void doDelete(Shell shell) {
		boolean doit = MessageDialog.openConfirm(shell, Messages.IDLVariableView_DeleteVariableConfirmTitle, Messages.bind(Messages.IDLVariableView_DeleteVariableConfirmMessage,
			new Object[] {list(fVariables)} ));
		if (!doit) {
			return;
		}
		for (IDLVariable v : fVariables) {
			v.deleteVariable();
		}		
	}
	
	/**
	 * Joins the variable names with ", "; for names a and b the builder holds "a, b, " and
	 * trimming the last two characters leaves "a, b".
	 */
	public static String list(List<IDLVariable> vars) {
		// The early return keeps the trim below from running on an empty builder.
		if (vars.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (IDLVariable v : vars) {
			sb.append(v.getName() + ", ");
		}
		sb.delete(sb.length() - 2, sb.length());
		
		return sb.toString();
	}

	/**
	 * Enables the action based on the first selected element.
	 */
	protected void update(IStructuredSelection sel) {
		
		Iterator<?> iter= sel.iterator();
		IDeleteVariable varMod;
		// Only the first selected element is checked; an element that is not an IDeleteVariable
		// enables the action, and an empty selection disables it.
		if(iter.hasNext()){
			Object object= iter.next();
			if (object instanceof IDeleteVariable){
				varMod= (IDeleteVariable) object;
				if (!varMod.supportsDelete()){
					setEnabled(false);
					return;
				} 
			}
			setEnabled(true);
			return;
		}
		setEnabled(false);
	}	
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		Iterator<?> iterator = getStructuredSelection().iterator();
		doActionPerformed(iterator);
	}

	/* (non-Javadoc)
	 * @see
	 * org.eclipse.ui.actions.SelectionProviderAction#selectionChanged(org.eclipse
	 * .jface.viewers.IStructuredSelection)
	 */
	public void selectionChanged(IStructuredSelection sel) {
		update(sel);
	}
}
