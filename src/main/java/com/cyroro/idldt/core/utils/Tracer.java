/*
 * Gates trace output on a flag that is read once, from the platform's debug options, when the
 * class loads. Warnings are always written to the platform log.
 */
package com.cyroro.idldt.core.utils;

import org.eclipse.core.runtime.Platform;

/**
 * Debug tracing: trace lines go to the standard output when their flag is on; warnings go to
 * the error log.
 */
public final class Tracer {

	/**
	 * True when the com.cyroro.idldt.core/debug option equals "true", ignoring case.
	 */
	public static final boolean IS_DEBUGGING = "true" //$NON-NLS-1$
			.equalsIgnoreCase(Platform.getDebugOption("com.cyroro.idldt.core/debug")); //$NON-NLS-1$

	private Tracer() {
	}

	/**
	 * Prints the message when the flag is on.
	 *
	 * @param on The flag, e.g. {@link #IS_DEBUGGING}.
	 * @param message The text.
	 */
	public static void trace(boolean on, String message) {
		// Callers build the message even when the flag is off.
		if (on)
			System.out.println(message);
	}

	/**
	 * Logs the message as a warning.
	 *
	 * @param message The text.
	 */
	public static void warning(String message) {
		// Logs under the bundle that loaded Tracer.
		Platform.getLog(Tracer.class).warn(message);
	}
}
