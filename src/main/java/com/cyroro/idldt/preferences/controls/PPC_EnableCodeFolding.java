/*
 * Boolean preference control that binds the IDLDT_ENABLE_CODE_FOLDING key to its localized label
 * through PPC_Boolean.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_EnableCodeFolding extends PPC_Boolean {
	public PPC_EnableCodeFolding() {
		super("IDLDT_ENABLE_CODE_FOLDING"
			  , Messages.PPC_EnableCodeFolding);
	}
}
