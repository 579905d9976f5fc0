/*
 * Integer control for IDL_GR_TILECACHESIZE with a tile-cache label and a 5-column field.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Integer;
import com.cyroro.idldt.ui.Messages;

public class PPC_TileCacheSize extends PPC_Integer {

	public PPC_TileCacheSize() {
		prefName = "IDL_GR_TILECACHESIZE"; //$NON-NLS-1$
		labelText = Messages.PPC_TileCacheSize_TileCache;
		numCols = 5;
	}

}
