/*
 * Drives the path manager from workspace and interpreter events. The first getInstance call
 * registers a post-change listener and computes the path once. A resource change that can alter
 * the path schedules one shared system job, which calls update. connect waits until the
 * interpreter is ready; then a one-off job reads !PATH into the path manager and updates. shutdown
 * unregisters the listener and cancels the shared job.
 */
package com.cyroro.idldt.core.projects;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.util.WorkspaceUtilities;
import com.cyroro.jdml.ips.IDLVariable;

import java.util.Locale;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The project manager of the workbench, one for the core plug-in ({@link #getInstance()}). It
 * keeps IDL's path ({@link IDLPathManager}) in step with the IDL projects: when a project is
 * made, opened, closed, deleted or its settings change, when folders or .pro and .sav files
 * come or go, and when the interpreter has started, whose own path it then reads.
 */
public class IDLProjectManager implements IIDLProjectManager, IResourceChangeListener, ServerReadyListener {

	private static IDLProjectManager s_instance;

	private final IDLPathManager m_pathManager = new IDLPathManager();
	/**
	 * Used only to name a subtask in touch; it is volatile so that a monitor set on one thread is
	 * seen on another.
	 */
	private volatile IProgressMonitor m_monitor;

	/**
	 * A single Job instance serves every resource change, so two of these updates never run at the
	 * same time.
	 */
	private final Job m_updateJob = new Job("Updating the IDL path") { //$NON-NLS-1$
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			m_pathManager.update();
			return Status.OK_STATUS;
		}
	};

	private IDLProjectManager() {
		m_updateJob.setSystem(true);
	}

	/**
	 * @return The project manager; the first call starts it: it then follows the workspace and
	 * waits for the interpreter.
	 */
	public static synchronized IDLProjectManager getInstance() {
		if (s_instance == null) {
			s_instance = new IDLProjectManager();
			ResourcesPlugin.getWorkspace().addResourceChangeListener(s_instance, IResourceChangeEvent.POST_CHANGE);
			// This runs on the caller's thread; the interpreter path is still unknown here, so
			// nothing is sent to IDL.
			s_instance.m_pathManager.update();
		}
		return s_instance;
	}

	/**
	 * Connects the manager to the interpreter: it reads IDL's path as soon as the interpreter is
	 * ready.
	 *
	 * @param idl The interpreter's proxy.
	 */
	public void connect(IIPSProxy idl) {
		// Either way, serverReady runs once the interpreter is ready.
		if (idl.isInitialized())
			serverReady();
		else
			idl.addServerReadyListener(this);
	}

	/**
	 * Stops following the workspace.
	 */
	public static synchronized void shutdown() {
		if (s_instance != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(s_instance);
			// Cancels a pending update; an update that is already running is not stopped by this.
			s_instance.m_updateJob.cancel();
			s_instance = null;
		}
	}

	@Override
	public IIDLDOMManager getDOMManager() {
		return IDLDOMManager.getActiveManager();
	}

	@Override
	public IIDLPathManager getPathManager() {
		return m_pathManager;
	}

	@Override
	public boolean isOnPath(IResource resource) {
		// A project counts when it is an IDL project with a managed path; its location is not
		// checked against the path.
		if (resource instanceof IProject)
			return IDLProjectNature.isIDLProject((IProject) resource) && isPathManaged((IProject) resource);
		if (resource instanceof IContainer) {
			IPath location = resource.getLocation();
			return location != null && m_pathManager.isOnPath(location.toOSString());
		}
		return false;
	}

	@Override
	public void touch(IProject project) {
		IProgressMonitor monitor = m_monitor;
		if (monitor != null)
			monitor.subTask("Updating the IDL path"); //$NON-NLS-1$
		// Unlike resource changes, this updates synchronously on the caller's thread, and the
		// project argument is not used.
		m_pathManager.update();
	}

	@Override
	public void setProgressMonitor(IProgressMonitor monitor) {
		m_monitor = monitor;
	}

	/**
	 * Reads the interpreter's own path, then gives it the whole path.
	 */
	@Override
	public void serverReady() {
		Job job = new Job("Reading the IDL path") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The read is synchronous on the interpreter's command thread. A null variable or
				// value leaves the interpreter path unknown, so the update that follows sends
				// nothing.
				IDLVariable path = IPS.commands().getIDLVariable("!PATH"); //$NON-NLS-1$
				if (path != null && path.getString() != null)
					m_pathManager.setInterpreterPath(path.getString());
				m_pathManager.update();
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		if (delta == null)
			return;
		final boolean[] changed = { false };
		try {
			delta.accept(d -> {
				IResource resource = d.getResource();
				int kind = d.getKind();
				switch (resource.getType()) {
				case IResource.ROOT:
					return true;
				case IResource.PROJECT:
					// A project counts when it is added, removed, opened or closed, or when its
					// description changes; after a plain change, the walk goes on into its
					// children.
					if (kind != IResourceDelta.CHANGED
							|| (d.getFlags() & (IResourceDelta.OPEN | IResourceDelta.DESCRIPTION)) != 0)
						changed[0] = true;
					return !changed[0];
				case IResource.FOLDER:
					// An added or removed folder counts; a changed folder is walked for its files.
					if (kind != IResourceDelta.CHANGED)
						changed[0] = true;
					return !changed[0];
				default:
					String name = resource.getName();
					// Only added or removed .pro and .sav files count; edits to them do not.
					if (kind != IResourceDelta.CHANGED && (WorkspaceUtilities.endsWithPro(name)
							|| name.toLowerCase(Locale.ROOT).endsWith(".sav"))) //$NON-NLS-1$
						changed[0] = true;
					if (name.equals(IDLDTCorePlugin.PLUGIN_ID + ".prefs")) //$NON-NLS-1$
						changed[0] = true;
					return false;
				}
			});
		} catch (CoreException e) {
			// When the walk fails, an update runs anyway.
			changed[0] = true;
		}
		// The 200 ms delay lets a burst of changes settle before the path is computed again.
		if (changed[0])
			m_updateJob.schedule(200);
	}

	/**
	 * @param project An IDL project.
	 * @return True when its folders are put on IDL's path.
	 */
	static boolean isPathManaged(IProject project) {
		try {
			IProjectNature nature = project.getNature(IDLProjectNature.NATURE_ID);
			return nature instanceof IDLProjectNature
					&& ((IDLProjectNature) nature).getIDLProjectProperties().isProjectPathManaged();
		} catch (CoreException | IllegalStateException e) {
			// closed, or deleted meanwhile along with its settings
			return false;
		}
	}
}
