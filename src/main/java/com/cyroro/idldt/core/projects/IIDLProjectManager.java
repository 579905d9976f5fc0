package com.cyroro.idldt.core.projects;

import com.cyroro.idldt.core.dom.IIDLDOMManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Follows the IDL projects of the workspace and keeps IDL's path in step with them: the folders
 * of each open IDL project whose path is managed are on IDL's path.
 */
public interface IIDLProjectManager {

	/**
	 * @return The code model of the workspace's IDL sources.
	 */
	IIDLDOMManager getDOMManager();

	/**
	 * @return The keeper of IDL's path.
	 */
	IIDLPathManager getPathManager();

	/**
	 * @param resource A project or folder.
	 * @return True when IDL finds routines in it: an IDL project whose path is managed, or a
	 * folder on IDL's path.
	 */
	boolean isOnPath(IResource resource);

	/**
	 * Takes up a change of the project's settings: IDL's path is brought in step with them.
	 *
	 * @param project A project.
	 */
	void touch(IProject project);

	/**
	 * @param monitor The monitor that reports the progress of the manager's work, or null for
	 * none.
	 */
	void setProgressMonitor(IProgressMonitor monitor);
}
