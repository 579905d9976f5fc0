/*
 * Wraps either a workspace IFile or a plain java.io.File behind one type and fixes its canonical
 * path when constructed, so later lookups by path never touch the file system again. Only the
 * IFile form yields a resource from getResource.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMFile;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * The file of a compilation unit, a workspace file or a plain file, with its canonical path
 * computed once.
 */
public class DOMFile implements IDOMFile {

	private final Object m_file;
	private final String m_path;

	/**
	 * @param file A file outside the workspace (or seen as such).
	 */
	public DOMFile(File file) {
		m_file = file;
		m_path = canonicalPath(file);
	}

	/**
	 * @param file A workspace file.
	 */
	public DOMFile(IFile file) {
		m_file = file;
		IPath location = file.getLocation();
		// A workspace file without a local location is keyed by its workspace-relative full path
		// instead, in the platform's separator form.
		m_path = location != null ? canonicalPath(location.toFile()) : file.getFullPath().toOSString();
	}

	/**
	 * @param file A file.
	 * @return Its canonical path, or its absolute path when that cannot be had.
	 */
	static String canonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	public String getCanonicalPath() {
		return m_path;
	}

	public Object getFile() {
		return m_file;
	}

	public IFile getResource() {
		return m_file instanceof IFile ? (IFile) m_file : null;
	}

	public String toString() {
		return m_path;
	}
}
