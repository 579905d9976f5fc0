package com.cyroro.idldt.core.projects;

import com.cyroro.idldt.core.dom.IIDLCompilationUnit;

/**
 * Knows IDL's path: the folders of the managed IDL projects and the interpreter's own path.
 */
public interface IIDLPathManager {

	/**
	 * @param directory A folder's file system path.
	 * @return True when it is on IDL's path.
	 */
	boolean isOnPath(String directory);

	/**
	 * @param unit A compilation unit, or null.
	 * @return True when its file's folder is on IDL's path; true too for a unit without a file
	 * (the interpreter's own routines) and for null.
	 */
	boolean isOnPath(IIDLCompilationUnit unit);

	/**
	 * @return The folders on IDL's path, the managed projects' first, in order.
	 */
	String[] getPath();
}
