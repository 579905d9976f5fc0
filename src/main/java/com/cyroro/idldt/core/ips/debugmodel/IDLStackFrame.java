/*
 * Holds one level of the interpreter's call stack: its name, current line, file and variable tree.
 * IDLThread refreshes it with update and then calls changed. update rebuilds the variables from
 * flat, depth-tagged report lines into a tree, and matches each new node by name against the
 * previous tree so that changed values can be flagged. Every step, resume and terminate request is
 * delegated to the owning thread. The mutable fields are volatile because they are written when a
 * report arrives and read by other threads.
 */
package com.cyroro.idldt.core.ips.debugmodel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

/**
 * A level of the interpreter's call stack: $MAIN$ (level 1) or a called routine, with its line
 * and its variables as the interpreter last reported them.
 */
public class IDLStackFrame extends DebugElement implements IStackFrame {

	private final IDLThread m_thread;
	private final int m_level;
	private volatile String m_name;
	private volatile int m_line;
	private volatile String m_file = ""; //$NON-NLS-1$
	/**
	 * Starts empty, so hasVariables is false and build has a previous tree to search before the
	 * first report.
	 */
	private volatile IDLVariable[] m_variables = new IDLVariable[0];

	IDLStackFrame(IDLThread thread, int level, String name) {
		super(thread.getDebugTarget());
		m_thread = thread;
		m_level = level;
		m_name = name;
	}

	/** Takes the interpreter's report of the frame: its line, file and variable lines. */
	void update(int line, String file, List<String[]> variables) {
		m_line = line;
		m_file = file;
		// A one-element array acts as a cursor shared across the recursion. Building starts at
		// depth 0 with no parent, and the old tree is passed so that each new node can compare
		// itself with its predecessor.
		m_variables = build(variables, new int[1], 0, null, m_variables);
	}

	/**
	 * IDLThread calls this only after it has installed the whole new stack, so views that refresh
	 * on this CONTENT event see consistent frames.
	 */
	void changed() {
		fireChangeEvent(DebugEvent.CONTENT);
	}

	/**
	 * Consumes consecutive lines whose depth field (index 1) equals depth. Deeper lines right
	 * after a node become its children through recursion, and a shallower line ends this level.
	 * For example, depths 0,1,1,0 give two top variables, the first with two children.
	 */
	private IDLVariable[] build(List<String[]> lines, int[] next, int depth, IDLVariable parent, IDLVariable[] previous) {
		List<IDLVariable> list = new ArrayList<IDLVariable>();
		while (next[0] < lines.size() && Integer.parseInt(lines.get(next[0])[1]) == depth) {
			String[] fields = lines.get(next[0]++);
			// Only the previous siblings are searched, case-insensitively, so a field is compared
			// with the same field of the same parent. With duplicate names, the first one found is
			// used.
			IDLVariable old = find(previous, fields[2]);
			IDLVariable v = new IDLVariable(this, parent, fields, old);
			// Recursion advances the shared cursor past all of this node's descendants before the
			// loop reads the next sibling.
			v.setChildren(build(lines, next, depth + 1, v, old != null ? old.getIDLVariables() : null));
			list.add(v);
		}
		return list.toArray(new IDLVariable[list.size()]);
	}

	private static IDLVariable find(IDLVariable[] variables, String name) {
		if (variables != null)
			for (IDLVariable v : variables)
				if (v.getName().equalsIgnoreCase(name))
					return v;
		return null;
	}

	public String getModelIdentifier() {
		return IDLDebugTarget.MODEL_ID;
	}

	/** @return The routine's name, or $MAIN$. */
	public String getName() {
		return m_name;
	}

	/** @return The line about to run, or of the call, from 1; 0 when there is none. */
	public int getLineNumber() {
		return m_line;
	}

	/** @return The level: 1 for $MAIN$, 2 for a routine it called, and so on. */
	public int getLevel() {
		return m_level;
	}

	/** @return The file of the routine, or "". */
	public String getFilePath() {
		return m_file;
	}

	/** @return The variables; in $MAIN$ also the system variables' category. */
	public IDLVariable[] getIDLVariables() {
		// Returns a copy so callers cannot replace entries in the frame's array.
		return m_variables.clone();
	}

	/**
	 * @param name A variable's name, or a system variable's ("!DIR"); case is ignored.
	 * @return The variable, or null.
	 */
	public IDLVariable getIDLVariable(String name) {
		// Searches top-level names first and then one level into categories, so "!DIR" is found
		// inside the system-variable category. Elements and fields are never searched.
		for (IDLVariable v : m_variables) {
			if (v.getName().equalsIgnoreCase(name))
				return v;
			if (v.isCategory()) {
				IDLVariable inside = find(v.getIDLVariables(), name);
				if (inside != null)
					return inside;
			}
		}
		return null;
	}

	public IVariable[] getVariables() {
		return getIDLVariables();
	}

	public boolean hasVariables() {
		return m_variables.length > 0;
	}

	public IThread getThread() {
		return m_thread;
	}

	/**
	 * -1 tells the platform there is no character range, so source lookup positions by line number
	 * only.
	 */
	public int getCharStart() {
		return -1;
	}

	public int getCharEnd() {
		return -1;
	}

	public IRegisterGroup[] getRegisterGroups() {
		return new IRegisterGroup[0];
	}

	public boolean hasRegisterGroups() {
		return false;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Any interface or class this frame implements is answered with the frame itself.
		return adapter.isInstance(this) ? adapter.cast(this) : super.getAdapter(adapter);
	}

	/**
	 * All control queries and actions go to the thread, because the interpreter has only one
	 * thread of execution.
	 */
	public boolean canStepInto() {
		return m_thread.canStepInto();
	}

	public boolean canStepOver() {
		return m_thread.canStepOver();
	}

	public boolean canStepReturn() {
		return m_thread.canStepReturn();
	}

	public boolean isStepping() {
		return m_thread.isStepping();
	}

	public void stepInto() throws DebugException {
		m_thread.stepInto();
	}

	public void stepOver() throws DebugException {
		m_thread.stepOver();
	}

	public void stepReturn() throws DebugException {
		m_thread.stepReturn();
	}

	public boolean canResume() {
		return m_thread.canResume();
	}

	public boolean canSuspend() {
		return m_thread.canSuspend();
	}

	public boolean isSuspended() {
		return m_thread.isSuspended();
	}

	public void resume() throws DebugException {
		m_thread.resume();
	}

	public void suspend() throws DebugException {
		m_thread.suspend();
	}

	public boolean canTerminate() {
		return m_thread.canTerminate();
	}

	public boolean isTerminated() {
		return m_thread.isTerminated();
	}

	public void terminate() throws DebugException {
		m_thread.terminate();
	}
}
