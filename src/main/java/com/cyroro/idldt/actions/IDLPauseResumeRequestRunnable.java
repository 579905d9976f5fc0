package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.debug.core.DebugException;

/** This class implements the Runnable interface and runs, asychronously, since
 * performing a pause now would lock up the IDL Workbench since we're
 * IDL is blocking on a command. IDLDT can still send commands thru a communication
 * channel, but only up to the point that a thread suspend occurs. If the user
 * subsequently enters a command (i.e. help) then the IDL Workbench will be blocked
 * and will need to be restarted.
 *
 */
class IDLPauseResumeRequestRunnable implements Runnable
{
   public enum PauseResumeEnum {PAUSE_REQUEST, RESUME_REQUEST}
   
   protected PauseResumeEnum m_requestType;
   
   /**
    * The type is stored as given; a null value only fails later, inside run.
    */
   public IDLPauseResumeRequestRunnable(PauseResumeEnum reqType) {
      m_requestType = reqType;
   }
   
    /**
     * Run method runs in a thread.	
     */
    public void run()
    {
        try
        {
            // Any exception thrown here is swallowed, including a NullPointerException from a null
            // request type, so the worker thread ends quietly and the caller is never told.
            switch(m_requestType)
            {
                case PAUSE_REQUEST:
                   doPause();
                   break;
                case RESUME_REQUEST:
                   doResume();
                   break;
                default:
                   break;
            }
        }
        catch (Exception ex)
        {
            ;
        }
    }

    
    private void doPause() throws DebugException
    {
       // Suspends the whole debug target, not a single thread.
       IPS.proxy().getDebugTarget().suspend();
    }
    
    private void doResume() throws DebugException
    {
        IPS.proxy().getDebugTarget().resume();
    }
}
