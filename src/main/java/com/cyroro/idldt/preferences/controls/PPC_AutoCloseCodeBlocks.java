/*
 * Boolean preference control that ties the IDLDT_AUTO_CLOSE_CODE_BLOCKS key to its localized label
 * through PPC_Boolean.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_AutoCloseCodeBlocks extends PPC_Boolean {
	public PPC_AutoCloseCodeBlocks() {
		super("IDLDT_AUTO_CLOSE_CODE_BLOCKS"
			  , Messages.PPC_AutoCloseCodeBlocks);
	}
}
