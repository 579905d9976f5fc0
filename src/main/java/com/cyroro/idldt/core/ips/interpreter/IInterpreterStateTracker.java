package com.cyroro.idldt.core.ips.interpreter;

import com.cyroro.jdml.ips.KeyboardEvent;

/**
 * The state of the interpreter.
 */
public interface IInterpreterStateTracker {

	/**
	 * @return Whether the interpreter has started.
	 */
	public boolean isInitialized();

	/**
	 * @return Whether the interpreter waits at its prompt.
	 */
	public boolean isIdle();

	/**
	 * @return Whether the interpreter waits for the workbench to answer a request.
	 */
	public boolean isBlocked();

	/**
	 * @return Whether a running program waits for a key (GET_KBRD).
	 */
	public boolean isExpectingKey();

	/**
	 * @return Whether a running program waits for a line of input (READ).
	 */
	public boolean isExpectingTextLine();

	/**
	 * @return Whether the awaited key is taken from the keys typed so far, without waiting.
	 */
	public boolean useBufferedKeys();

	/**
	 * @param e A key.
	 * @return Whether the key can be sent to the waiting program.
	 */
	public boolean isKeyValid(KeyboardEvent e);

	/**
	 * @return The state's name, e.g. "Waiting For Keyboard" or "Waiting For IO Line".
	 */
	public String getStateName();
}
