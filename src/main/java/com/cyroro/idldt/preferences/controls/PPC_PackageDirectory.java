/*
 * Directory-browse control that passes the IDL_PACKAGE_PATH key and its label to
 * PPC_DirectoryBrowse.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_DirectoryBrowse;
import com.cyroro.idldt.ui.Messages;

public class PPC_PackageDirectory extends PPC_DirectoryBrowse {

	public PPC_PackageDirectory() {
		super("IDL_PACKAGE_PATH", Messages.PPC_PackagePathDir); //$NON-NLS-1$
	}

}
