package com.cyroro.idldt.core.ips;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.ICommandLineHandler;
import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.idldt.core.IGUIHandler;
import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateChangeListener;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.jdml.ips.KeyboardEvent;

/**
 * The IDL interpreter as the workbench sees it: its state, its prompt and working directory, the
 * handlers of what it does, and the input typed for it.
 */
public interface IIPSProxy {

	/** @return Whether the interpreter has started. */
	public boolean isInitialized();

	/** @return Whether the interpreter is up, idle, and no request waits for it. */
	public boolean isIDLAvailable();

	/** @return Whether a command is running (including waiting for input). */
	public boolean isExecuting();

	/** @return Whether a running program waits for a line of input. */
	public boolean isExpectingTextLine();

	/** @return Whether a program is stopped (at a breakpoint, after a step, an interrupt or an error). */
	public boolean isDebugging();

	/** @return The interpreter as a debug target; null until it is up. */
	public IDLDebugTarget getDebugTarget();

	/**
	 * Calls the listener once the interpreter is up; at once when it is up already.
	 *
	 * @param listener The listener.
	 */
	public void addServerReadyListener(ServerReadyListener listener);

	/** @param listener Handles IDLNOTIFY calls with its id. */
	public void addIDLNotifyListener(IDLNotifyListener listener);

	/** @param listener Told of each state change. */
	public void addInterpreterStateListener(IInterpreterStateChangeListener listener);

	/** @param listener A listener added before. */
	public void removeInterpreterStateListener(IInterpreterStateChangeListener listener);

	/** @return The interpreter's state. */
	public IInterpreterStateTracker getStateManager();

	/** @return What shows the interpreter's output. */
	public IOutputLogHandler getLogWindowHandler();

	/**
	 * Makes the handler show the interpreter's output; the old handler hands over what it holds.
	 *
	 * @param log The handler, e.g. the console.
	 */
	public void setLogWindowHandler(IOutputLogHandler log);

	/** @return The command line the prompt belongs to, or null. */
	public ICommandLineHandler getCommandLineHandler();

	/** @param handler The command line the prompt belongs to, or null. */
	public void setCommandLineHandler(ICommandLineHandler handler);

	/** @return What does the user-interface work the interpreter asks for, or null. */
	public IGUIHandler getGUIHandler();

	/** @param handler What does the user-interface work the interpreter asks for. */
	public void setGUIHandler(IGUIHandler handler);

	/** @return The IDL project manager. */
	public IIDLProjectManager getProjectManager();

	/** @return The interpreter's working directory. */
	public String getCurrentWorkingDir();

	/** @return The interpreter's prompt. */
	public String getCurrentPrompt();

	/** @return The IDL directory, ending with a separator, or "" when none is set. */
	public String getIdlDir();

	/**
	 * @param osFilePath A .pro file.
	 * @return When it was last compiled (milliseconds since the epoch), 0 if never.
	 */
	public long getCompileTime(String osFilePath);

	/** @return The command history. */
	public ICommandHistory getCommandHistory();

	/**
	 * Sends a line typed for the interpreter: the input a running program waits for, else a
	 * command, run in turn.
	 *
	 * @param line The line.
	 * @param echo Whether a command is shown after the prompt.
	 * @param addToHistory Whether a command goes into the command history.
	 */
	public void sendTextLine(String line, boolean echo, boolean addToHistory);

	/**
	 * Sends the key a running program waits for.
	 *
	 * @param e The key, or null for none.
	 */
	public void sendKey(KeyboardEvent e);

	/** Asks the interpreter to interrupt the running program. */
	public void requestAbort();

	/** @param cmd A command to show after the prompt. */
	public void echoAfterPrompt(String cmd);
}
