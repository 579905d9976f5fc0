/*
 * Filters the workbench breakpoint manager's breakpoints down to the IDL debug model and, by file,
 * down to one file's breakpoints. File comparison uses the same canonical paths as
 * AbstractIDLBreakpoint.matches, so both agree on which breakpoints belong to a file.
 */
package com.cyroro.idldt.core.ips.debugmodel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * Finds the IDL breakpoints among the workbench's breakpoints.
 */
public final class IDLBreakpointManager {

	private IDLBreakpointManager() {
	}

	/**
	 * @return The workbench's breakpoint manager.
	 */
	public static IBreakpointManager getBreakpointManager() {
		return DebugPlugin.getDefault().getBreakpointManager();
	}

	/**
	 * @return The IDL breakpoints.
	 */
	public static IBreakpoint[] getIDLBreakpoints() {
		return getBreakpointManager().getBreakpoints(IDLDebugTarget.MODEL_ID);
	}

	/**
	 * @param osPath A file.
	 * @return The IDL breakpoints in that file.
	 */
	public static IIDLBreakpoint[] getAllFromFile(String osPath) {
		List<IIDLBreakpoint> found = new ArrayList<IIDLBreakpoint>();
		for (IBreakpoint b : getIDLBreakpoints()) {
			if (b instanceof IIDLBreakpoint) {
				String file = ((IIDLBreakpoint) b).getFilePath();
				// A breakpoint without a path, or a null osPath, matches nothing. When nothing
				// matches, the result is an empty array, never null.
				if (file != null && osPath != null && AbstractIDLBreakpoint.canonical(file).equals(AbstractIDLBreakpoint.canonical(osPath)))
					found.add((IIDLBreakpoint) b);
			}
		}
		return found.toArray(new IIDLBreakpoint[found.size()]);
	}
}
