/*
 * Boolean preference control that stores under the IDLDT_AUTO_INDENT key and shows the auto-indent
 * label.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_AutoPasteFormat extends PPC_Boolean {
	public PPC_AutoPasteFormat() {
		super("IDLDT_AUTO_INDENT"
			  , Messages.PPC_AutoIndent);
	}
}
