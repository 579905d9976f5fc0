/*
 * Boolean preference control that binds IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET to its localized
 * label through the key-and-label PPC_Boolean constructor.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_CommandLineConfirmFullReset extends PPC_Boolean {
	public PPC_CommandLineConfirmFullReset() {
		super("IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET", 
				Messages.PPC_CommandLineConfirmFullReset);
	}
}
