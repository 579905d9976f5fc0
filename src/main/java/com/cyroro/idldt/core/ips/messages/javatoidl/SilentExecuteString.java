/*
 * Wraps a single command that runs on the interpreter's command thread without being echoed on the
 * command line. The constructors fix the command and three flags. process hands the command and
 * its flags to IPS_ExecuteString. isSynchronous tells the queue whether the caller waits for the
 * command to finish.
 */
package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Executes a command without showing it on the command line; its output is shown.
 */
public class SilentExecuteString extends JavaToIDLMessage {

	/** Whether the debug model is brought up to date after the command. */
	protected boolean _updateDebugModel = true;

	/** Whether queueing waits for the command to finish. */
	protected boolean _synchronous = false;

	private final String m_command;
	private final boolean m_addToHistory;

	/**
	 * @param command The command.
	 */
	public SilentExecuteString(String command) {
		// The defaults bring the debug model up to date, queue the command without waiting, and
		// keep it out of the command history.
		this(command, true, false, false);
	}

	/**
	 * @param command The command.
	 * @param updateDebugModel Whether the debug model is brought up to date after the command.
	 * @param synchronous Whether queueing waits for the command to finish.
	 */
	public SilentExecuteString(String command, boolean updateDebugModel, boolean synchronous) {
		this(command, updateDebugModel, synchronous, false);
	}

	/**
	 * @param command The command.
	 * @param updateDebugModel Whether the debug model is brought up to date after the command.
	 * @param synchronous Whether queueing waits for the command to finish.
	 * @param addToHistory Whether the command goes into the command history.
	 */
	public SilentExecuteString(String command, boolean updateDebugModel, boolean synchronous, boolean addToHistory) {
		m_command = command;
		_updateDebugModel = updateDebugModel;
		_synchronous = synchronous;
		m_addToHistory = addToHistory;
	}

	@Override
	public void process() {
		// Only the history and debug-model choices vary here; the other two boolean arguments are
		// always true for this message.
		IPS_Access.get().IPS_ExecuteString(m_command, true, m_addToHistory, true, _updateDebugModel);
	}

	@Override
	public boolean isSynchronous() {
		// Returns the constructor's choice rather than the base class's fixed false.
		return _synchronous;
	}
}
