/*
 * Boolean preference control that stores the IDLDT_COMPILE_ON_SAVE key under the
 * enable-compile-on-save label.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_CompileOnSave extends PPC_Boolean {
	public PPC_CompileOnSave() {
		super("IDLDT_COMPILE_ON_SAVE", 
				Messages.PPC_EnableCompileOnSave);
	}
}
