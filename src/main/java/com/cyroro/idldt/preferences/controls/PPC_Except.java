package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Radio;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.swt.widgets.Composite;

/**
 * Class to manage the EXCEPT radio button options.
 */
public class PPC_Except extends PPC_Radio {
	public PPC_Except() {
		super();
		prefName = "IDL_EXCEPT";
	}

	/* (non-Javadoc)
	 * @see com.cyroro.idldt.preferences.PPC_Radio#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		// Runs first, so radioBase is in place before the buttons below are added to it.
		super.createControl(parent);

		// Create all the radio buttons
		createRadioButton(radioBase, Messages.PPC_Except_Never);
		// The buttons appear in creation order, so reordering these lines reorders the options.
		createRadioButton(radioBase, Messages.PPC_Except_WhenHalts);
		createRadioButton(radioBase, Messages.PPC_Except_AfterStatement);
	}
}
