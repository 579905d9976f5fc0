package com.cyroro.idldt.core.dom;

import org.eclipse.core.resources.IFile;

/**
 * The file a compilation unit was read from: a workspace {@link IFile} or a
 * {@link java.io.File} outside the workspace.
 */
public interface IDOMFile {

	/**
	 * @return The canonical file system path of the file.
	 */
	String getCanonicalPath();

	/**
	 * @return The {@link IFile} or the {@link java.io.File} this object wraps.
	 */
	Object getFile();

	/**
	 * @return The workspace file, or null when the file is outside the workspace.
	 */
	IFile getResource();
}
