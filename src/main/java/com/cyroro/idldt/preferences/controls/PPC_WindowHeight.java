/*
 * Integer control for the window height, keyed IDL_GR_WIN_HEIGHT on Windows and IDL_GR_X_HEIGHT
 * elsewhere, with a 5-column field.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Integer;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.PlatformSupport;

public class PPC_WindowHeight extends PPC_Integer {

	public PPC_WindowHeight() {
		String platformName = PlatformSupport.isWindows() ? "WIN" : "X";
		prefName = "IDL_GR_" + platformName + "_HEIGHT"; //$NON-NLS-1$ //$NON-NLS-2$
		labelText = Messages.PPC_WindowLayout_Height;
		numCols = 5;
	}

}
