/*
 * Integer control for IDL_GR_TTCACHESIZE with a glyphs label and a 5-column field.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Integer;
import com.cyroro.idldt.ui.Messages;

public class PPC_TTCacheSize extends PPC_Integer {

	public PPC_TTCacheSize() {
		prefName = "IDL_GR_TTCACHESIZE"; //$NON-NLS-1$
		labelText = Messages.PPC_TTCacheSize_Glyphs;
		numCols = 5;
	}

}
