/*
 * File-browse control for the IDL_STARTUP preference, setting the inherited key and label of
 * PPC_FileBrowse.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_FileBrowse;
import com.cyroro.idldt.ui.Messages;

public class PPC_StartUp extends PPC_FileBrowse {

	public PPC_StartUp() {
		prefName = "IDL_STARTUP"; //$NON-NLS-1$
		labelText = Messages.PPC_StartUp_StartUpFile;
	}

}
