package com.cyroro.idldt.core.dom;

/**
 * A procedure or function, plain or a method ("Class::method"), from a .pro file or from the
 * interpreter's catalog. Routines order by name ignoring case, then by file, catalog ones last.
 */
public interface IIDLRoutine extends IIDLCUMember, Comparable<IIDLRoutine> {

	/**
	 * @return The name without its class, e.g. "draw" for "myclass::draw".
	 */
	String getRoutineName();

	/**
	 * @return True for a function, false for a procedure or a reserved word.
	 */
	boolean isFunction();

	/**
	 * @return True for a "Class::method" routine.
	 */
	boolean isClassMethod();

	/**
	 * @return True for a reserved word of the language listed in the catalog.
	 */
	boolean isReservedWord();

	/**
	 * @return The catalog's one-line description, or null.
	 */
	String getDescription();

	/**
	 * @return The canonical path of the defining file, or null for a catalog routine.
	 */
	String getFilename();

	/**
	 * @return The positional parameters in declaration order.
	 */
	IIDLParameter[] getParameters();

	/**
	 * @return The keywords in declaration order.
	 */
	IIDLKeyword[] getKeywords();

	/**
	 * @return The number of positional parameters.
	 */
	int getNumberOfParameters();

	/**
	 * @return The number of keywords.
	 */
	int getNumberOfKeywords();

	/**
	 * Returns the routine's documentation as HTML: its calling sequence, then its IDLdoc comment
	 * (or the plain comment above it, or the catalog description), then its file.
	 * @param fullHTML True for a full HTML viewer, false for the simple HTML of a text hover.
	 * @return The documentation, never null.
	 */
	String getDocString(boolean fullHTML);
}
