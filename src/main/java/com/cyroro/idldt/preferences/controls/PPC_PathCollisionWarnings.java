/*
 * Boolean control that passes the IDLDT_PATH_COLLISION_WARNINGS key and its label to PPC_Boolean.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_PathCollisionWarnings extends PPC_Boolean {

	public PPC_PathCollisionWarnings() {
		super("IDLDT_PATH_COLLISION_WARNINGS", Messages.PPC_Path_Collision_Warnings); //$NON-NLS-1$
	}

}
