package com.cyroro.idldt.core.ips.debugmodel;

/**
 * Told when a program stops, goes on, or ends and the interpreter is back at its main level.
 */
public interface IIDLDebugTargetListener {

	/** Called when a stopped program goes on. */
	public void targetResumed();

	/** Called when a program stops (breakpoint, step, interrupt, error). */
	public void targetSuspended();

	/** Called when a stopped program has ended and the interpreter is back at its main level. */
	public void targetTerminated();
}
