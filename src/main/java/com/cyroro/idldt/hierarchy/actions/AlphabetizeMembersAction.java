/*
 * Toolbar toggle that turns alphabetical ordering of members on or off in a HierarchyView. The
 * constructor sets the label, description, tooltip and icon and records the starting checked
 * state. run passes the current checked state to the view's alphabetizeMembers while a busy cursor
 * is shown.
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

public class AlphabetizeMembersAction extends Action {

	HierarchyView _view;

	public AlphabetizeMembersAction(HierarchyView view, boolean initValue) {
		super(Messages.AlphabetizeMembersAction_label);
		setDescription(Messages.AlphabetizeMembersAction_label);
		setToolTipText(Messages.AlphabetizeMembersAction_label);

		// The icon path is resolved against the plugin's bundle, and the same descriptor serves as
		// both the normal and the hover image.
		URL url = FileLocator.find(UIPlugin.getDefault().getBundle(), new Path("icons/alpha_mode.gif"), null); //$NON-NLS-1$
		ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
		this.setHoverImageDescriptor(descriptor);
		this.setImageDescriptor(descriptor);

		_view = view;
		setChecked(initValue);
	}

	public void run() {
		BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), new Runnable() {
			public void run() {
				// The checked state is read inside the runnable, which BusyIndicator.showWhile
				// runs synchronously before run returns.
				_view.alphabetizeMembers(isChecked());
			}
		});
	}
}
