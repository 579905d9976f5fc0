package com.cyroro.jdml.ips;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of the interpreter's Java bridge class (outside code that can't be had): interpreter
 * preferences, each "NAME value".
 */
public class IDLPreferencesDTO {

	private final List<String> m_prefs = new ArrayList<String>();

	/**
	 * @param pref "NAME value".
	 */
	public void addPref(String pref) {
		m_prefs.add(pref);
	}

	/**
	 * @return The number of preferences.
	 */
	public int getNumPrefs() {
		return m_prefs.size();
	}

	/**
	 * @param i The index.
	 * @return "NAME value".
	 */
	public String getPref(int i) {
		return m_prefs.get(i);
	}
}
