package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.Vector;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;

public class IDLCorePrefPage extends IDLDTPrefPage 
{

public IDLCorePrefPage()
{
	super();
}

///////////////////////////////////////////////////////////////
public void init(IWorkbench workbench)
{
	super.init(workbench);
	
	// Ensure we get the correct kind of preferences
	m_prefs = UIPreferenceManager.getIDLPreferenceObject();
}

/////////////////////////////////////////////////////////
protected Control createContents(Composite parent) {
    // Get the current values from the server
	m_prefs.updatePreferences();
	// The request is queued before the controls are built, so the wait below overlaps with
	// building them.
	Control base = super.createContents(parent);
	
	// Wait for a response, but bail after 500 ms of waiting
	if (!m_prefs.finishedFlag) {
		int maxTime = 500; // ms
		int interval = 50; // will sleep for this long each time
		int currentTime = 0;
		// This makes at most ten 50 ms sleeps. On timeout or interrupt, the store is read as it
		// stands.
		while (currentTime < maxTime && !m_prefs.finishedFlag) {
			try {
				Thread.sleep(interval);
				currentTime += interval;
			} catch(InterruptedException e){
				break;
			}
		}
		
	}
		
    // iterate over all controls, get the value from its preference name
	IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
    for (int i=0; i<controls.length; i++) {
    	String[] names = controls[i].getPrefName();
    	String[] values = null;
    	// A control with no names, or with an empty first name, gets null values.
    	if (names != null && names.length > 0 && names[0].length() > 0) {
    		values = new String[names.length];
    		for (int j=0; j<names.length; j++)
    		{
	    		values[j] = ps.getString(names[j]);		
	    	}
    	}
   		controls[i].setValue(values);		
    }
    return base;
}

//////////////////////////
public boolean performOk()
{
	// run the loop and gather up all changed values before setting in the 
	// m_prefs so later when the page/pages get refreshes they will know if 
	// a value has change out from underneath them
	//
	// Using a Vector so the calling objects does not have define a separate list
	// but does not have to worry about the ones that do not have names.

	Vector<String> vNames = new Vector<String>(controls.length + 10);
	Vector<String> vValues = new Vector<String>(controls.length + 10);
	
	// Only names starting with "IDL_" go to IDL, and value[j] must exist for each name[j].
	for (int i=0; i<controls.length; i++) {
		String[] name = controls[i].getPrefName();
		String[] value = controls[i].getValue();
		
		for (int j=0; j<name.length; j++) {
			if (name[j] != "" && name[j].startsWith("IDL_")) {
				vNames.add(name[j]);
				vValues.add(value[j]);
			}
		}
	}
	
	// With no names, the one-element array is reused and its slot set to null, which
	// setPreferenceList skips.
	String[] names = vNames.toArray(new String[]{""});
	String[] values = vValues.toArray(new String[]{""});
	
	m_prefs.setPreferenceList(names, values);
	
	// Runs after the IDL values are written, so the store already holds them when the controls
	// save.
	boolean returnValue = super.performOk();
	
	// don't update dom if we don't have warnings turned on!
	if (isPathCollisionWarningEnabled())
		UIPlugin.getPathCollisionDetector().runWithoutDOMUpdate();
	else 
		UIPlugin.getPathCollisionDetector().removeAllWarnings();
		
	return returnValue;
}

/**
 * Returns <code>true</code> if the path collision warnings are enabled, otherwise returns <code>false</code>.
 *
 * @return <code>true</code> if the path collision warnings are enabled, otherwise <code>false</code>
 */
protected boolean isPathCollisionWarningEnabled() {
	IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
	// Without a store, the warnings count as off.
	return (store != null) ? store.getBoolean("IDLDT_PATH_COLLISION_WARNINGS") : false;
}
//////////////////////////////////////////////////////////////////////////////
} // class IDLCorePrefPage
