package com.cyroro.idldt.core.dom;

/**
 * An element that occupies a range of its source text.
 */
public interface ISourceCodeReference {

	/**
	 * @return The range of the whole element, never null.
	 */
	ISourceCodeRange getSourceRange();
}
