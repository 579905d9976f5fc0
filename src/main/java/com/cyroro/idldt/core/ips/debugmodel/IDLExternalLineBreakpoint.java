/*
 * Creates a line breakpoint marker for an IDL source file and records enough attributes to find
 * the file and routine again. The marker goes on the workspace file when the path maps to an
 * existing workspace file, and on the workspace root otherwise, with the OS path and an external
 * flag stored either way. At creation the file text is scanned to find the routine that encloses
 * the line, and that name is stored on the marker for getRoutineName to read back.
 */
package com.cyroro.idldt.core.ips.debugmodel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * A line breakpoint in a .pro file. Its marker is on the file when the file is in the workspace,
 * else on the workspace root with the file's path.
 */
public class IDLExternalLineBreakpoint extends AbstractIDLBreakpoint {

	/**
	 * Group 1 is the declared routine name; it may contain $ and colons, so a method header such
	 * as "pro Obj::Draw" yields "Obj::Draw".
	 */
	private static final Pattern HEADER = Pattern.compile("^\\s*(?:pro|function)\\s+([A-Za-z_][\\w$:]*)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	/**
	 * Matches a line that holds only END, optionally followed by a ";" comment: "  end ; done"
	 * matches, but "endif" and "end else" do not.
	 */
	private static final Pattern END = Pattern.compile("^\\s*end\\s*(;.*)?$", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	/**
	 * Made by the breakpoint manager for a marker it restores.
	 */
	public IDLExternalLineBreakpoint() {
	}

	/**
	 * Makes the breakpoint and its marker.
	 *
	 * @param path The file.
	 * @param line The line, from 1.
	 * @param offset The document offset where it was set.
	 * @throws CoreException If the marker can't be made.
	 */
	public IDLExternalLineBreakpoint(IPath path, int line, int offset) throws CoreException {
		this(path, line, offset, false);
	}

	/**
	 * Makes the breakpoint and its marker.
	 *
	 * @param path The file.
	 * @param line The line, from 1.
	 * @param offset The document offset where it was set.
	 * @param runToLine Whether it serves a run to line and is not kept.
	 * @throws CoreException If the marker can't be made.
	 */
	public IDLExternalLineBreakpoint(IPath path, final int line, final int offset, final boolean runToLine) throws CoreException {
		// A null path still gets a marker, but with a null PATH attribute and a null routine.
		final String osPath = path != null ? path.toOSString() : null;
		IFile file = path != null ? ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path) : null;
		// A location outside the workspace gives no IFile, and an IFile that does not exist in the
		// workspace is treated the same way, so both are flagged external.
		final boolean external = file == null || !file.exists();
		final IResource resource = external ? ResourcesPlugin.getWorkspace().getRoot() : file;
		// The marker and all its attributes are set inside one runnable under the resource's
		// marker rule, so the marker is never visible without its attributes.
		run(getMarkerRule(resource), monitor -> {
			IMarker marker = resource.createMarker(MARKER_TYPE);
			setMarker(marker);
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put(IBreakpoint.ID, getModelIdentifier());
			attributes.put(IBreakpoint.ENABLED, Boolean.TRUE);
			// Run-to-line breakpoints are not persisted, so the breakpoint manager does not
			// restore them.
			attributes.put(IBreakpoint.PERSISTED, Boolean.valueOf(!runToLine));
			attributes.put(IMarker.LINE_NUMBER, Integer.valueOf(line));
			attributes.put(OFFSET, Integer.valueOf(offset));
			attributes.put(PATH, osPath);
			attributes.put(EXTERNAL, Boolean.valueOf(external));
			// The routine is computed once from the file on disk at creation and is not updated if
			// the file is later edited.
			attributes.put(ROUTINE, routineAt(osPath, line));
			attributes.put(IMarker.MESSAGE, "Line breakpoint: " + (path != null ? path.lastSegment() : "") + " [line: " + line + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			marker.setAttributes(attributes);
		});
	}

	/**
	 * @return The routine whose code holds the line, or null for the main program.
	 */
	public String getRoutineName() {
		// Returns null both when no marker is set and when the marker has no ROUTINE attribute.
		return getMarker() != null ? getMarker().getAttribute(ROUTINE, (String) null) : null;
	}

	/** The routine of a .pro file whose PRO or FUNCTION line comes before the line, up to its END. */
	private static String routineAt(String osPath, int line) {
		if (osPath == null)
			return null;
		String routine = null;
		try {
			// Files.readAllLines decodes the file as UTF-8; a file that is not valid UTF-8 throws
			// an IOException, which yields null.
			List<String> lines = Files.readAllLines(Paths.get(osPath));
			for (int i = 0; i < line - 1 && i < lines.size(); i++) {
				Matcher m = HEADER.matcher(lines.get(i));
				// find() is used rather than matches() so that parameters after the name are
				// allowed. The name is upper-cased because IDL names ignore case.
				if (m.find())
					routine = m.group(1).toUpperCase();
				else if (END.matcher(lines.get(i)).matches())
					routine = null;
			}
		} catch (IOException | RuntimeException e) {
			// A read failure or an invalid path string (a RuntimeException) is reported as null,
			// the same result as the main program.
			return null;
		}
		return routine;
	}
}
