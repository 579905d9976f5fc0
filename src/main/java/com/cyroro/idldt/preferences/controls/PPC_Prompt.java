/*
 * Text control for the IDL_PROMPT preference, setting the inherited key and label of PPC_String.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_String;
import com.cyroro.idldt.ui.Messages;

public class PPC_Prompt extends PPC_String {

	public PPC_Prompt() {
		prefName = "IDL_PROMPT"; //$NON-NLS-1$
		labelText = Messages.PPC_Prompt_IDLPrompt;
	}

}
