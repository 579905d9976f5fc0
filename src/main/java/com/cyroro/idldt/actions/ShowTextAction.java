package com.cyroro.idldt.actions;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * The Toggle Text Action. Whether or not text should be displayed next to the IDLDT toolbar buttons;
 * 
 */
public class ShowTextAction extends Action {

    public ShowTextAction() {
        super(Messages.ShowTextAction_0, IAction.AS_CHECK_BOX);

        Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
        // Reads the same preference key that run() flips, so the check mark matches the stored
        // value.
        boolean bval = prefs.getBoolean("IdlDTPlugin-Show-Text-On-Toolbar"); //$NON-NLS-1$
        this.setChecked(bval);
    }

    public void run() {
	Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
	boolean bval = prefs.getBoolean("IdlDTPlugin-Show-Text-On-Toolbar"); //$NON-NLS-1$
	// Stores the flipped value without touching this action's checked state.
	bval = !bval;
	
	// Store the new value
	prefs.setValue("IdlDTPlugin-Show-Text-On-Toolbar", bval); //$NON-NLS-1$
    }
}
