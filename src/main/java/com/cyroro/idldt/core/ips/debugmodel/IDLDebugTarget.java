/*
 * Represents the interpreter as a one-thread debug target. The interpreter connection calls
 * commandStarted before each command, stopped when a program halts and update with the STACK
 * answer. m_stop carries the stop report from stopped to the next update, which sets the thread's
 * state and tells listeners. Breakpoint listener callbacks become silent BREAKPOINT commands, and
 * m_installed keeps the /CLEAR command for each one sent. terminated ends the launch once.
 */
package com.cyroro.idldt.core.ips.debugmodel;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.SilentExecuteString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

/**
 * The interpreter as a debug target, in a launch of its own so that the Debug view shows it. It
 * gives the IDL breakpoints to the interpreter (BREAKPOINT) and follows what the interpreter
 * reports after each command: stops, the call stack and the variables of each frame.
 */
public class IDLDebugTarget extends DebugElement implements IDebugTarget {

	/** The debug model id of IDL breakpoints and debug elements. */
	public static final String MODEL_ID = "idl.debugModel"; //$NON-NLS-1$

	/** The launch type of the interpreter session. */
	public static final String SESSION_TYPE = "com.cyroro.idldt.core.idlSession"; //$NON-NLS-1$

	private final ILaunch m_launch;
	private final IDLThread m_thread;
	private final List<IIDLDebugTargetListener> m_listeners = new CopyOnWriteArrayList<IIDLDebugTargetListener>();
	/**
	 * Holds only breakpoints actually sent to the interpreter, each with the exact command that
	 * clears it; a breakpoint absent here is never cleared.
	 */
	private final Map<IBreakpoint, String> m_installed = new ConcurrentHashMap<IBreakpoint, String>();
	private volatile boolean m_terminated;
	/**
	 * Set when a program stops with a report, so returning to the main level tells listeners
	 * targetTerminated only after such a stop.
	 */
	private volatile boolean m_debugging;
	/**
	 * The pending stop report as reason, file and line; the next non-empty update consumes it.
	 */
	private volatile String[] m_stop;

	/**
	 * Made by the interpreter connection once the interpreter is up; adds its launch and gives the
	 * interpreter the breakpoints there are.
	 */
	public IDLDebugTarget() {
		// No parent target is passed because this element is its own target; getDebugTarget is
		// overridden to return this.
		super(null);
		// The source locator maps a frame's file to a workspace file at that location. If there is
		// none, it falls back to a local file storage, and a frame without a path has no source.
		m_launch = new Launch(sessionConfiguration(), ILaunchManager.DEBUG_MODE, new ISourceLocator() {
			public Object getSourceElement(IStackFrame frame) {
				String path = frame instanceof IDLStackFrame ? ((IDLStackFrame) frame).getFilePath() : ""; //$NON-NLS-1$
				if (path.length() == 0)
					return null;
				// Several workspace files can share one location; the first is used.
				IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(new File(path).toURI());
				return files.length > 0 ? files[0] : new LocalFileStorage(new File(path));
			}
		});
		m_thread = new IDLThread(this);
		// The launch is registered before the breakpoint listener, and the loop then sends the
		// breakpoints that already exist, since the listener reports only later changes.
		m_launch.addDebugTarget(this);
		DebugPlugin.getDefault().getLaunchManager().addLaunch(m_launch);
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		for (IBreakpoint b : IDLBreakpointManager.getIDLBreakpoints())
			breakpointAdded(b);
	}

