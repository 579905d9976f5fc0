/*
 * Formatter preference control for IDLDT_IDLDOC_FORMATTING, labelled with the IDLdoc-tags message
 * followed by a colon.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Formatter;
import com.cyroro.idldt.ui.Messages;

public class PPC_FormatIDLdoc extends PPC_Formatter {
	public PPC_FormatIDLdoc() {
		super("IDLDT_IDLDOC_FORMATTING", 
			Messages.UIPreferenceManager_IDLdocTags + ":");
	}
}
