/*
 * Defines the tabs of the IDL launch configuration dialog: in every launch mode it offers only the
 * standard common tab, with no IDL-specific settings.
 */
package com.cyroro.idldt.debug.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class IDLLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup{

	public IDLLaunchConfigurationTabGroup(){
		super();
	}
	
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
				new CommonTab()
		};
		setTabs(tabs);
	}

}
