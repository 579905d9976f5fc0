/*
 * Formatter preference control for IDLDT_KEYWORD_FORMATTING, labelled with the keywords message
 * followed by a colon.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Formatter;
import com.cyroro.idldt.ui.Messages;

public class PPC_FormatKeyword extends PPC_Formatter {
	public PPC_FormatKeyword() {
		super("IDLDT_KEYWORD_FORMATTING", 
			Messages.UIPreferenceManager_Keywords + ":");
	}
}
