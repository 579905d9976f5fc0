/*
 * Boolean control that passes the IDLDT_SPACES_FOR_TABS key and its label to PPC_Boolean.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_TabToSpaces extends PPC_Boolean {

	public PPC_TabToSpaces() {
		super("IDLDT_SPACES_FOR_TABS", Messages.PPC_TabToSpaces_UseSpaces); //$NON-NLS-1$
	}

}
