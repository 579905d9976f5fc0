/*
 * Boolean control that passes the IDL_RBUF_PERSIST key and its save-buffer label to PPC_Boolean.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_RBufPersist extends PPC_Boolean {

	public PPC_RBufPersist() {
		super("IDL_RBUF_PERSIST", Messages.PPC_RBufPersist_SaveBuffer); //$NON-NLS-1$
	}

}
