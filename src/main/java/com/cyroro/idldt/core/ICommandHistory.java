package com.cyroro.idldt.core;

/**
 * The commands run in the interpreter, oldest first, kept across sessions.
 */
public interface ICommandHistory {

	/**
	 * @return The commands, oldest first.
	 */
	public IHistoricalCommand[] getCommands();

	/**
	 * @return The newest command, or null.
	 */
	public IHistoricalCommand getLastCommand();

	/**
	 * @return The number of commands.
	 */
	public int getSize();

	/**
	 * @return Whether the last change was one command added at the end.
	 */
	public boolean IsUpdateCommandAdded();

	/**
	 * Removes every command.
	 */
	public void reset();

	/**
	 * @param listener Told of each change.
	 */
	public void addCommandHistoryListener(ICommandHistoryListener listener);

	/**
	 * @param listener A listener added before.
	 */
	public void removeCommandHistoryListener(ICommandHistoryListener listener);
}
