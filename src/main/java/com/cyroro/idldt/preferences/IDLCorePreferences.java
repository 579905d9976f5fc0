package com.cyroro.idldt.preferences;

import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * IDLCorePreferences reads the initial values of the preferences
 * from IDL as soon as the IPS is ready.
 *
 */
public class IDLCorePreferences implements ServerReadyListener
{
///////////////////////////////////////////////////////////////////////
/// Fields
////////////////////////////////////////////////////////////////////////
	// for accessing this data in another thread, ensures other threads
	// don't reference old values in their local cache.
	public volatile boolean finishedFlag = false;
		
////////////////////////////////////////////////////////////////////////////
/// Constructor
////////////////////////////////////////////////////////////////////////////
public IDLCorePreferences()
{
	// whether or not IPS is initialized, this executes quickly
	// TODO serverReady is already mutex, no synch needed here?
	synchronized (this) {
		// Either fetches now or waits for the server-ready callback, never both.
		if (IPS.proxy().isInitialized())
		{
			serverReady();
		}
		else
		{
			IPS.proxy().addServerReadyListener(this);
		}
	}		
}

//////////////////////////////////////////
public void updatePreferences() 
{  
	// Cleared before queueing, so a waiter cannot see a true left over from an earlier fetch.
	finishedFlag = false;
	IDLCorePrefCommandGet cSet = new IDLCorePrefCommandGet(this);
	IPS.commands().queueCommand(cSet);
}


///////////////////////////////////////////////////////////////
/**
 * Sends values to the IDL IPS for storage into IDL Pref Array
 * @param names String array of the names to send
 * @param values Object array of the values for the names, same order
 */
public void setPreferenceList(String[] names, Object[] values)
{
	IDLCorePrefCommandSet cSet = new IDLCorePrefCommandSet(this);
	IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
	// names and values must be the same length. Null or empty names are skipped.
	for ( int i=0; i<names.length; i++ )
	{
		if ((names[i] != null) && (!names[i].equals(""))) {
			cSet.setValue(names[i], values[i]);
			// The local store is updated at once, while the IDL side gets the values when the
			// queued command runs. A non-String value throws here.
			ps.setValue(names[i], (String)values[i]);
		}
	}
	IPS.commands().queueCommand(cSet);
}

////////////////////////////////////////////////////////////////////
public void setPreferenceList(String name, Object values)
{
	// Wraps a single name and value as one-element arrays.
	setPreferenceList(new String[] {name}, new Object[] { values });
}


//////////////////////////////////////////////////////////
public synchronized void serverReady()
{
	// Runs the fetch in a background job rather than on the thread that delivers the callback.
	Job job = new Job("initializing preferences") {
		// this may happen before the plugin is finished starting up
		// if this is the case, protect the dialog from failure by
		// delaying this to occur in the bg.
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			updatePreferences();
			return Status.OK_STATUS;
		}
	};
	job.setPriority(Job.SHORT);
	// A system job is not shown in progress views, and SHORT priority schedules it ahead of longer
	// jobs.
	job.setSystem(true);
	job.schedule();
}


///////////////////////////////////////////////////////////////////////////////
} // class IDLCorePreferences
