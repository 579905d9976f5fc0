/*
 * Adapts an IWorkspaceRunnable to IRunnableWithProgress so it can be handed to progress dialogs
 * and services. run executes it as one workspace operation under the given rule. It turns the
 * workspace's cancel and failure exceptions into the two checked exceptions that the runnable
 * contract allows.
 */
package com.cyroro.idldt.internal.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Runs a workspace operation as a runnable of the progress service, in one workspace operation
 * under the given scheduling rule.
 */
public class WorkbenchRunnableAdapter implements IRunnableWithProgress {

	private final IWorkspaceRunnable m_runnable;
	private final ISchedulingRule m_rule;

	/**
	 * @param runnable the workspace operation to run
	 * @param rule the scheduling rule the operation holds while it runs
	 */
	public WorkbenchRunnableAdapter(IWorkspaceRunnable runnable, ISchedulingRule rule) {
		m_runnable = runnable;
		m_rule = rule;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			// AVOID_UPDATE holds back resource change notifications while the operation runs, so
			// listeners see its changes batched rather than after each step.
			ResourcesPlugin.getWorkspace().run(m_runnable, m_rule, IWorkspace.AVOID_UPDATE, monitor);
		} catch (OperationCanceledException e) {
			// Cancellation becomes InterruptedException, which is how callers of a progress
			// runnable recognize a cancel.
			throw new InterruptedException(e.getMessage());
		} catch (CoreException e) {
			// The CoreException is wrapped, so callers get it back from getTargetException with
			// its status intact.
			throw new InvocationTargetException(e);
		}
	}
}
