/*
 * Boolean preference control that binds IDLDT_COMMAND_LINE_ENABLE_COLORING to its localized label
 * through the PPC_Boolean constructor.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_CommandLineEnableColoring extends PPC_Boolean {
	public PPC_CommandLineEnableColoring() {
		super("IDLDT_COMMAND_LINE_ENABLE_COLORING", 
				Messages.PPC_CommandLineEnableColoring);
	}
}
