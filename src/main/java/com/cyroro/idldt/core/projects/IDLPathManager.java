/*
 * Builds IDL's search path from two canonical folder lists that share one lock. The first list
 * holds the managed projects' folders, which update reads again from the workspace. The second
 * holds the interpreter's own !PATH, which setInterpreterPath stores. getPath joins them, with the
 * project folders first. update sends the joined path as a !PATH assignment only when the
 * interpreter path is known, the interpreter is initialized, and the joined string differs from
 * the last one sent.
 */
package com.cyroro.idldt.core.projects;

import com.cyroro.idldt.core.IDLProjectBuildCommandsGenerator;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.util.PlatformSupport;
import com.cyroro.idldt.util.StringUtils;
import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Keeps IDL's path: first the folders of the open IDL projects whose path is managed (each
 * project's folder and those of its folders that hold .pro or .sav files), then the
 * interpreter's own path as it was when it started. Until that is known, the IDL library
 * (the lib folder of the IDL directory, with its subfolders) counts as the interpreter's path.
 */
public class IDLPathManager implements IIDLPathManager {

	/**
	 * Guards the three fields below; the workspace scan and the queueing of the command run
	 * outside it.
	 */
	private final Object m_lock = new Object();
	/** The managed projects' folders, canonical. */
	private List<String> m_projectPath = new ArrayList<String>();
	/** The interpreter's own path, canonical; null until read. */
	private List<String> m_interpreterPath;
	/** The path last given to the interpreter; null when none was. */
	private String m_lastSent;

	@Override
	public boolean isOnPath(String directory) {
		if (directory == null)
			return false;
		// Canonicalized because every stored entry is canonical, so relative or dotted forms of a
		// folder compare equal to it.
		String dir = canonical(directory);
		synchronized (m_lock) {
			if (contains(m_projectPath, dir))
				return true;
			// Once the interpreter path is known, it alone decides, and the lib fallback below no
			// longer applies.
			if (m_interpreterPath != null)
				return contains(m_interpreterPath, dir);
		}
		// Before the interpreter path has been read, any folder at or below the lib folder of the
		// IDL directory counts.
		String lib = canonical(new File(getIdlDir(), "lib").getPath()); //$NON-NLS-1$
		return isInside(dir, lib);
	}

	@Override
	public boolean isOnPath(IIDLCompilationUnit unit) {
		if (unit == null)
			return true;
		IDOMFile file = unit.getDOMFile();
		if (file == null)
			return true;
		// A file at a root has no parent folder and is treated as not on the path.
		String parent = new File(file.getCanonicalPath()).getParent();
		return parent != null && isOnPath(parent);
	}

	@Override
	public String[] getPath() {
		synchronized (m_lock) {
			// The LinkedHashSet keeps the project folders first and drops exact duplicates,
			// keeping the order in which entries were first seen.
			Set<String> path = new LinkedHashSet<String>(m_projectPath);
			if (m_interpreterPath != null)
				path.addAll(m_interpreterPath);
			return path.toArray(new String[0]);
		}
	}

	/**
	 * Takes the interpreter's own path, as it reads in its !PATH system variable.
	 *
	 * @param idlPath The directories joined by the platform's path separator.
	 */
	public void setInterpreterPath(String idlPath) {
		List<String> dirs = new ArrayList<String>();
		// Blank entries, such as those left by a trailing separator, are skipped.
		for (String dir : idlPath.split(File.pathSeparator)) {
			if (dir.trim().length() > 0)
				dirs.add(canonical(dir.trim()));
		}
		synchronized (m_lock) {
			// The interpreter may already hold project folders, from an earlier path given to it.
			dirs.removeAll(m_projectPath);
			// The stored list ends up holding only folders that are not project folders, so
			// getPath never lists a project folder twice.
			m_interpreterPath = dirs;
			// Forgetting the last path sent makes the next update send the path even when the
			// joined string is unchanged.
			m_lastSent = null;
		}
	}

