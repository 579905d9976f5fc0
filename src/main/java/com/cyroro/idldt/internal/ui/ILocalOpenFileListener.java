package com.cyroro.idldt.internal.ui;

/**
 * Implementations report whether a file should be opened locally.
 */
public interface ILocalOpenFileListener
{
	/**
	 * Get whether a file needs to be opened locally.
	 */
	public abstract boolean openLocalFile();
	
}
