/*
 * A property page that hands its content, restoring of defaults and saving to a
 * PluginPropertiesGUI built for the page's project.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.featurewizard.PluginPropertiesGUI;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public class IDLProjectFeaturePropertyPage extends PropertyPage {

	private PluginPropertiesGUI guiComposite;

	@Override
	protected Control createContents(Composite parent) {

		// Created here, so performDefaults and performOk depend on createContents having run
		// first.
		guiComposite = new PluginPropertiesGUI(getProject(),
				PluginPropertiesGUI.PLUGIN_PROPERTIES_PAGE, this);
		
		return guiComposite.createControl(parent);
	}

	private IProject getProject() {
		return (IProject) getElement();
	}
	
	@Override
	protected void performDefaults() {
		// Restored defaults appear in the controls and are saved only by performOk.
		populateDialog(true);
		super.performDefaults();
	}

	private void populateDialog(boolean useDefaults) {
		if (useDefaults) {
			guiComposite.populateDefaultValues();
		} else {
			guiComposite.populateValues();
		}
	}

	@Override
	public boolean performOk() {
		guiComposite.savePropertyChanges();
		return super.performOk();
	}
	
	
}
