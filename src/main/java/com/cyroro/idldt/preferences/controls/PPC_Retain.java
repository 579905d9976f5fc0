package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Radio;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.PlatformSupport;

import org.eclipse.swt.widgets.Composite;

/**
 * Radio-button control for the platform-specific retain key, IDL_GR_WIN_RETAIN or IDL_GR_X_RETAIN.
 * After PPC_Radio builds its part, createControl adds three buttons into radioBase in the order
 * None, System, IDL; no label text is set.
 */
public class PPC_Retain extends PPC_Radio {

	public PPC_Retain() {
		String platformName = PlatformSupport.isWindows() ? "WIN" : "X";
		prefName = "IDL_GR_" + platformName + "_RETAIN"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		createRadioButton(radioBase, Messages.PPC_Retain_None);
		createRadioButton(radioBase, Messages.PPC_Retain_System);
		createRadioButton(radioBase, Messages.PPC_Retain_IDL);
	}

}
