package com.cyroro.jdml.ips;

/**
 * Replacement of the interpreter's Java bridge class (outside code that can't be had): the value
 * of an IDL variable as the interpreter reported it.
 */
public class IDLVariable {

	private final String m_text;

	/**
	 * @param text The value as text.
	 */
	public IDLVariable(String text) {
		m_text = text;
	}

	/**
	 * @return The value as text: a string as it is, a number without padding.
	 */
	public String getString() {
		return m_text;
	}
}
