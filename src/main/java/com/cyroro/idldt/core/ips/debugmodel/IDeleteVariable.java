package com.cyroro.idldt.core.ips.debugmodel;

/**
 * A variable that may be deleted from the interpreter.
 */
public interface IDeleteVariable {

	/** @return Whether this variable can be deleted now. */
	public boolean supportsDelete();
}
