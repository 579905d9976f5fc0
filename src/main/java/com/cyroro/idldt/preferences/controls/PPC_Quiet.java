/*
 * Boolean control for IDL_QUIET with a print-messages label, passing true as the third PPC_Boolean
 * argument.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_Quiet extends PPC_Boolean {

	public PPC_Quiet() {
		super("IDL_QUIET", Messages.PPC_Quiet_PrintMessages, true); //$NON-NLS-1$
	}

}
