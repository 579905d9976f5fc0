/*
 * Keeps the workbench's context activations in step with debugging and the focused part, feeding
 * every change through one ordered queue on the display thread. The constructor listens for
 * perspective and part events on the active window and subscribes to debug target events, either
 * at once or when the server reports ready. Target callbacks set isDebugging, and part activation
 * toggles the console suspend context. Every change becomes a ContextJob that activateContext
 * queues and a display-thread runnable drains in order. m_contextActivations keeps the activation
 * handle for each context id, so repeated activations are ignored and deactivation can revoke the
 * right handle.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.console.IDLConsoleView;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IIDLDebugTargetListener;
import com.cyroro.idldt.scm.Enablement;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/*
 * Activates and deactivates the command line, run and suspend contexts
 * according to the debug target state and the active part, and makes sure
 * the debug view is present while debugging.
 */
public class IDLContextManager extends PerspectiveAdapter implements
        IPartListener2, IIDLDebugTargetListener, ServerReadyListener {
    IContextService m_contextService;
    /**
     * Maps a context id to its live activation, or to null once that context has been deactivated.
     */
    HashMap<String, IContextActivation> m_contextActivations;
    private boolean isDebugging;
    /**
     * Suspend state last requested from outside; it is applied to the console suspend context each
     * time the console becomes the active part.
     */
    private boolean lastRequestedSuspendState;

    /**
     * Pending context jobs, shared between callers and the display thread and guarded by locking
     * the vector itself.
     */
    Vector<ContextJob> m_queue = new Vector<ContextJob>(4);

    public IDLContextManager() {

        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                ensureDebugView();
            }
        });
        IWorkbench wb = UIPlugin.getDefault().getWorkbench();
        m_contextService = wb
                .getAdapter(IContextService.class);
        m_contextActivations = new HashMap<String, IContextActivation>(4);
        IWorkbenchWindow wbw = UIPlugin.getActiveWorkbenchWindow();

        if (wbw != null) {
            wbw.addPerspectiveListener(this);
            wbw.getPartService().addPartListener(this);
        }

        // Locking this serializes the isInitialized check with the synchronized serverReady, so a
        // server-ready callback cannot run in the middle of the check.
        synchronized (this) {
            if (IPS.proxy().isInitialized())
                serverReady();
            else
                IPS.proxy().addServerReadyListener(this);
        }
        activateContext("com.cyroro.idldt.ui.cmdLineContext", true);
    }

    public void perspectiveActivated(IWorkbenchPage page,
            IPerspectiveDescriptor perspective) {
        updateContext();
    }

    public void perspectiveDeactivated(IWorkbenchPage page,
            IPerspectiveDescriptor perspective) {
        updateContext();
    }

    public void partActivated(IWorkbenchPartReference partRef) {
        // The suspend context is updated before the run context, and both go through the same
        // ordered job queue.
        updateSuspendContext(partRef, true);
        updateContext();
    }

    public void partBroughtToTop(IWorkbenchPartReference partRef) {
    }

    public void partClosed(IWorkbenchPartReference partRef) {
    }

    public void partDeactivated(IWorkbenchPartReference partRef) {
        updateSuspendContext(partRef, false);
        updateContext();
    }

    public void partOpened(IWorkbenchPartReference partRef) {
    }

    public void partHidden(IWorkbenchPartReference partRef) {
    }

    public void partVisible(IWorkbenchPartReference partRef) {
    }

    public void partInputChanged(IWorkbenchPartReference partRef) {
    }

    public void targetResumed() {
        // Resume and suspend both count as debugging; only termination clears the flag.
        isDebugging = true;
        updateContext();
    }

    public void targetSuspended() {
        isDebugging = true;
        updateContext();
    }

    public void targetTerminated() {
        isDebugging = false;
        updateContext();
    }

    private void updateContext() {
        /*
         * Guard against a missing or disposed display.
         */
        if (PlatformUI.getWorkbench().getDisplay() != null
                && !PlatformUI.getWorkbench().getDisplay().isDisposed())
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    doUpdateContext();
                }
            });
    }

    void doUpdateContext() {
        if (isDebugging) {
            ensureDebugView();
        }
        // The run context is the inverse of isDebugging: inactive while a target is live and
        // active again after targetTerminated.
        activateContext("com.cyroro.idldt.ui.runContext", !isDebugging);
    }

    /**
     * Creates the debug view if the active page lacks it, then always shows the debug action set;
     * without an active page it does nothing.
     */
    public static void ensureDebugView() {
        IWorkbenchPage page = UIPlugin.getActivePage();
        if (page == null)
            return;
        String id = "org.eclipse.debug.ui.DebugView"; //$NON-NLS-1$
        IViewPart debugView = page.findView(id);
        if (debugView == null) {

            try {
                // VIEW_CREATE builds the view without activating it, so the user's current part
                // keeps focus.
                debugView = page.showView(id, null, IWorkbenchPage.VIEW_CREATE);
                final IWorkbenchPartReference ref = page
                        .findViewReference(id);
                // Minimizing is posted to a later display turn, after the creation call has
                // returned.
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        page.setPartState(ref, IWorkbenchPage.STATE_MINIMIZED);
                    }
                });
            } catch (PartInitException e) {
            }
        }
        page.showActionSet("org.eclipse.debug.ui.debugActionSet");
    }

    public void requestActivateSuspendContext(boolean activate) {
        lastRequestedSuspendState = activate;
        // Passing true reapplies the new state at once, but only when the active part is the
        // console view.
        updateSuspendContext(UIPlugin.getActivePage().getActivePartReference(),
                true);
    }

    private void updateSuspendContext(IWorkbenchPartReference partRef,
            boolean activated) {
        if (partRef == null)
            return;

        // getPart(false) does not restore a part, so parts that were never restored are ignored.
        IWorkbenchPart activePart = partRef.getPart(false);
        if (activePart == null)
            return;

        if (activePart instanceof IDLConsoleView) {
            if (activated)
                activateContext("com.cyroro.idldt.ui.cmdLineSuspend",
                        lastRequestedSuspendState);
            else
                activateContext("com.cyroro.idldt.ui.cmdLineSuspend", false);
        }
    }

    /**
     * One queued activation or deactivation request for a single context id.
     */
    public class ContextJob {

        String m_contextName;
        boolean m_activate;

        public ContextJob(String name, boolean activate) {
            m_contextName = name;
            m_activate = activate;
        }
    }

    public void activateContext(final String contextName,
            final boolean activate) {
        // This deals with the case where we are already shutdown,
        if (!PlatformUI.getWorkbench().getDisplay().isDisposed()) {
            // Add work to the queue so that it is executed in order
            synchronized (m_queue) {
                m_queue.add(new ContextJob(contextName, activate));

            }
            /*
             * Each call schedules its own async exec, which runs all jobs
             * queued so far in one go.
             */
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    synchronized (m_queue) {
                        // Each call posts its own runnable, but the first runnable drains every
                        // job queued so far; for example, three calls before the display runs
                        // produce three jobs in the first runnable and nothing in the other two.
                        int n = m_queue.size();
                        for (int i = 0; i < n; i++) {
                            doWork(m_queue.get(i));
                        }
                        m_queue.removeAllElements();
                    }

                }

                private void doWork(ContextJob job) {
                    IContextActivation ca = m_contextActivations
                            .get(job.m_contextName);
                    // Activating a context that is already active, or deactivating one that is
                    // inactive, leaves the service untouched, so repeated requests with the same
                    // value are harmless.
                    if (job.m_activate) {
                        if (ca == null) {
                            ca = m_contextService
                                    .activateContext(job.m_contextName);
                            m_contextActivations.put(job.m_contextName, ca);
                        }

                    } else if (ca != null) {
                        m_contextService.deactivateContext(ca);
                        // The entry is set to null rather than removed; get returns null either
                        // way, so a later activation creates a new handle.
                        m_contextActivations.put(job.m_contextName, null);
                    }
                }
            });
        }
    }

    public synchronized void serverReady() {
        // Debug target events reach this manager only after this registration.
        IPS.proxy().getDebugTarget().addIDLDebugTargetListener(this);
    }

    public void perspectiveOpened(IWorkbenchPage page,
            IPerspectiveDescriptor perspective) {
        if (Enablement.get().isPerspectiveBarToggled()) {
            Enablement.get().getEnabledActivities().size();
        }
    }

    public void perspectiveClosed(IWorkbenchPage page,
            IPerspectiveDescriptor perspective) {
        if (Enablement.get().isPerspectiveBarToggled()) {
            Enablement.get().getEnabledActivities().size();
        }
    }

}
