/*
 * Formatter preference control for IDLDT_RESERVED_WORD_FORMATTING; its label message is used as
 * is, without an appended colon.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Formatter;
import com.cyroro.idldt.ui.Messages;

public class PPC_FormatReservedWord extends PPC_Formatter {
	public PPC_FormatReservedWord() {
		super("IDLDT_RESERVED_WORD_FORMATTING", 
			Messages.PPC_ReservedWordFormat);
	}
}
