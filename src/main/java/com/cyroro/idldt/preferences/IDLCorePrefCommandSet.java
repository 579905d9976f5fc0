/*
 * Collects preference name/value pairs and, when processed, sends them to the IDL side as one
 * IDLPreferencesDTO. All setValue calls must come before process, since process reads both lists
 * at that moment. Each pair becomes a single string of the name, a space, and the value's
 * toString.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.CommandSet;
import com.cyroro.jdml.ips.IDLPreferencesDTO;

import java.util.Vector;

///////////////////////////////////////////////////////

/**
 * Sets IDL preference values (via
 * IDLPreferencesDTO).
 */
@SuppressWarnings("serial")
public class IDLCorePrefCommandSet extends CommandSet

///////////////////////////////////////////////////////
{
//////////////////////////////////////////////////////////////////////
	IDLCorePreferences m_prefObj = null;
	/**
	 * Parallel lists: the name at index i pairs with the value at index i, so both are always
	 * appended together.
	 */
	private Vector<String> m_commands = null;
	private Vector<Object> m_values = null;
//////////////////////////////////////////////////////////////////////
	/** 
	 * DTO that the IDL Services uses for sending preferences
	 */
	IDLPreferencesDTO prefs;
//////////////////////////////////////////////////////////////////////

/////////////////////////////////////////////////////////////
public IDLCorePrefCommandSet(IDLCorePreferences prefObj)
{
	m_prefObj = prefObj;
	m_commands = new Vector<String>(10,10);
	m_values = new Vector<Object>(10,10);
}

/////////////////////////////////////////////////////
public void setValue(String s, Object v)
{
	m_commands.add(s);
	m_values.add(v);
}

/////////////////////////////////
public void process()
{
	prefs = new IDLPreferencesDTO();
	for(int i=0;i<m_commands.size();i++)
	{
		// For example, name IDL_DIR with value 5 becomes the string "IDL_DIR 5".
		prefs.addPref(m_commands.get(i) + " " + m_values.get(i).toString());	
	}
	IPS.commands().queueSetIDLPreferences(prefs);	
}


//////////////////////////////////////////////////////////////////////////////
} // class IDLCorePrefCommandSet
