/*
 * Toolbar toggle that asks a HierarchyView to show or hide inherited members. It is set up from
 * the label and tooltip messages and the inher_co image set, and run forwards the checked state to
 * showInheritedMethods under a busy cursor.
 */
package com.cyroro.idldt.hierarchy.actions;

import com.cyroro.idldt.hierarchy.HierarchyView;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.PlatformUI;

public class ShowInheritedMembersAction extends Action {
	
	HierarchyView _view;

	public ShowInheritedMembersAction(HierarchyView view, boolean initValue) {
		super(Messages.ShowInheritedMembersAction_label);
		// The description and the tooltip both use the tooltip message; the label comes from a
		// separate message.
		setDescription(Messages.ShowInheritedMembersAction_tooltip);
		setToolTipText(Messages.ShowInheritedMembersAction_tooltip);

		UIPlugin.setImageDescriptors(this, "inher_co"); //$NON-NLS-1$

		_view = view;
		setChecked(initValue);
	}
	
	public void run() {
		BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), new Runnable() {
			public void run() {
				_view.showInheritedMethods(isChecked());
			}
		});
	}
}
