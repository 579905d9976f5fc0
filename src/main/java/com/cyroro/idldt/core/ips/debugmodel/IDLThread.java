/*
 * Models the interpreter's single thread. Its state (idle, running or suspended) and stepping flag
 * are set from outside through setState, which fires the matching debug event, and its stack is
 * replaced through update from the interpreter's report. Frames are reused across reports when
 * level and name match, so variable change tracking survives. Stack frames and breakpoints are
 * shown to the platform only while the thread is suspended, but getTopIDLStackFrame always gives
 * the frame in which commands run. Control actions send IDL executive commands, and suspend asks
 * the proxy to abort.
 */
package com.cyroro.idldt.core.ips.debugmodel;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.IPS_Access;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

/**
 * The interpreter's one thread: idle at the main level, running, or suspended in a stopped
 * program with its call stack.
 */
public class IDLThread extends DebugElement implements IThread {

	/** The thread states, as getThreadState() gives them. */
	static final int IDLE = 1, RUNNING = 2, SUSPENDED = 3;

	private final IDLStackFrame m_main;
	private volatile int m_state = IDLE;
	private volatile boolean m_stepping;
	/**
	 * Never empty: the constructor and update both leave at least the $MAIN$ frame, so m_frames[0]
	 * is always valid.
	 */
	private volatile IDLStackFrame[] m_frames;
	/**
	 * Set from outside with the breakpoints the thread stopped at; exposed only while suspended.
	 */
	private volatile IBreakpoint[] m_breakpoints = new IBreakpoint[0];

	IDLThread(IDLDebugTarget target) {
		super(target);
		m_main = new IDLStackFrame(this, 1, "$MAIN$"); //$NON-NLS-1$
		m_frames = new IDLStackFrame[] { m_main };
	}

	/** Takes the interpreter's stack: FRAME lines (level, name, line, file), each with its V lines. */
	void update(List<String[]> stack) {
		// Report lines before the first FRAME, or with other tags, are skipped. Each FRAME owns
		// the V lines that follow it.
		List<IDLStackFrame> frames = new ArrayList<IDLStackFrame>();
		IDLStackFrame[] old = m_frames;
		for (int i = 0; i < stack.size(); i++) {
			String[] f = stack.get(i);
			if (!f[0].equals("FRAME")) //$NON-NLS-1$
				continue;
			int level = Integer.parseInt(f[1]);
			// Level 1 always reuses m_main, so the main frame keeps one identity. Other levels
			// reuse an old frame with the same level and exactly the same name, and otherwise a
			// new frame is made, for example when a different routine now occupies level 2.
			IDLStackFrame frame = level == 1 ? m_main : null;
			for (IDLStackFrame o : old)
				if (frame == null && o.getLevel() == level && o.getName().equals(f[2]))
					frame = o;
			if (frame == null)
				frame = new IDLStackFrame(this, level, f[2]);
			List<String[]> variables = new ArrayList<String[]>();
			// Advancing i here makes the outer loop continue after this frame's V lines.
			while (i + 1 < stack.size() && stack.get(i + 1)[0].equals("V")) //$NON-NLS-1$
				variables.add(stack.get(++i));
			// f[3] is the line and f[4] the file. A non-numeric level or line throws
			// NumberFormatException, which leaves the previous stack in place.
			frame.update(Integer.parseInt(f[3]), f[4], variables);
			frames.add(frame);
		}
		// A report with no frames falls back to $MAIN$ alone, and in that case $MAIN$ keeps the
		// data of its last report.
		m_frames = frames.isEmpty() ? new IDLStackFrame[] { m_main } : frames.toArray(new IDLStackFrame[frames.size()]);
		// Change events are fired only after m_frames is replaced, so listeners read the new
		// stack.
		for (IDLStackFrame frame : m_frames)
			frame.changed();
	}

	/** Sets the state and fires the debug event of the change (kind and detail of DebugEvent). */
	void setState(int state, boolean stepping, int kind, int detail) {
		m_state = state;
		m_stepping = stepping;
		// The state is written before the event is fired, so listeners that query the thread see
		// the new state.
		fireEvent(new DebugEvent(this, kind, detail));
	}

