/*
 * Radio-button control for the platform-specific renderer key, IDL_GR_WIN_RENDERER or
 * IDL_GR_X_RENDERER. After PPC_Radio builds its part, createControl adds Hardware then Software
 * buttons into radioBase; no label text is set and every platform shows the control.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Radio;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.PlatformSupport;

import org.eclipse.swt.widgets.Composite;

public class PPC_Renderer extends PPC_Radio {

	public PPC_Renderer() {
		// The platform chosen once here fixes the key for the life of the control.
		String platformName = PlatformSupport.isWindows() ? "WIN" : "X";
		prefName = "IDL_GR_" + platformName + "_RENDERER"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		createRadioButton(radioBase, Messages.PPC_Renderer_Hardware);
		createRadioButton(radioBase, Messages.PPC_Renderer_Software);
	}

}
