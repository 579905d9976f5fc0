/*
 * Boolean preference control that binds the IDLDT_AUTOVIS_IMAGES_ON_OPEN key to its localized
 * label through PPC_Boolean.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_AutoVisImagesOnOpen extends PPC_Boolean {
	public PPC_AutoVisImagesOnOpen() {
		super("IDLDT_AUTOVIS_IMAGES_ON_OPEN"
			  , Messages.PPC_AutoVisImagesOnOpen);
	}
}
