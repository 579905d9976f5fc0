/*
 * Holds one immutable piece of interpreter text: a context number that tells output (0) from error
 * messages (1), and the text itself, both fixed when it is made.
 */
package com.cyroro.idldt.core.ips.messages.idltojava;

/**
 * Text the interpreter wrote: its output (context 0) or an error message (context 1).
 */
public class Output {

	private final int m_context;
	private final String m_string;

	/**
	 * @param context 0 for output, 1 for error messages.
	 * @param string The text, with its line end.
	 */
	public Output(int context, String string) {
		m_context = context;
		m_string = string;
	}

	/** @return 0 for output, 1 for error messages. */
	public int getContext() {
		return m_context;
	}

	/** @return The text, with its line end. */
	public String getString() {
		return m_string;
	}
}
