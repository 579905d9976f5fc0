package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.interpreter.ICompilerError;

/**
 * Does the work in the user interface that the interpreter asks for.
 */
public interface IGUIHandler {

	/**
	 * @param error A compile error of a .pro file.
	 */
	public void handleCompileError(ICompilerError error);

	/**
	 * Called when a file is being compiled, before any of its compile errors.
	 *
	 * @param nativeFilePath The file.
	 */
	public void alertCompileFile(String nativeFilePath);

	/**
	 * @param workingDir The interpreter's new working directory.
	 */
	public void handleWorkingDirChanged(String workingDir);

	/**
	 * Opens a file in an editor (.EDIT).
	 *
	 * @param nativeFilePath The file.
	 */
	public void handleOpenFile(String nativeFilePath);

	/**
	 * Shows help on a topic (? topic).
	 *
	 * @param topic The topic, possibly empty.
	 */
	public void handleHelpTopic(String topic);

	/**
	 * Called after the interpreter session has been reset.
	 */
	public void handleReset();

	/**
	 * Called when the interpreter is about to exit by request (EXIT).
	 */
	public void handleDeathHint();

	/**
	 * Called when the interpreter process has gone away unexpectedly.
	 */
	public void handleIDLProcessGone();

	/**
	 * @return The editor that edits variable values.
	 */
	public Object getVariableEditor();
}
