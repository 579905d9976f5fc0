/*
 * Links file system paths with the Eclipse workspace for the IDL tools. Path lookups go through
 * findFilesForLocationURI and return the first workspace file that exists, and editor inputs are
 * turned into absolute paths. Problem markers are made on the workspace root with the file path in
 * EXTERNAL_FILE_PATH. getMarkersAsCollection gathers those markers together with markers on the
 * workspace file itself, and getMarkersAsArray and getMarkerSet repackage that collection.
 */
package com.cyroro.idldt.util;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.resources.MarkerInfo;
import org.eclipse.core.internal.resources.MarkerSet;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.editors.text.ILocationProvider;

/**
 * Helpers that map file system paths to workspace files and editor inputs to paths, and that
 * keep the problem markers of .pro files.
 * <p>
 * The markers made here sit on the workspace root and name their file in the
 * {@link #EXTERNAL_FILE_PATH} attribute, whether the file is in the workspace or not, since the
 * code that clears them searches the root only. Markers are looked up by a file's path in the
 * file system, on the root and on the workspace file.
 */
public final class WorkspaceUtilities {

	/** The marker attribute that holds the path of a file outside the workspace. */
	public static final String EXTERNAL_FILE_PATH = "EXTERNAL_FILE_PATH"; //$NON-NLS-1$

	private WorkspaceUtilities() {
	}

	/**
	 * @param name A file name, or null.
	 * @return True when it ends with ".pro", ignoring case.
	 */
	public static boolean endsWithPro(String name) {
		// Lower-casing with Locale.ROOT makes "MAIN.PRO" match whatever the user's locale.
		return name != null && name.toLowerCase(Locale.ROOT).endsWith(".pro"); //$NON-NLS-1$
	}

