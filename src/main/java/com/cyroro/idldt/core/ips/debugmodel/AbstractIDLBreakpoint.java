package com.cyroro.idldt.core.ips.debugmodel;

import com.cyroro.idldt.core.IDLDTCorePlugin;

import java.io.File;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.LineBreakpoint;

/**
 * An IDL line breakpoint kept in a marker: its file, line and document offset, and the condition,
 * AFTER count and ONCE flag the interpreter applies.
 */
public abstract class AbstractIDLBreakpoint extends LineBreakpoint implements IIDLBreakpoint {

	/** The marker type of IDL line breakpoints. */
	public static final String MARKER_TYPE = "com.cyroro.idldt.core.idlLineBreakpointMarker"; //$NON-NLS-1$

	static final String PATH = "com.cyroro.idldt.path"; //$NON-NLS-1$
	static final String EXTERNAL = "com.cyroro.idldt.external"; //$NON-NLS-1$
	static final String OFFSET = "com.cyroro.idldt.domOffset"; //$NON-NLS-1$
	static final String ROUTINE = "com.cyroro.idldt.routine"; //$NON-NLS-1$
	static final String CONDITION = "com.cyroro.idldt.condition"; //$NON-NLS-1$
	static final String AFTER = "com.cyroro.idldt.after"; //$NON-NLS-1$
	static final String ONCE = "com.cyroro.idldt.once"; //$NON-NLS-1$
	static final String ON_RECOMPILE = "com.cyroro.idldt.onRecompile"; //$NON-NLS-1$

	public String getModelIdentifier() {
		return IDLDebugTarget.MODEL_ID;
	}

	public String getFilePath() {
		IMarker marker = getMarker();
		return marker != null ? marker.getAttribute(PATH, (String) null) : null;
	}

	public String getExternalPath() {
		IMarker marker = getMarker();
		return marker != null && marker.getAttribute(EXTERNAL, false) ? getFilePath() : null;
	}

	public int getLine() {
		IMarker marker = getMarker();
		return marker != null ? marker.getAttribute(IMarker.LINE_NUMBER, -1) : -1;
	}

	public int getDOMOffset() {
		IMarker marker = getMarker();
		return marker != null ? marker.getAttribute(OFFSET, -1) : -1;
	}

	public void setOnRecompile(boolean onRecompile) {
		set(ON_RECOMPILE, Boolean.valueOf(onRecompile));
	}

	/** @return Whether the interpreter applies the breakpoint when the file is next compiled. */
	public boolean isOnRecompile() {
		return getMarker() != null && getMarker().getAttribute(ON_RECOMPILE, false);
	}

	/** @return The condition under which the program stops, or "". */
	public String getBreakCondition() {
		return getMarker() != null ? getMarker().getAttribute(CONDITION, "") : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @param condition The condition under which the program stops; "" for none. */
	public void setBreakCondition(String condition) {
		set(CONDITION, condition);
	}

	/** @return The hit, counted from 1, on which the program first stops; 0 is the first too. */
	public int getBreakAfter() {
		return getMarker() != null ? getMarker().getAttribute(AFTER, 0) : 0;
	}

	/** @param after The hit, counted from 1, on which the program first stops; 0 is the first too. */
	public void setBreakAfter(int after) {
		set(AFTER, Integer.valueOf(after));
	}

	/** @return Whether the breakpoint is removed once hit. */
	public boolean getBreakOnce() {
		return getMarker() != null && getMarker().getAttribute(ONCE, false);
	}

	/** @param once Whether the breakpoint is removed once hit. */
	public void setBreakOnce(boolean once) {
		set(ONCE, Boolean.valueOf(once));
	}

	/** @return Whether a condition, an AFTER count or ONCE applies. */
	public boolean hasConditions() {
		return getBreakCondition().trim().length() > 0 || getBreakAfter() > 1 || getBreakOnce();
	}

	/**
	 * @param path A file.
	 * @param line A line, from 1.
	 * @return Whether this breakpoint is on that line of that file.
	 */
	public boolean matches(String path, int line) {
		String file = getFilePath();
		return line == getLine() && path != null && file != null && canonical(path).equals(canonical(file));
	}

	static File canonical(String path) {
		File f = new File(path);
		try {
			return f.getCanonicalFile();
		} catch (java.io.IOException e) {
			return f.getAbsoluteFile();
		}
	}

	private void set(String attribute, Object value) {
		try {
			setAttribute(attribute, value);
		} catch (CoreException e) {
			IDLDTCorePlugin.log(e);
		}
	}
}
