package com.cyroro.idldt.core;

import java.util.Date;

/**
 * A command of the command history.
 */
public interface IHistoricalCommand {

	/**
	 * @return The command text.
	 */
	public String getText();

	/**
	 * @return When the command ran; the epoch when {@link #haveDate()} is false.
	 */
	public Date getDate();

	/**
	 * @return The date as text, empty when there is none.
	 */
	public String getDateText();

	/**
	 * @return Whether the command has a date.
	 */
	public boolean haveDate();
}
