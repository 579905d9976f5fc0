/*
 * Boolean preference control that binds IDLDT_COMMAND_LINE_CONFIRM_RESET to its localized label
 * through the PPC_Boolean constructor.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_CommandLineConfirmReset extends PPC_Boolean {
	public PPC_CommandLineConfirmReset() {
		super("IDLDT_COMMAND_LINE_CONFIRM_RESET", 
				Messages.PPC_CommandLineConfirmReset);
	}
}
