/*
 * Boolean control that passes the IDL_UPDATE_CHECK key and its label to PPC_Boolean.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_UpdateCheck extends PPC_Boolean {

	public PPC_UpdateCheck() {
		super("IDL_UPDATE_CHECK", Messages.PPC_UpdateCheck); //$NON-NLS-1$
	}

}