	/**
	 * @return True when the interpreter's own path is known.
	 */
	public boolean knowsInterpreterPath() {
		synchronized (m_lock) {
			return m_interpreterPath != null;
		}
	}

	/**
	 * Reads the managed projects' folders again and, when the interpreter's own path is known and
	 * the whole path changed, gives the interpreter the new path.
	 */
	public void update() {
		List<String> projectPath = new ArrayList<String>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (IDLProjectNature.isIDLProject(project) && IDLProjectManager.isPathManaged(project))
				addFolders(project, projectPath);
		}
		String command = null;
		IIPSProxy idl = IPS.proxy();
		boolean ready = idl != null && idl.isInitialized();
		synchronized (m_lock) {
			m_projectPath = projectPath;
			// Nothing is sent before the interpreter path is known, because the joined path would
			// then hold only the project folders and would replace the interpreter's !PATH.
			if (m_interpreterPath != null && ready) {
				String path = String.join(File.pathSeparator, getPath());
				// For example, when no project folder has changed since the last send, the strings
				// are equal and no command is queued.
				if (!path.equals(m_lastSent)) {
					m_lastSent = path;
					command = "!PATH = " + IDLProjectBuildCommandsGenerator.quote(path); //$NON-NLS-1$
				}
			}
		}
		if (command != null)
			IPS.commands().queueSilentExecuteString(command);
	}

	/**
	 * Adds the project's folder and those of its folders that hold .pro or .sav files.
	 */
	private static void addFolders(IProject project, final List<String> path) {
		IPath location = project.getLocation();
		if (location == null)
			return;
		// The project's own folder is always added, whether or not it holds routines.
		path.add(canonical(location.toOSString()));
		try {
			project.accept(resource -> {
				// Returning false skips these resources together with everything below them.
				if (resource.isDerived() || resource.isHidden() || resource.isTeamPrivateMember())
					return false;
				if (resource.getType() == IResource.FOLDER && holdsRoutines((IContainer) resource)) {
					IPath folder = resource.getLocation();
					if (folder != null)
						path.add(canonical(folder.toOSString()));
				}
				return true;
			});
		} catch (CoreException e) {
			// the folders found so far
		}
	}

	/**
	 * Looks only at the folder's direct file members, so a folder whose routines lie only in its
	 * subfolders is not added for them.
	 */
	private static boolean holdsRoutines(IContainer folder) throws CoreException {
		for (IResource member : folder.members()) {
			String name = member.getName();
			if (member.getType() == IResource.FILE
					&& (WorkspaceUtilities.endsWithPro(name) || name.toLowerCase(Locale.ROOT).endsWith(".sav"))) //$NON-NLS-1$
				return true;
		}
		return false;
	}

	private static String getIdlDir() {
		IIPSProxy idl = IPS.proxy();
		String dir = idl != null ? idl.getIdlDir() : null;
		if (dir == null)
			dir = System.getenv("IDL_DIR"); //$NON-NLS-1$
		return dir == null ? "" : dir; //$NON-NLS-1$
	}

	private static boolean contains(List<String> dirs, String dir) {
		for (String d : dirs) {
			if (StringUtils.equalsWindowsIgnoreCase(d, dir))
				return true;
		}
		return false;
	}

	private static boolean isInside(String dir, String parent) {
		if (PlatformSupport.isWindows()) {
			dir = dir.toLowerCase(Locale.ROOT);
			parent = parent.toLowerCase(Locale.ROOT);
		}
		// The separator suffix stops a sibling such as lib2 from matching lib.
		return dir.equals(parent) || dir.startsWith(parent + File.separator);
	}

	/**
	 * @param dir A path.
	 * @return Its canonical form, or its absolute form when that cannot be had.
	 */
	static String canonical(String dir) {
		File file = new File(dir);
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}
}
