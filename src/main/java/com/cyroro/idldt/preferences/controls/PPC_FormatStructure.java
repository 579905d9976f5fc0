/*
 * Formatter preference control for IDLDT_STRUCTURE_FORMATTING, labelled with the structures
 * message followed by a colon.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Formatter;
import com.cyroro.idldt.ui.Messages;

public class PPC_FormatStructure extends PPC_Formatter {
	public PPC_FormatStructure() {
		super("IDLDT_STRUCTURE_FORMATTING", 
			Messages.UIPreferenceManager_Structures + ":");
	}
}
