/*
 * Integer control for the window width, keyed IDL_GR_WIN_WIDTH on Windows and IDL_GR_X_WIDTH
 * elsewhere, with a 5-column field.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Integer;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.PlatformSupport;

public class PPC_WindowWidth extends PPC_Integer {

	public PPC_WindowWidth() {
		String platformName = PlatformSupport.isWindows() ? "WIN" : "X";
		prefName = "IDL_GR_" + platformName + "_WIDTH"; //$NON-NLS-1$ //$NON-NLS-2$
		labelText = Messages.PPC_WindowLayout_Width;
		numCols = 5;
	}

}
