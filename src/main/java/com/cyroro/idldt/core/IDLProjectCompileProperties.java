/*
 * Reads and writes two persistent properties of each .pro file, its place in the compile order and
 * its exclusion flag, and uses them to list a project's source files in build order.
 * getAllProjectFilesInCompileOrder gathers and sorts the files, and removeExcludedFiles filters a
 * list it is given. Other code uses the getters and setters to change the order or the exclusions.
 */
package com.cyroro.idldt.core;

import com.cyroro.idldt.util.WorkspaceUtilities;

import java.util.Comparator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * The compile order of an IDL project's .pro files and which of them the build leaves out. Both
 * are persistent properties of each file: its 1-based place in the order, and "true" when it is
 * excluded from the build.
 */
public final class IDLProjectCompileProperties {

	/** The file property holding the 1-based place in the compile order. */
	public static final QualifiedName COMPILE_ORDER = new QualifiedName("", "COMPILE_ORDER"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The file property that is "true" when the build leaves the file out. */
	public static final QualifiedName EXCLUDE_FROM_BUILD = new QualifiedName("", "EXCLUDE_FROM_BUILD"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * No instances; every member is static.
	 */
	private IDLProjectCompileProperties() {
	}

	/**
	 * @param project An open project.
	 * @return Its .pro files, excluded ones too, in compile order: the files with a place first by
	 * place, then the others by name.
	 */
	public static Vector<IFile> getAllProjectFilesInCompileOrder(IProject project) {
		final Vector<IFile> files = new Vector<IFile>();
		if (project == null || !project.isAccessible())
			return files;
		try {
			project.accept(resource -> {
				// Returning false for a derived, hidden or team-private resource skips everything
				// under it as well.
				if (resource.isDerived() || resource.isHidden() || resource.isTeamPrivateMember())
					return false;
				if (resource.getType() == IResource.FILE && WorkspaceUtilities.endsWithPro(resource.getName()))
					files.add((IFile) resource);
				return true;
			});
		} catch (CoreException e) {
			// the files found so far
		}
		// Ties on place are broken by name and then by full path, so same-named files in different
		// folders keep a fixed order; e.g. b.pro at 1, x/a.pro at 2, and y/a.pro and c.pro with no
		// place sort as b.pro, x/a.pro, y/a.pro, c.pro.
		files.sort(Comparator.comparingInt(IDLProjectCompileProperties::getCompileOrderIndex)
				.thenComparing(IFile::getName).thenComparing(f -> f.getFullPath().toString()));
		return files;
	}

	/**
	 * @param files Files in compile order.
	 * @return A new list of the same files in the same order, less those excluded from the build.
	 */
	public static Vector<IFile> removeExcludedFiles(Vector<IFile> files) {
		Vector<IFile> result = new Vector<IFile>();
		for (IFile file : files) {
			if (!isExcludedFromBuild(file))
				result.add(file);
		}
		return result;
	}

	/**
	 * @param file A .pro file.
	 * @return Its 1-based place in the compile order; {@link Integer#MAX_VALUE} when it has none.
	 */
	public static int getCompileOrderIndex(IFile file) {
		try {
			// Text that is not a number after trimming counts as no place, so the file sorts with
			// the files that have none.
			String value = file.getPersistentProperty(COMPILE_ORDER);
			if (value != null)
				return Integer.parseInt(value.trim());
		} catch (CoreException | NumberFormatException e) {
			// no place
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * @param file A .pro file.
	 * @param index Its 1-based place in the compile order.
	 */
	public static void setCompileOrderIndex(IFile file, int index) {
		setProperty(file, COMPILE_ORDER, Integer.toString(index));
	}

	/**
	 * @param file A file.
	 * @return True when the build leaves it out.
	 */
	public static boolean isExcludedFromBuild(IFile file) {
		try {
			// "true" in any case counts; a file that no longer exists is never excluded.
			return file.exists() && "true".equalsIgnoreCase(file.getPersistentProperty(EXCLUDE_FROM_BUILD)); //$NON-NLS-1$
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * @param file A file.
	 * @param excluded True to leave it out of the build.
	 */
	public static void setExcludedFromBuild(IFile file, boolean excluded) {
		setProperty(file, EXCLUDE_FROM_BUILD, Boolean.toString(excluded));
	}

	private static void setProperty(IFile file, QualifiedName key, String value) {
		// Failures are logged, not thrown, so a caller cannot tell whether the property was
		// stored.
		try {
			file.setPersistentProperty(key, value);
		} catch (CoreException e) {
			IDLDTCorePlugin.log(e);
		}
	}
}
