/*
 * Starts and stops profiling in IDL from a checkable view action by queuing commands through IPS,
 * and loads the results into the view's routine list. In automatic mode, a display timer reloads
 * the results every 10 seconds while profiling runs. The state is static so that handleReset and
 * setAutomatic can reach it, and handleReset does nothing until run has stored an action.
 */
package com.cyroro.idldt.profiler;

import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;

import java.util.TimerTask;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionDelegate;

public class ProfilerStartAction extends ActionDelegate implements IViewActionDelegate {

    static ProfilerView m_view;
    private final static String CMD_START = "Profiler & Profiler,/SYSTEM";
    private final static String CMD_STOP  = "Profiler,/CLEAR & Profiler,/SYSTEM,/CLEAR";

    public static boolean isRunning = false;
    static boolean m_automatic = false;

    RefreshTask refreshTask;
    static IAction m_action;


    // view method
    @Override
    public void init(IViewPart view) {
        m_view = ((ProfilerView)view);
        refreshTask = new RefreshTask();
    }

    // automatically refresh the results while the profiler is running
    class RefreshTask extends TimerTask {

        @Override
        public void run() {
            // Ends the polling loop, because the task is no longer rescheduled once profiling
            // stops or automatic mode is off.
            if (!isRunning || !m_automatic)
                return;
            IIPSProxy idl = IPS.proxy();
            if (!idl.isIDLAvailable()) {
                // When IDL is not available, the task retries in 100 ms instead of skipping the
                // cycle.
                Display.getCurrent().timerExec(100, refreshTask);
                return;
            }
            RoutineList list = (RoutineList) m_view.getViewer().getInput();
            list.refreshResults(m_view);
            // The task reschedules itself here, giving a refresh every 10 seconds until the check
            // above ends the loop.
            Display.getCurrent().timerExec(10000, refreshTask);
        }
    };

    public static void setAutomatic(boolean automatic) {
        m_automatic = automatic;
    }

    public static void handleReset() {
        // Acts only after run has stored the action and while the action is still checked.
        if (m_action == null || !m_action.isChecked())
            return;
        RoutineList list = (RoutineList) m_view.getViewer().getInput();
        list.clearResults();
        // The Profiler viewer is being modified from another thread so we use asyncExec to 
        // handle updating it.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() { 
                m_action.setChecked(false);
                m_view.refresh(true);
            }
        });
    }

    @Override
    public void run(IAction action) {
        m_action = action;
        isRunning = action.isChecked();
        // start or stop the profiler, then check for results
        String cmd = (isRunning ? CMD_START : CMD_STOP);
        IPS.commands().queueSilentExecuteString(cmd);
        if (isRunning) {
            // The refresh loop starts only in automatic mode; otherwise the results load once,
            // when profiling is stopped.
            if (m_automatic)
                Display.getCurrent().timerExec(10000, refreshTask);
        }
        else {
            RoutineList list = (RoutineList) m_view.getViewer().getInput();
            list.refreshResults(m_view);
        }
    }
}
