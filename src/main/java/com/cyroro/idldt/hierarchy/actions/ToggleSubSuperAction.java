package com.cyroro.idldt.hierarchy.actions;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph;
import com.cyroro.idldt.hierarchy.HierarchyView;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;

/**
 * Check-box action that switches a HierarchyView between its supertype and subtype hierarchy. The
 * given orientation selects the text, tooltip and icon set, and run passes that same orientation
 * to setHierarchyMode.
 */
public class ToggleSubSuperAction extends Action {

	private HierarchyView _view;
	/**
	 * The constructor always replaces this initial value with its argument.
	 */
	private DOMStructureGraph.Orientation _mode = DOMStructureGraph.Orientation.SUBCLASSES;

	public ToggleSubSuperAction(HierarchyView v, DOMStructureGraph.Orientation mode) {
		super("", Action.AS_CHECK_BOX); //$NON-NLS-1$
		// Any orientation other than these two leaves the text empty and sets no icons.
		if (mode == DOMStructureGraph.Orientation.SUPERCLASSES) {
			setText(Messages.ToggleViewAction_supertypes_label);
			setDescription(Messages.ToggleViewAction_supertypes_tooltip);
			setToolTipText(Messages.ToggleViewAction_supertypes_tooltip);
			UIPlugin.setImageDescriptors(this, "super_co"); //$NON-NLS-1$
		} else if (mode == DOMStructureGraph.Orientation.SUBCLASSES) {
			setText(Messages.ToggleViewAction_subtypes_label);
			setDescription(Messages.ToggleViewAction_subtypes_tooltip);
			setToolTipText(Messages.ToggleViewAction_subtypes_tooltip);
			UIPlugin.setImageDescriptors(this, "sub_co"); //$NON-NLS-1$
		}

		this._mode = mode;
		this._view = v;
	}

	public void run() {
		// The mode is sent whether or not the action is checked after the click.
		_view.setHierarchyMode(_mode);
	}
}
