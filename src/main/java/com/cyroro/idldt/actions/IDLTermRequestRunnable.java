package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.debug.core.DebugException;

/** This class implements the Runnable interface and runs, asychronously, since
 * performing a termination now would lock up the IDL Workbench since we're
 * IDL is blocking on a command. IDLDT can still send commands thru a communication
 * channel, but only up to the point that a thread suspend occurs. If the user
 * subsequently enters a command (i.e. help) then the IDL Workbench will be blocked
 * and will need to be restarted.
 *
 */
class IDLTermRequestRunnable implements Runnable
{

    public IDLTermRequestRunnable()
    {
        ;
    }

    /**
     * Run method runs, in a thread.
     */
    public void run()
    {
        // A failure to terminate is dropped here; the caller gets no sign of it.
        try
        {
            doTerminate();
        }
        catch (Exception ex)
        {
            ;
        }
    }

    /**
     * Only the target's thread is terminated, not the debug target. Subclasses may override this.
     */
    protected void doTerminate() throws DebugException
    {
        IPS.proxy().getDebugTarget().getThread().terminate();
    }
}
