/*
 * Formatter preference control for IDLDT_STRUCT_FIELD_FORMATTING, labelled with the
 * structure-fields message followed by a colon.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Formatter;
import com.cyroro.idldt.ui.Messages;

public class PPC_FormatStructField extends PPC_Formatter {
	public PPC_FormatStructField() {
		super("IDLDT_STRUCT_FIELD_FORMATTING", 
			Messages.UIPreferenceManager_StructureFields + ":");
	}
}
