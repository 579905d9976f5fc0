/*
 * Boolean preference control that binds the IDLDT_EDIT_CWD key to the change-directory-on-open
 * label.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_ChangeDirOnOpen extends PPC_Boolean {
	public PPC_ChangeDirOnOpen() {
		super("IDLDT_EDIT_CWD", Messages.PPC_ChangeDirOnOpen);
	}
}
