/*
 * Draws a horizontal separator line across the preference page and holds no preference. performOk,
 * performDefaults and setValue do nothing, and getPrefName and getValue return one empty string.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.IPrefPageControl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class PPC_Separator implements IPrefPageControl {

	@Override
	public void createControl(Composite parent) {
		Label label = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		// Spanning every column of the parent needs a GridLayout there, or this cast throws
		// ClassCastException; the 16-pixel height hint leaves room around the line.
		data.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;
		data.heightHint = 16;
		label.setLayoutData(data);
	}

	@Override
	public String[] getPrefName() {
		return new String[] { "" }; //$NON-NLS-1$
	}

	@Override
	public void performDefaults() {
	}

	@Override
	public void performOk() {
	}

	@Override
	public void setValue(Object[] value) {
	}

	@Override
	public String[] getValue() {
		return new String[] { "" }; //$NON-NLS-1$
	}

}
