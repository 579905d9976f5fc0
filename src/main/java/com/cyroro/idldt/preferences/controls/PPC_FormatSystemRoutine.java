/*
 * Formatter preference control for IDLDT_SYSTEM_ROUTINE_FORMATTING; its label message is used as
 * is, without an appended colon.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Formatter;
import com.cyroro.idldt.ui.Messages;

public class PPC_FormatSystemRoutine extends PPC_Formatter {
	public PPC_FormatSystemRoutine() {
		super("IDLDT_SYSTEM_ROUTINE_FORMATTING", 
			Messages.PPC_SystemRoutineFormat);
	}
}
