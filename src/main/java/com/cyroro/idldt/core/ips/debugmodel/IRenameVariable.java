package com.cyroro.idldt.core.ips.debugmodel;

/**
 * A variable that may be renamed in the interpreter.
 */
public interface IRenameVariable {

	/** @return Whether this variable can be renamed now. */
	public boolean supportsRename();
}
