/*
 * Text control for the IDL_MSG_PREFIX preference, setting the inherited key and label fields of
 * PPC_String.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_String;
import com.cyroro.idldt.ui.Messages;

public class PPC_MsgPrefix extends PPC_String {

	public PPC_MsgPrefix() {
		prefName = "IDL_MSG_PREFIX"; //$NON-NLS-1$
		labelText = Messages.PPC_MsgPrefix_Prefix;
	}

}
