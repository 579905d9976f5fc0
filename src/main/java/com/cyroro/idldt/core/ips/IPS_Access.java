/*
 * Provides one shared instance that passes command execution on to IPS.impl(). The four-argument
 * form always asks for the debug model to follow the command. The five-argument form passes the
 * inverse of silent, so callers say whether to hide a command while the implementation receives
 * whether to show it.
 */
package com.cyroro.idldt.core.ips;

/**
 * Direct execution of commands, for requests that run on the interpreter's command thread.
 */
public class IPS_Access {

	private static final IPS_Access s_access = new IPS_Access();

	private IPS_Access() {
	}

	/**
	 * @return The access.
	 */
	public static IPS_Access get() {
		return s_access;
	}

	/**
	 * Executes a command: at once on the interpreter's command thread, else queued.
	 *
	 * @param command The command.
	 * @param silent Whether it is not shown after the prompt.
	 * @param addToHistory Whether it goes into the command history.
	 * @param wait Whether a queued command is waited for.
	 */
	public void IPS_ExecuteString(String command, boolean silent, boolean addToHistory, boolean wait) {
		// Defaults updateDebugModel to true, so ordinary commands keep stops, the stack and the
		// variables current.
		IPS_ExecuteString(command, silent, addToHistory, wait, true);
	}

	/**
	 * Executes a command: at once on the interpreter's command thread, else queued.
	 *
	 * @param command The command.
	 * @param silent Whether it is not shown after the prompt.
	 * @param addToHistory Whether it goes into the command history.
	 * @param wait Whether a queued command is waited for.
	 * @param updateDebugModel Whether the debug model follows the command (stops, stack, variables).
	 */
	public void IPS_ExecuteString(String command, boolean silent, boolean addToHistory, boolean wait, boolean updateDebugModel) {
		IPS.impl().executeString(command, !silent, addToHistory, wait, updateDebugModel);
	}
}
