/*
 * Directory-browse control that passes the IDL_MAKE_DLL_COMPILE_DIRECTORY key and its label
 * straight to PPC_DirectoryBrowse.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_DirectoryBrowse;
import com.cyroro.idldt.ui.Messages;

public class PPC_MakeDLLCompileDir extends PPC_DirectoryBrowse {

	public PPC_MakeDLLCompileDir() {
		super("IDL_MAKE_DLL_COMPILE_DIRECTORY", Messages.PPC_MakeDLLCompileDir_CompileDirectory); //$NON-NLS-1$
	}

}
