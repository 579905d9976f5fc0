package com.cyroro.idldt.core.ips.debugmodel;

import org.eclipse.debug.core.model.ILineBreakpoint;

/**
 * An IDL line breakpoint: a line of a .pro file, in the workspace or outside it.
 */
public interface IIDLBreakpoint extends ILineBreakpoint {

	/** @return The file's path in the file system, or null. */
	public String getFilePath();

	/** @return The file's path when the file is outside the workspace, else null. */
	public String getExternalPath();

	/** @return The line, from 1; -1 if unknown. */
	public int getLine();

	/** @return The document offset where the breakpoint was set. */
	public int getDOMOffset();

	/**
	 * @param onRecompile Whether the interpreter applies the breakpoint when the file is next
	 * compiled (the compiled code is older than the file).
	 */
	public void setOnRecompile(boolean onRecompile);
}
