/*
 * Boolean preference control that binds the IDL_DATAFILE_USER_COMMENTS key to its localized label
 * through PPC_Boolean.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.ui.Messages;

public class PPC_DatafileUserComments extends PPC_Boolean {
	public PPC_DatafileUserComments() {
		super("IDL_DATAFILE_USER_COMMENTS"
			  , Messages.PPC_DatafileUserComments);
	}
}
