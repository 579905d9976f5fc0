/*
 * Holds an offset and a length fixed at construction. toString shows the half-open range, so
 * offset 5 and length 3 print "[5,8)".
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.ISourceCodeRange;

/**
 * An immutable range of characters.
 */
public class SourceCodeRange implements ISourceCodeRange {

	private final int m_offset;
	private final int m_length;

	/**
	 * @param offset The offset of the first character.
	 * @param length The number of characters.
	 */
	public SourceCodeRange(int offset, int length) {
		m_offset = offset;
		m_length = length;
	}

	public int getOffset() {
		return m_offset;
	}

	public int getLength() {
		return m_length;
	}

	public String toString() {
		return "[" + m_offset + "," + (m_offset + m_length) + ")";
	}
}
