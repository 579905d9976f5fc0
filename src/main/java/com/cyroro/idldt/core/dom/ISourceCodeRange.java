package com.cyroro.idldt.core.dom;

/**
 * A range of characters of a source text.
 */
public interface ISourceCodeRange {

	/**
	 * @return The offset of the first character.
	 */
	int getOffset();

	/**
	 * @return The number of characters.
	 */
	int getLength();
}
