/*
 * Radio-button control for the graphics window layout, active only on Windows. On other platforms
 * every overridden method stops at once: createControl draws nothing, performOk, performDefaults
 * and setValue do nothing, and getPrefName and getValue return one empty string, so no real
 * preference is read or written. On Windows each call passes straight to PPC_Radio, and
 * createControl adds Tile and Cascade buttons after the superclass call.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Radio;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.PlatformSupport;

import org.eclipse.swt.widgets.Composite;

public class PPC_Layout extends PPC_Radio {

	public PPC_Layout() {
		// The key embeds the platform, giving IDL_GR_WIN_LAYOUT on Windows and IDL_GR_X_LAYOUT
		// elsewhere.
		String platformName = PlatformSupport.isWindows() ? "WIN" : "X";
		prefName = "IDL_GR_" + platformName + "_LAYOUT"; //$NON-NLS-1$ //$NON-NLS-2$
		labelText = Messages.PPC_Layout_Layout;
	}

	@Override
	public void createControl(Composite parent) {
		if (!PlatformSupport.isWindows())
			return;
		super.createControl(parent);
		// The buttons go into radioBase after the superclass call, in the order Tile then Cascade.
		createRadioButton(radioBase, Messages.PPC_Layout_Tile);
		createRadioButton(radioBase, Messages.PPC_Layout_Cascade);
	}

	@Override
	public String[] getPrefName() {
		// Off Windows the control reports a single empty name and value rather than the platform
		// key.
		if (!PlatformSupport.isWindows())
			return new String[] { "" }; //$NON-NLS-1$
		return super.getPrefName();
	}

	@Override
	public String[] getValue() {
		if (!PlatformSupport.isWindows())
			return new String[] { "" }; //$NON-NLS-1$
		return super.getValue();
	}

	@Override
	public void performOk() {
		if (!PlatformSupport.isWindows())
			return;
		super.performOk();
	}

	@Override
	public void performDefaults() {
		if (!PlatformSupport.isWindows())
			return;
		super.performDefaults();
	}

	@Override
	public void setValue(Object[] value) {
		if (!PlatformSupport.isWindows())
			return;
		super.setValue(value);
	}

}
