package com.cyroro.idldt.preferences;

import org.eclipse.swt.widgets.Composite;

/**
 * A control on a preference page that is backed by one or more preference values.
 */
public interface IPrefPageControl
{
	/*
	 * Returns the names of the preferences stored by this control.
	 */
	public String[] getPrefName();

	/*
	 * Sets the state of the control from the given values.
	 */
	public void setValue( Object[] values);

	/*
	 * Returns the values currently held by this control.
	 */
	public String[] getValue();

	/*
	 * Creates the control under the given parent.
	 */
	public void createControl( Composite parent);


	/*
	 * Called when the values of the control are to be saved.
	 */
	public void performOk();


	/*
	 * Called when the control is to be reset to its default values.
	 */
	public void performDefaults();


}