	void setBreakpoints(IBreakpoint[] breakpoints) {
		m_breakpoints = breakpoints;
	}

	public String getModelIdentifier() {
		return IDLDebugTarget.MODEL_ID;
	}

	/** @return 1 idle, 2 running, 3 suspended. */
	public int getThreadState() {
		return m_state;
	}

	/** @return The frames of a suspended program, the top first; none otherwise. */
	public IStackFrame[] getStackFrames() {
		// Returns a copy so the platform cannot alter the live stack.
		return isSuspended() ? m_frames.clone() : new IStackFrame[0];
	}

	public boolean hasStackFrames() {
		return isSuspended();
	}

	public IStackFrame getTopStackFrame() {
		return isSuspended() ? m_frames[0] : null;
	}

	/** @return The frame in which commands run now: the top one, $MAIN$ when nothing is stopped. */
	public IDLStackFrame getTopIDLStackFrame() {
		return m_frames[0];
	}

	/** @return The $MAIN$ frame, with the main level's and the system variables. */
	public IDLStackFrame getMainIDLStackFrame() {
		return m_main;
	}

	/**
	 * @param name A routine's name, or $MAIN$.
	 * @return Its frame on the stack, or null.
	 */
	public IDLStackFrame getIDLStackFrame(String name) {
		// Matching ignores case and runs from the top. With recursion, the innermost frame of that
		// routine is returned.
		for (IDLStackFrame f : m_frames)
			if (f.getName().equalsIgnoreCase(name))
				return f;
		return null;
	}

	public int getPriority() {
		return 0;
	}

	public String getName() {
		return "IDL"; //$NON-NLS-1$
	}

	public IBreakpoint[] getBreakpoints() {
		return isSuspended() ? m_breakpoints.clone() : new IBreakpoint[0];
	}

	public boolean isSuspended() {
		return m_state == SUSPENDED;
	}

	public boolean canResume() {
		return isSuspended();
	}

	public boolean canSuspend() {
		return m_state == RUNNING;
	}

	public boolean isStepping() {
		return m_stepping;
	}

	public boolean canStepInto() {
		return isSuspended();
	}

	public boolean canStepOver() {
		return isSuspended();
	}

	public boolean canStepReturn() {
		// Returning needs a routine above $MAIN$; at level 1 there is nothing to return from.
		return isSuspended() && m_frames[0].getLevel() > 1;
	}

	/** Continues the stopped program (.CONTINUE). */
	public void resume() throws DebugException {
		run(".CONTINUE"); //$NON-NLS-1$
	}

	/** Interrupts the running program, which stops at its next statement. */
	public void suspend() throws DebugException {
		// The abort request is the only way to stop a running program; the thread state changes
		// later through setState.
		IPS.proxy().requestAbort();
	}

	/** Runs to the next statement (.STEP). */
	public void stepInto() throws DebugException {
		run(".STEP"); //$NON-NLS-1$
	}

	/** Runs to the next statement of this routine or its callers (.STEPOVER). */
	public void stepOver() throws DebugException {
		run(".STEPOVER"); //$NON-NLS-1$
	}

	/** Runs until the routine returns (.OUT). */
	public void stepReturn() throws DebugException {
		run(".OUT"); //$NON-NLS-1$
	}

	public boolean canTerminate() {
		// Terminating is offered while the thread is running or suspended, since both have a
		// program to end.
		return m_state != IDLE;
	}

	public boolean isTerminated() {
		return getDebugTarget().isTerminated();
	}

	/** Ends the program and returns to the main level (RETALL), interrupting it if it runs. */
	public void terminate() throws DebugException {
		// A running program is interrupted first, so that RETALL can then return all levels to
		// $MAIN$.
		if (m_state == RUNNING)
			IPS.proxy().requestAbort();
		run("RETALL"); //$NON-NLS-1$
	}

	private static void run(String command) {
		IPS_Access.get().IPS_ExecuteString(command, false, false, false);
	}
}
