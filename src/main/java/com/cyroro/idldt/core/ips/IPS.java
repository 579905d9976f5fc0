/*
 * Holds one proxy and one command front over it for the life of the class, so both lead to the
 * same interpreter. start must run before queued requests can execute; requests queued earlier
 * wait for it. The history file is "commandHistory.txt" in the plug-in's state area.
 */
package com.cyroro.idldt.core.ips;

import com.cyroro.idldt.core.projects.IDLProjectManager;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;

/**
 * The way to the IDL interpreter: {@link #proxy()} for its state and handlers, {@link #commands()}
 * for the commands and requests sent to it. The core plug-in starts and stops it.
 */
public final class IPS {

	private static final IPSProxy s_proxy = new IPSProxy();
	private static final IPSCommands s_commands = new IPSCommands(s_proxy);

	private IPS() {
	}

	/**
	 * Starts the interpreter, with the command history of the core plug-in's state area, and
	 * connects the project manager to it.
	 */
	public static void start() {
		s_proxy.start(new CommandHistory(Platform.getStateLocation(FrameworkUtil.getBundle(IPS.class))
				.append("commandHistory.txt").toFile())); //$NON-NLS-1$
		IDLProjectManager.getInstance().connect(s_proxy);
	}

	/**
	 * Stops the interpreter.
	 */
	public static void shutdown() {
		s_proxy.shutdown();
	}

	/**
	 * @return The interpreter's proxy.
	 */
	public static IIPSProxy proxy() {
		return s_proxy;
	}

	/**
	 * @return The commands and requests to the interpreter.
	 */
	public static IPSCommands commands() {
		return s_commands;
	}

	/**
	 * Gives same-package code the concrete class and its package-private methods.
	 */
	static IPSProxy impl() {
		return s_proxy;
	}
}
