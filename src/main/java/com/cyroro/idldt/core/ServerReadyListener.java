package com.cyroro.idldt.core;

/**
 * Told once the interpreter has started and answers commands.
 */
public interface ServerReadyListener {

	/**
	 * Called once, on the interpreter's command thread, when the interpreter is up.
	 */
	public void serverReady();
}
