/*
 * Base for handlers of IDLNOTIFY calls: a subclass fixes one id when it is constructed and
 * implements handleIDLNotification, whose long result goes back to the calling IDL code.
 */
package com.cyroro.idldt.core;

import com.cyroro.jdml.ips.IDLVariable;

/**
 * Handles the notifications that IDL code sends with IDLNOTIFY(id, string1, string2) for one id.
 */
public abstract class IDLNotifyListener {

	private final String m_id;

	/**
	 * @param id The notification id this listener handles (case is ignored).
	 */
	public IDLNotifyListener(String id) {
		// The id is stored as given; its case is not changed here.
		m_id = id;
	}

	/**
	 * @return The notification id this listener handles.
	 */
	public String getID() {
		return m_id;
	}

	/**
	 * Handles a notification; the result is what IDLNOTIFY returns to the IDL code.
	 *
	 * @param firstVar The first string sent.
	 * @param secondVar The second string sent.
	 * @return The result for the IDL code.
	 */
	public abstract long handleIDLNotification(IDLVariable firstVar, IDLVariable secondVar);
}
