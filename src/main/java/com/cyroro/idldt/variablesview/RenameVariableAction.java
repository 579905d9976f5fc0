package com.cyroro.idldt.variablesview;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.core.ips.debugmodel.IRenameVariable;
import com.cyroro.idldt.ui.Messages;

import java.util.Iterator;

import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.SelectionProviderAction;

/**
 * Action that starts in-place renaming of the selected IDL variable.
 */
public class RenameVariableAction extends SelectionProviderAction {

	// selected variable being renamed
	protected IDLVariable fVariable;

	// owning view and flag tracking rename mode
	private IDLVariablesView fView;
	/**
	 * Guards against starting a second rename while one is in progress.
	 */
	private boolean fEditing = false;

	/**
	 * Constructs a new action.
	 */
	public RenameVariableAction(IDLVariablesView view) {
		super(view.getViewer(), Messages.IDLVariableView_RenameVariableMenuText);
		setDescription(Messages.IDLVariableView_RenameVariableToolTip);
		setImageDescriptor(null);
		setHoverImageDescriptor(null);
		setDisabledImageDescriptor(null);
		fView = view;
	}

	protected void doActionPerformed(IDLVariable variable) {
		// A nested call during an open edit is ignored.
		if (fEditing)
			return;

		// set editing flag
		fEditing = true;
		
		// Assign the reference to local variable
		fVariable = variable;

		performEdit();

		// clear editing flag
		fEditing = false;
	}

	private boolean performEdit() {
		TreeModelViewer viewer = (TreeModelViewer) fView.getViewer();

		// mark the variable as being renamed while the cell editor is opened
		fVariable.setRenaming(true);
		viewer.editElement(fVariable, 0);
		fVariable.setRenaming(false);
		return true;
	}

	protected void update(IStructuredSelection selection) {
		// allow editing only a single name at a time.
		Iterator<?> iter = selection.iterator();
		// Enabled only for a selection of exactly one element that supports rename. An empty
		// selection, or an element that is not an IRenameVariable, disables it.
		if (iter.hasNext()) {
			Object object = iter.next();
			if (object instanceof IRenameVariable) {
				IRenameVariable renameVariable = (IRenameVariable) object;
				if (!renameVariable.supportsRename()) {
					setEnabled(false);
					return;
				}
				if (iter.hasNext()) {
					setEnabled(false);
				} else {
					setEnabled(true);
				}
				return;
			}
		}
		setEnabled(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		Iterator<?> iterator = getStructuredSelection().iterator();
		// Relies on update allowing only a one-element selection. That element must also be an
		// IDLVariable, or the cast fails.
		doActionPerformed((IDLVariable) iterator.next());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.actions.SelectionProviderAction#selectionChanged(org.eclipse.jface.viewers
	 * .IStructuredSelection)
	 */
	public void selectionChanged(IStructuredSelection selection) {
		update(selection);
	}
}
