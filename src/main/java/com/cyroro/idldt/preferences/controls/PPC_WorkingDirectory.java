/*
 * Directory-browse control that passes the IDL_START_DIR key and its working-directory label to
 * PPC_DirectoryBrowse.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_DirectoryBrowse;
import com.cyroro.idldt.ui.Messages;

public class PPC_WorkingDirectory extends PPC_DirectoryBrowse {

	public PPC_WorkingDirectory() {
		super("IDL_START_DIR", Messages.PPC_WorkingDirectory_WorkingDirectory); //$NON-NLS-1$
	}

}
