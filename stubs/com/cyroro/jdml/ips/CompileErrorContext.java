package com.cyroro.jdml.ips;

/**
 * Replacement of the interpreter's Java bridge class (outside code that can't be had): where a
 * compile error is.
 */
public class CompileErrorContext {

	private final String m_path;
	private final int m_line;
	private final int m_char;

	/**
	 * @param path The file.
	 * @param line The line, from 1.
	 * @param character The column, from 1.
	 */
	public CompileErrorContext(String path, int line, int character) {
		m_path = path;
		m_line = line;
		m_char = character;
	}

	/** @return The file. */
	public String getNativeFilePath() {
		return m_path;
	}

	/** @return The line, from 1. */
	public int getLineNumber() {
		return m_line;
	}

	/** @return The column, from 1. */
	public int getCharNumber() {
		return m_char;
	}
}
