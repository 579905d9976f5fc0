/*
 * Receives the current filter text from the filter entry widgets.
 */
package com.cyroro.idldt.internal.ui;

public interface IComboFilterer
{
	public void updateFilter(String filter);
}
