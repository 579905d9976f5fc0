package com.cyroro.idldt.core.ips.interpreter;

/**
 * Told when the interpreter's state changes (idle, executing, waiting for input...).
 */
public interface IInterpreterStateChangeListener {

	/**
	 * Called after each state change; the new state is in the state tracker.
	 */
	public void stateChanged();
}
