/*
 * One radio-like check box per layout of a HierarchyView, chosen by an integer code. The
 * constructor maps the code to text and an icon set and stores it. getOrientation exposes the code
 * to callers. run applies the layout only when the action ends up checked.
 */
package com.cyroro.idldt.hierarchy.actions;

import com.cyroro.idldt.hierarchy.HierarchyView;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;

public class ToggleLayoutAction extends Action {

	private HierarchyView _view;
	private int _orientation;

	public ToggleLayoutAction(HierarchyView v, int orientation) {
		super("", Action.AS_CHECK_BOX); //$NON-NLS-1$
		// 1 = horizontal, 0 = vertical, 2 = single pane
		if (orientation == 1) {
			setText(Messages.ToggleOrientationAction_horizontal_label);
			setDescription(Messages.ToggleOrientationAction_horizontal_label);
			setToolTipText(Messages.ToggleOrientationAction_horizontal_label);
			UIPlugin.setImageDescriptors(this, "th_horizontal"); //$NON-NLS-1$
		} else if (orientation == 0) {
			setText(Messages.ToggleOrientationAction_vertical_label);
			setDescription(Messages.ToggleOrientationAction_vertical_label);
			setToolTipText(Messages.ToggleOrientationAction_vertical_label);
			UIPlugin.setImageDescriptors(this, "th_vertical"); //$NON-NLS-1$
		} else if (orientation == 2) {
			setText(Messages.ToggleOrientationAction_single_label);
			setDescription(Messages.ToggleOrientationAction_single_label);
			setToolTipText(Messages.ToggleOrientationAction_single_label);
			UIPlugin.setImageDescriptors(this, "th_single"); //$NON-NLS-1$
		}

		_view = v;
		_orientation = orientation;
	}

	public int getOrientation() {
		return _orientation;
	}

	public void run() {
		// Because the action is a check box, a click that unchecks it sends nothing, so the
		// current layout stays as it is.
		if (isChecked()) {
			_view.setViewLayout(_orientation);
		}
	}
}
