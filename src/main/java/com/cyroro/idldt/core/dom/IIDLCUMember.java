package com.cyroro.idldt.core.dom;

/**
 * A member of a compilation unit: a routine, structure, system variable, or a part of one
 * (parameter, keyword, field, property).
 */
public interface IIDLCUMember extends IDOMNode, ISourceCodeReference {

	/**
	 * @return The compilation unit holding this member, or null for a detached member.
	 */
	IIDLCompilationUnit getCompilationUnit();

	/**
	 * @return The range of the member's name in the source.
	 */
	ISourceCodeRange getNameRange();
}
