/*
 * Toolbar toggle that hides or shows fields in a HierarchyView. The constructor sets the text and
 * the bundle icon and records the starting checked state. run then hands the checked state to the
 * view's hideFields, with a busy cursor shown while the view updates.
 */
package com.cyroro.idldt.hierarchy.actions;

import com.cyroro.idldt.hierarchy.HierarchyView;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.PlatformUI;

public class HideFieldsAction extends Action {

	HierarchyView _view;

	public HideFieldsAction(HierarchyView view, boolean initValue) {
		super(Messages.HideFieldsAction_label);
		setDescription(Messages.HideFieldsAction_label);
		setToolTipText(Messages.HideFieldsAction_label);

		URL url = FileLocator.find(UIPlugin.getDefault().getBundle(), new Path("icons/hide_fields.gif"), null); //$NON-NLS-1$
		ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
		this.setHoverImageDescriptor(descriptor);
		this.setImageDescriptor(descriptor);

		_view = view;
		setChecked(initValue);
	}

	public void run() {
		BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), new Runnable() {
			public void run() {
				// The view receives the action's checked state at the moment run is called, so the
				// toggle and the view stay in step.
				_view.hideFields(isChecked());
			}
		});
	}
}
