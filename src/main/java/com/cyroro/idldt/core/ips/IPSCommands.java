/*
 * A thin front over IPSProxy. Commands go through its queue. Variable and preference calls bypass
 * the queue and run as queries that wait for the connection to be free. TTY and CLEARRECALL are
 * written out of turn, even while a command runs, and no answer is read.
 */
package com.cyroro.idldt.core.ips;

import com.cyroro.idldt.core.ips.messages.javatoidl.JavaToIDLMessage;
import com.cyroro.idldt.core.ips.messages.javatoidl.SilentExecuteString;
import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.jdml.ips.IDLPreferencesDTO;
import com.cyroro.jdml.ips.IDLVariable;

/**
 * The commands and requests sent to the interpreter. Queued ones run in turn on the interpreter's
 * command thread; called on that thread, they run at once.
 */
public class IPSCommands {

	private final IPSProxy m_proxy;

	IPSCommands(IPSProxy proxy) {
		m_proxy = proxy;
	}

	/**
	 * @param message A request; a synchronous one is waited for.
	 */
	public void queueCommand(JavaToIDLMessage message) {
		// From another thread, a synchronous message blocks the caller until it has run. On the
		// display thread, UI events are dispatched meanwhile.
		m_proxy.queue(message);
	}

	/**
	 * Queues a command that is not shown on the command line.
	 *
	 * @param command The command.
	 */
	public void queueSilentExecuteString(String command) {
		// Kept out of the history and not waited for.
		queueSilentExecuteString(command, false, false);
	}

	/**
	 * @param command The command, not shown on the command line.
	 * @param addToHistory Whether it goes into the command history.
	 */
	public void queueSilentExecuteString(String command, boolean addToHistory) {
		queueSilentExecuteString(command, addToHistory, false);
	}

	/**
	 * @param command The command, not shown on the command line.
	 * @param addToHistory Whether it goes into the command history.
	 * @param wait Whether to wait until it has run.
	 */
	public void queueSilentExecuteString(String command, boolean addToHistory, boolean wait) {
		queueCommand(new SilentExecuteString(command, true, wait, addToHistory));
	}

	/**
	 * Queues a command that is shown after the prompt and goes into the command history.
	 *
	 * @param command The command.
	 */
	public void queueExecuteString(String command) {
		// Echoed, added to the history, not waited for, and followed by the debug model. Because
		// it is echoed, the state listeners hear of it.
		m_proxy.executeString(command, true, true, false, true);
	}

	/**
	 * @param name A variable of the current scope or a system variable, e.g. "!DIR".
	 * @return Its value, or null when it is undefined.
	 */
	public IDLVariable getIDLVariable(String name) {
		// Runs GETVAR directly rather than through the queue. It waits until any running command
		// has reached its prompt.
		return m_proxy.getVariable(name);
	}

	/**
	 * Reads the interpreter's preferences now.
	 *
	 * @param prefs Receives them, each "NAME value".
	 */
	public void queueGetIDLPreferences(IDLPreferencesDTO prefs) {
		// Despite the name, this is a direct GETPREFS query; each PREF reply becomes one "NAME
		// value" entry.
		m_proxy.getPreferences(prefs);
	}

	/**
	 * Sets interpreter preferences now.
	 *
	 * @param prefs The preferences, each "NAME value".
	 */
	public void queueSetIDLPreferences(IDLPreferencesDTO prefs) {
		// Sends one SETPREF query per preference, each waiting for its own END.
		m_proxy.setPreferences(prefs);
	}

	/**
	 * @param rect The console's size in columns and lines, which the interpreter formats for.
	 */
	public void setTTYSize(Rectangle rect) {
		// For example, 80 columns and 24 lines send "TTY 80 24".
		m_proxy.send("TTY " + rect.width + " " + rect.height); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Empties the interpreter's recall buffer.
	 */
	public void clearRecallHistory() {
		m_proxy.send("CLEARRECALL"); //$NON-NLS-1$
	}
}
