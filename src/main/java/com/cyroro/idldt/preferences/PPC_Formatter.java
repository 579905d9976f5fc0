package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.Messages;

import org.eclipse.swt.widgets.Composite;

/**
 * Preference page control class that displays a drop-down with list of new format styles.
 * Supports getting, setting, and applying default values.<br>
 * 
 */
public class PPC_Formatter extends PPC_Combo
{
	/**
     * The constructor
     * @param prefName preference key name
     * @param labelText preference label
     */
	public PPC_Formatter(String prefName, String labelText)
    {
		// Passes no store, so the default preference store is used.
		super(prefName, labelText);
    }
	
	/**
	 * Overridden from PPC_Combo.  Creates the combo through the superclass and
	 * fills it with the formatting choices.
	 * @see com.cyroro.idldt.preferences.PPC_Combo#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent)
	{
		// The superclass must run first because addToCombo adds to the combo it creates. Indices 0
		// to 3 are no formatting, upper, lower and upper only first letter. Reordering them
		// changes the meaning of saved values.
		super.createControl(parent);
		
    	// Populate combo box with items to select from.  The stored preference is the
    	// index of the selected item, so the order of the items matters.
    	
    	this.addToCombo(Messages.PPC_FormattingNoFormatting);
    	this.addToCombo(Messages.PPC_FormattingUpperCase);
    	this.addToCombo(Messages.PPC_FormattingLowerCase);
    	this.addToCombo(Messages.PPC_FormattingUpperOnlyFirstLetter);
	}
}
