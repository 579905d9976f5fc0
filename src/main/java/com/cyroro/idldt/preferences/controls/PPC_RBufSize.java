/*
 * Integer control for IDL_RBUF_SIZE with a 5-column field and allowZero set to false in
 * PPC_Integer.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Integer;
import com.cyroro.idldt.ui.Messages;

public class PPC_RBufSize extends PPC_Integer {

	public PPC_RBufSize() {
		prefName = "IDL_RBUF_SIZE"; //$NON-NLS-1$
		labelText = Messages.PPC_RBufSize_Size;
		allowZero = false;
		numCols = 5;
	}

}
