package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateChangeListener;

/**
 * The command line that the interpreter's prompt belongs to; told of each interpreter state change.
 */
public interface ICommandLineHandler extends IInterpreterStateChangeListener {

	/**
	 * @param newPrompt The interpreter's new prompt.
	 */
	public void promptChanged(String newPrompt);
}
