/*
 * Directory-browse control that passes the IDL_TMPDIR key and its label to PPC_DirectoryBrowse.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_DirectoryBrowse;
import com.cyroro.idldt.ui.Messages;

public class PPC_TempDir extends PPC_DirectoryBrowse {

	public PPC_TempDir() {
		super("IDL_TMPDIR", Messages.PPC_TempDir_TempDirectory); //$NON-NLS-1$
	}

}
