/*
 * Hosts the wizard page that holds a PluginPropertiesGUI for the chosen project, which builds the
 * page's controls. The page keeps a reference to that GUI so the wizard can have it save edits on
 * finish.
 */
package com.cyroro.idldt.featurewizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The WizardPage portion of the feature wizard for supplying project options
 * 
 */

public class IDLPluginWizardPage extends WizardPage {

	private IProject project;
	private PluginPropertiesGUI guiComposite;

	public IDLPluginWizardPage(String pageTitle, IProject project) {
		super(pageTitle);
		this.project = project;
		setTitle(pageTitle);
		// Loads the page banner from the "com.cyroro.idldt.core.ui" plug-in's icons folder.
		ImageDescriptor imageDesc = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui", "icons/pluginwiz_banner.png");//$NON-NLS-1$ //$NON-NLS-2$
		setImageDescriptor(imageDesc);
	}

	public void createControl(Composite parent) {
		guiComposite = new PluginPropertiesGUI(project, PluginPropertiesGUI.PLUGIN_WIZARD_PAGE, this);
		setControl(guiComposite.createControl(parent));
	}

	/**
	 * Works only after createControl has run, since guiComposite is set there.
	 */
	public void savePropertyChanges() {
		guiComposite.savePropertyChanges();
	}
}
