package com.cyroro.jdml.ips;

/**
 * Replacement of the interpreter's Java bridge class (outside code that can't be had): a key typed
 * for a program that waits for one.
 */
public class KeyboardEvent {

	private final char m_character;

	/**
	 * @param keyCode The SWT key code; the interpreter reads characters only.
	 * @param character The character typed.
	 */
	public KeyboardEvent(int keyCode, char character) {
		m_character = character;
	}

	/**
	 * @return The character typed.
	 */
	public char getCharacter() {
		return m_character;
	}
}
