/*
 * Integer control for IDLDT_TAB_WIDTH with a 5-column field and allowZero set to false.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Integer;
import com.cyroro.idldt.ui.Messages;

public class PPC_TabWidth extends PPC_Integer {

	public PPC_TabWidth() {
		prefName = "IDLDT_TAB_WIDTH"; //$NON-NLS-1$
		labelText = Messages.PPC_TabWidth_TabWidth;
		numCols = 5;
		allowZero = false;
	}

}
