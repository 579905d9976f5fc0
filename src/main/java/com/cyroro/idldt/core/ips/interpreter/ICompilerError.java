package com.cyroro.idldt.core.ips.interpreter;

import com.cyroro.jdml.ips.CompileErrorContext;

/**
 * A compile error of a .pro file.
 */
public interface ICompilerError {

	/**
	 * @return The interpreter's message.
	 */
	public String getErrorMessage();

	/**
	 * @return The file, line and column.
	 */
	public CompileErrorContext getContext();
}