	/**
	 * @param name A file name, or null.
	 * @return True when it ends with ".json" or ".task", ignoring case.
	 */
	public static boolean endsWithJsonOrTask(String name) {
		if (name == null)
			return false;
		String lower = name.toLowerCase(Locale.ROOT);
		return lower.endsWith(".json") || lower.endsWith(".task"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param input An editor input.
	 * @return The absolute file system path of the file it edits, or null when it edits no
	 * file (e.g. an untitled editor).
	 */
	public static IPath getEditorsAbsolutePath(IEditorInput input) {
		// Inputs are tried from most to least specific; a workspace file answers its location,
		// which is null when the file has no local location.
		if (input instanceof IFileEditorInput) {
			return ((IFileEditorInput) input).getFile().getLocation();
		}
		if (input instanceof IPathEditorInput) {
			return ((IPathEditorInput) input).getPath();
		}
		if (input instanceof IURIEditorInput) {
			URI uri = ((IURIEditorInput) input).getURI();
			// Only file: URIs map to a local path; other schemes fall through to the location
			// provider.
			if (uri != null && EFS.SCHEME_FILE.equals(uri.getScheme())) {
				return new Path(new File(uri).getAbsolutePath());
			}
		}
		// An untitled file answers the location of the file it will be saved to.
		ILocationProvider location = input.getAdapter(ILocationProvider.class);
		return location != null ? location.getPath(input) : null;
	}

	/**
	 * @param fileStore A file store.
	 * @return The existing workspace file at its location, or null.
	 */
	public static IFile getWorkspaceFile(IFileStore fileStore) {
		if (fileStore == null)
			return null;
		// One location can map to several workspace files, as when linked folders or nested
		// projects cover it; the first that exists is used.
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(fileStore.toURI());
		for (IFile file : files) {
			if (file.exists())
				return file;
		}
		return null;
	}

	/**
	 * @param osPath A file system path, with either kind of separator.
	 * @return The existing workspace file at that path, or null for a file outside the workspace.
	 */
	public static IFile getWorkspaceFileByOSPath(String osPath) {
		if (osPath == null || osPath.length() == 0)
			return null;
		// A relative osPath is first made absolute against the process's working directory, so the
		// lookup always receives an absolute URI.
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(new File(osPath).getAbsoluteFile().toURI());
		for (IFile file : files) {
			if (file.exists())
				return file;
		}
		return null;
	}

	/**
	 * Creates a problem marker for a file on the workspace root, with the path in
	 * {@link #EXTERNAL_FILE_PATH} (none, for a null path). The caller sets the other attributes.
	 *
	 * @param osPath The file's file system path, or null.
	 * @param type The marker type.
	 * @return The new marker.
	 * @throws CoreException When the marker cannot be created.
	 */
	public static IMarker createProblemMarker(String osPath, String type) throws CoreException {
		// Markers are always made on the root, even for workspace files, so getMarkersAsCollection
		// finds them through the EXTERNAL_FILE_PATH attribute.
		IMarker marker = ResourcesPlugin.getWorkspace().getRoot().createMarker(type);
		if (osPath != null)
			marker.setAttribute(EXTERNAL_FILE_PATH, osPath);
		return marker;
	}

	/**
	 * Deletes a marker; one that is gone already is ignored.
	 *
	 * @param marker The marker.
	 */
	public static void deleteProblemMarker(IMarker marker) {
		if (marker == null)
			return;
		try {
			marker.delete();
		} catch (CoreException e) {
			// already deleted
		}
	}

	/**
	 * Markers are looked up afresh on each call, so no cache holds the markers of a file; this
	 * is kept for callers that delete markers directly and then clear.
	 *
	 * @param osPath The file's file system path.
	 */
	public static void clearProblemMarkerCache(String osPath) {
		// nothing is cached
	}

	/**
	 * @param osPath A file's file system path.
	 * @param type A marker type; its subtypes are included.
	 * @return The markers of the file: on its workspace file, and those on the root that name it.
	 */
	public static Collection<IMarker> getMarkersAsCollection(String osPath, String type) {
		Collection<IMarker> result = new ArrayList<IMarker>();
		// A null path yields an empty list that can still be added to, never null.
		if (osPath == null)
			return result;
		try {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IFile file = getWorkspaceFileByOSPath(osPath);
			if (file != null) {
				// DEPTH_ZERO restricts both searches to markers directly on the resource, not on
				// its children.
				for (IMarker marker : file.findMarkers(type, true, IResource.DEPTH_ZERO))
					result.add(marker);
			}
			// Both sides go through Path.toOSString so separators agree before comparing: on
			// Windows a stored "C:/src/a.pro" equals "C:\src\a.pro", and case is ignored there
			// too.
			String wanted = new Path(osPath).toOSString();
			for (IMarker marker : root.findMarkers(type, true, IResource.DEPTH_ZERO)) {
				String path = marker.getAttribute(EXTERNAL_FILE_PATH, null);
				if (path != null && StringUtils.equalsWindowsIgnoreCase(new Path(path).toOSString(), wanted))
					result.add(marker);
			}
		} catch (CoreException e) {
			// the markers that were found
		}
		return result;
	}

	/**
	 * @param osPath A file's file system path.
	 * @param type A marker type; its subtypes are included.
	 * @return The markers of {@link #getMarkersAsCollection(String, String)} in an array.
	 */
	public static IMarker[] getMarkersAsArray(String osPath, String type) {
		return getMarkersAsCollection(osPath, type).toArray(new IMarker[0]);
	}

	/**
	 * @param osPath A file's file system path.
	 * @return All markers of the file, as the workspace's marker set, for severity look-ups.
	 */
	public static MarkerSet getMarkerSet(String osPath) {
		MarkerSet set = new MarkerSet();
		// IMarker.MARKER is the base marker type and subtypes are included, so every marker of the
		// file is copied.
		for (IMarker marker : getMarkersAsCollection(osPath, IMarker.MARKER)) {
			try {
				// Each marker's attributes, creation time, type and id are copied into a
				// MarkerInfo; a marker whose data can no longer be read is left out of the set.
				set.add(new MarkerInfo(marker.getAttributes(), false, marker.getCreationTime(), marker.getType(), marker.getId()));
			} catch (CoreException e) {
				// deleted meanwhile
			}
		}
		return set;
	}
}
