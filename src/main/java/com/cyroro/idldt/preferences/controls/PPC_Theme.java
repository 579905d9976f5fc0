/*
 * Theme-list control that passes the IDL_THEME key and label to PPC_ThemeList.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_ThemeList;
import com.cyroro.idldt.ui.Messages;

public class PPC_Theme extends PPC_ThemeList {

	public PPC_Theme() {
		super("IDL_THEME", Messages.PPC_ThemeFormat); //$NON-NLS-1$
	}

}
