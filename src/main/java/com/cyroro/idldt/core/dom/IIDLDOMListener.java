package com.cyroro.idldt.core.dom;

/**
 * Told when the code model changes: a file was parsed again, added or removed, or the IDL
 * directory changed. It may be called from any thread.
 */
public interface IIDLDOMListener {

	/**
	 * @param manager The manager whose model changed.
	 */
	void IDLDOMChanged(IIDLDOMManager manager);
}
