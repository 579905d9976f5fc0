/*
 * Boolean control that passes the IDLDT_MARK_OCCURRENCES key and its label to PPC_Boolean.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_MarkOccurrences extends PPC_Boolean {

	public PPC_MarkOccurrences() {
		super("IDLDT_MARK_OCCURRENCES", Messages.PPC_MarkOccurrences); //$NON-NLS-1$
	}

}
