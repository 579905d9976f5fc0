package com.cyroro.jdml.ips;

/**
 * Replacement of the interpreter's Java bridge interface (outside code that can't be had): a
 * message box to show.
 */
public interface IModalDialogInfo {

	/** @return The message. */
	public String getMessage();

	/** @return The title. */
	public String getTitle();

	/** @return 0 information, 1 warning, 2 error. */
	public int getSeverity();

	/** @return Whether it asks a yes/no question. */
	public boolean isQuestion();

	/** @return Whether it can be cancelled. */
	public boolean hasCancel();
}
