package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

/**
 * Opens a file by queueing a silent _IDLitOpenISV call with the file's OS path.
 */
public class IsvFileLauncher implements IEditorLauncher {
	@Override
	public void open(IPath file) {
		// Double single quotes so the path stays inside the IDL string literal
		IPS.commands().queueSilentExecuteString("_IDLitOpenISV, '" + file.toOSString().replace("'", "''") + "'");
	}

}
