package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.messages.idltojava.Output;

/**
 * Shows what the interpreter writes: its output (context 0) and its error messages (context 1).
 */
public interface IOutputLogHandler {

	/**
	 * @param context 0 for output, 1 for error messages.
	 * @param s The text, with its line ends.
	 */
	public void idlOutput(int context, String s);

	/**
	 * @param msg Output of the interpreter.
	 */
	public void idlOutput(Output msg);

	/**
	 * Shows a command after the prompt, as if it had been typed.
	 *
	 * @param cmd The command.
	 */
	public void echoAfterPrompt(String cmd);

	/**
	 * Hands over what this handler holds to the handler that replaces it.
	 *
	 * @param log The new handler.
	 */
	public void transfer(IOutputLogHandler log);
}
