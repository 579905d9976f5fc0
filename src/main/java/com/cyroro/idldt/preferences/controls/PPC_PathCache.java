/*
 * Boolean control for IDL_PATH_CACHE_DISABLE with an enable-cache label, passing true as the third
 * PPC_Boolean argument.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_PathCache extends PPC_Boolean {

	public PPC_PathCache() {
		super("IDL_PATH_CACHE_DISABLE", Messages.PPC_PathCache_Enable, true); //$NON-NLS-1$
	}

}