	/**
	 * @return An unsaved configuration of the IDL session's launch type (hidden from the launch
	 *         history), so the Debug view names the launch "IDL [IDL Session]"; null without the type.
	 */
	private static ILaunchConfiguration sessionConfiguration() {
		try {
			// Without a contributed type, the launch is made with a null configuration.
			ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(SESSION_TYPE);
			if (type == null)
				return null;
			ILaunchConfigurationWorkingCopy config = type.newInstance(null, "IDL"); //$NON-NLS-1$
			config.setAttribute("org.eclipse.debug.ui.private", true); //$NON-NLS-1$
			return config;
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * Called when a command starts: a command that resumes a stopped program, or any command at
	 * the main level, makes the thread run.
	 *
	 * @param command The command.
	 */
	public void commandStarted(String command) {
		// Trimming and upper-casing let ".so", " .StepOver " and so on match the patterns below.
		String c = command.trim().toUpperCase();
		boolean stepping = c.matches("\\.(S|STEP|SO|STEPOVER|O|OUT)"); //$NON-NLS-1$
		// Only a resuming command resumes a suspended thread. Other commands, such as PRINT, run
		// while suspended and leave the state alone.
		if (m_thread.isSuspended() && (stepping || c.matches("\\.(C|CONTINUE)|RETALL|\\.(FULL_)?RESET_SESSION"))) { //$NON-NLS-1$
			// For example ".SO" gives STEP_OVER, and ".O" or ".OUT" gives STEP_RETURN because
			// stepping is true but neither of the first two patterns matches. RETALL gives
			// CLIENT_REQUEST.
			int detail = c.matches("\\.(S|STEP)") ? DebugEvent.STEP_INTO : c.matches("\\.(SO|STEPOVER)") ? DebugEvent.STEP_OVER //$NON-NLS-1$ //$NON-NLS-2$
					: stepping ? DebugEvent.STEP_RETURN : DebugEvent.CLIENT_REQUEST;
			m_thread.setState(IDLThread.RUNNING, stepping, DebugEvent.RESUME, detail);
			for (IIDLDebugTargetListener l : m_listeners)
				l.targetResumed();
		} else if (!m_thread.isSuspended()) {
			// An idle thread is marked running with a CHANGE event, not RESUME, and listeners are
			// not told.
			m_thread.setState(IDLThread.RUNNING, false, DebugEvent.CHANGE, DebugEvent.STATE);
		}
	}

	/**
	 * Called when the running program stops.
	 *
	 * @param reason breakpoint, once (a breakpoint removed when hit), step, interrupt or error.
	 * @param file The file of the routine.
	 * @param line The line.
	 */
	public void stopped(String reason, String file, int line) {
		// The line is kept as text and parsed again in update, for example 12 becomes "12" and
		// then 12.
		m_stop = new String[] { reason, file, String.valueOf(line) };
	}

	/**
	 * Called after a command with the interpreter's STACK answer: the number of stopped programs,
	 * the frames and their variables.
	 *
	 * @param stack The answer's lines.
	 */
	public void update(List<String[]> stack) {
		// An empty answer leaves the thread and any pending stop report untouched for the next
		// update.
		if (stack.isEmpty())
			return;
		// Frames are refreshed before any state event, so views react to the new stack.
		m_thread.update(stack);
		String[] stop = m_stop;
		// Cleared at once so a later update cannot report the same stop again.
		m_stop = null;
		// The first line's second field is the number of stopped programs; "0" means the
		// interpreter is at the main level.
		if (!stack.get(0)[1].equals("0")) { //$NON-NLS-1$
			if (stop == null) {
				// A stop without a report gives SUSPEND if the thread was running, else a
				// CHANGE/CONTENT refresh. Listeners are not told and m_debugging is unchanged.
				boolean ran = m_thread.getThreadState() == IDLThread.RUNNING;
				m_thread.setState(IDLThread.SUSPENDED, false, ran ? DebugEvent.SUSPEND : DebugEvent.CHANGE, ran ? DebugEvent.UNSPECIFIED : DebugEvent.CONTENT);
				return;
			}
			List<IBreakpoint> hit = new ArrayList<IBreakpoint>();
			// Only breakpoint and once stops are matched, by canonical file and line. Every
			// matching workbench breakpoint counts, and none may match.
			if (stop[0].equals("breakpoint") || stop[0].equals("once")) { //$NON-NLS-1$ //$NON-NLS-2$
				for (IBreakpoint b : IDLBreakpointManager.getIDLBreakpoints())
					if (b instanceof AbstractIDLBreakpoint && ((AbstractIDLBreakpoint) b).matches(stop[1], Integer.parseInt(stop[2])))
						hit.add(b);
			}
			m_thread.setBreakpoints(hit.toArray(new IBreakpoint[hit.size()]));
			if (stop[0].equals("once")) //$NON-NLS-1$
				deleteLater(hit);
			// The detail is BREAKPOINT when one matched. Otherwise step gives STEP_END, interrupt
			// gives CLIENT_REQUEST, and error or an unmatched breakpoint gives UNSPECIFIED.
			int detail = hit.isEmpty() ? stop[0].equals("step") ? DebugEvent.STEP_END //$NON-NLS-1$
					: stop[0].equals("interrupt") ? DebugEvent.CLIENT_REQUEST : DebugEvent.UNSPECIFIED : DebugEvent.BREAKPOINT; //$NON-NLS-1$
			m_debugging = true;
			m_thread.setState(IDLThread.SUSPENDED, false, DebugEvent.SUSPEND, detail);
			for (IIDLDebugTargetListener l : m_listeners)
				l.targetSuspended();
		} else {
			// At the main level the thread goes idle, and listeners get targetTerminated once per
			// stop-and-return cycle.
			m_thread.setState(IDLThread.IDLE, false, DebugEvent.CHANGE, DebugEvent.STATE);
			if (m_debugging) {
				m_debugging = false;
				for (IIDLDebugTargetListener l : m_listeners)
					l.targetTerminated();
			}
		}
	}

	/** A breakpoint the interpreter removed when hit (ONCE) goes from the workbench too. */
	private void deleteLater(final List<IBreakpoint> breakpoints) {
		// They leave m_installed first, so the breakpointRemoved that delete triggers sends no
		// /CLEAR for a breakpoint the interpreter already dropped.
		for (IBreakpoint b : breakpoints)
			m_installed.remove(b);
		// The deletion runs in a hidden job, off the caller's thread. The first failing delete
		// ends the job with its status and skips the rest.
		Job job = new Job("Removing breakpoints hit once") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				for (IBreakpoint b : breakpoints) {
					try {
						b.delete();
					} catch (CoreException e) {
						return e.getStatus();
					}
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Called when the interpreter has gone: ends the launch.
	 */
	public void terminated() {
		// Repeat calls do nothing, so the launch is removed and the terminate event fires only
		// once.
		if (m_terminated)
			return;
		m_terminated = true;
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
		m_thread.setState(IDLThread.IDLE, false, DebugEvent.TERMINATE, DebugEvent.UNSPECIFIED);
		fireTerminateEvent();
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(m_launch);
	}

	/**
	 * @param listener Told when programs stop, go on and end.
	 */
	public void addIDLDebugTargetListener(IIDLDebugTargetListener listener) {
		// The contains check prevents double registration; the copy-on-write list lets
		// notifications iterate while listeners are added.
		if (!m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	/**
	 * @param frameName The name of a frame on the stack.
	 * @param variableName A variable's name.
	 * @return The variable, or null.
	 */
	public IDLVariable getIDLVariable(String frameName, String variableName) {
		IDLStackFrame frame = m_thread.getIDLStackFrame(frameName);
		return frame != null ? frame.getIDLVariable(variableName) : null;
	}

	/** @return The interpreter's thread. */
	public IDLThread getThread() {
		return m_thread;
	}

	public String getModelIdentifier() {
		return MODEL_ID;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return m_launch;
	}

	public String getName() throws DebugException {
		return "IDL " + IPS.proxy().getIdlDir(); //$NON-NLS-1$
	}

	public IProcess getProcess() {
		return null;
	}

	public IThread[] getThreads() {
		// An empty array after termination, matching hasThreads.
		return m_terminated ? new IThread[0] : new IThread[] { m_thread };
	}

	public boolean hasThreads() {
		return !m_terminated;
	}

	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return MODEL_ID.equals(breakpoint.getModelIdentifier());
	}

	/** Gives an enabled IDL breakpoint to the interpreter. */
	public void breakpointAdded(IBreakpoint breakpoint) {
		try {
			// Disabled or foreign breakpoints, and those whose state can't be read, are neither
			// sent nor recorded, so removing them later sends nothing.
			if (!(breakpoint instanceof AbstractIDLBreakpoint) || !breakpoint.isEnabled())
				return;
		} catch (CoreException e) {
			return;
		}
		AbstractIDLBreakpoint b = (AbstractIDLBreakpoint) breakpoint;
		if (b.getFilePath() == null)
			return;
		String file = "'" + b.getFilePath().replace("'", "''") + "', " + b.getLine(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String condition = b.getBreakCondition().trim();
		// AFTER is added only above 1, the same threshold as hasConditions.
		send("BREAKPOINT, " + file + (condition.length() > 0 ? ", CONDITION='" + condition.replace("'", "''") + "'" : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ (b.getBreakAfter() > 1 ? ", AFTER=" + b.getBreakAfter() : "") + (b.getBreakOnce() ? ", /ONCE" : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ (b.isOnRecompile() ? ", /ON_RECOMPILE" : "")); //$NON-NLS-1$ //$NON-NLS-2$
		// The /CLEAR command keeps the file and line used when adding, so it still targets the
		// right place after the marker moves.
		m_installed.put(breakpoint, "BREAKPOINT, /CLEAR, " + file); //$NON-NLS-1$
	}

	/** Clears a breakpoint in the interpreter. */
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		// The entry is removed as it is read, so a breakpoint never sent, or already cleared,
		// yields null and sends nothing.
		String clear = m_installed.remove(breakpoint);
		if (clear != null)
			send(clear);
	}

	/** Gives the changed breakpoint to the interpreter again. */
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		// A change clears and re-adds; a breakpoint just disabled is cleared and then skipped by
		// breakpointAdded.
		breakpointRemoved(breakpoint, delta);
		breakpointAdded(breakpoint);
	}

	private static void send(String command) {
		// Sent through the command queue as a SilentExecuteString rather than run directly.
		IPS.commands().queueCommand(new SilentExecuteString(command, false, false));
	}

	public boolean canTerminate() {
		// Run control belongs to the single thread, so these methods delegate to it.
		return m_thread.canTerminate();
	}

	public boolean isTerminated() {
		return m_terminated;
	}

	public void terminate() throws DebugException {
		m_thread.terminate();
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

	public boolean canDisconnect() {
		return false;
	}

	public void disconnect() throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, MODEL_ID, DebugException.NOT_SUPPORTED, "The interpreter can't be disconnected", null)); //$NON-NLS-1$
	}

	public boolean isDisconnected() {
		return false;
	}

	public boolean supportsStorageRetrieval() {
		return false;
	}

	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, MODEL_ID, DebugException.NOT_SUPPORTED, "IDL has no memory blocks", null)); //$NON-NLS-1$
	}
}
