package com.cyroro.idldt.core;

/**
 * Told when the command history changes.
 */
public interface ICommandHistoryListener {

	/**
	 * Called after a command was added or the history was changed otherwise.
	 */
	public void commandHistoryChanged();
}
