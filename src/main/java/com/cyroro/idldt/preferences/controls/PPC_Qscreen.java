/*
 * Boolean control whose key includes the platform, giving IDL_GR_WIN_QSCREEN on Windows and
 * IDL_GR_X_QSCREEN on other systems.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.PlatformSupport;

public class PPC_Qscreen extends PPC_Boolean {

	public PPC_Qscreen() {
		super("IDL_GR_" + (PlatformSupport.isWindows() ? "WIN" : "X") + "_QSCREEN", Messages.PPC_WindowLayout_QScreenSize); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

}
