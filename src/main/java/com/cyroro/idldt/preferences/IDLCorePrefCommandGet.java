package com.cyroro.idldt.preferences;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.CommandSet;
import com.cyroro.idldt.ui.UIPreferenceManager;
import com.cyroro.jdml.ips.IDLPreferencesDTO;

import org.eclipse.jface.preference.IPreferenceStore;

///////////////////////////////////////////////////////

/**
 * Gets IDL preference values (via
 * IDLPreferencesDTO) and writes them to the UI preference store.
 */
@SuppressWarnings("serial")
public class IDLCorePrefCommandGet extends CommandSet

///////////////////////////////////////////////////////
{
//////////////////////////////////////////////////////////////////////
	IDLCorePreferences m_prefObj = null;
//////////////////////////////////////////////////////////////////////
	/** 
	 * DTO that the IDL Services uses for sending preferences
	 */
	IDLPreferencesDTO prefs;
//////////////////////////////////////////////////////////////////////

/**
 * Constructor
 * @param prefObj IDLCorePreferences object
 */
public IDLCorePrefCommandGet(IDLCorePreferences prefObj)
{
	m_prefObj = prefObj;
}

/////////////////////////////////
public void process()
{
	// write data to UI prefs
	prefs = new IDLPreferencesDTO();
	// Fills prefs with the IDL side's entries before they are copied into the store.
	IPS.commands().queueGetIDLPreferences(prefs);
    IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
	
    for ( int i=0; i<prefs.getNumPrefs(); i++ )
    {
    	// Each entry is a name, one space, then the value, and the value may itself contain
    	// spaces. An entry with no space makes substring throw.
    	String s = prefs.getPref(i);
    	int space = s.indexOf(' ');
    	String name = s.substring(0, space);
    	String value = s.substring(space + 1);
		String oldvalue = ps.getString( name);
		// Keeps a boolean preference stored as "true" rather than "1" when IDL reports it as 1.
		if ((oldvalue.equals(Boolean.toString(false)) || oldvalue.equals(Boolean.toString(true))) && value.equals("1"))
			value = Boolean.toString(true);
    	ps.setValue(name, value);
    }	

	// Set last, so a page polling the flag sees a fully written store.
	m_prefObj.finishedFlag = true;
}


//////////////////////////////////////////////////////////////////////////////
} // class IDLCorePrefCommandGet
