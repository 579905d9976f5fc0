package com.cyroro.idldt.core.dom;

/**
 * A node of the IDL code model: a compilation unit or one of its members. Each node has an
 * element type, one of the constants below, and a parent (null for a compilation unit).
 */
public interface IDOMNode {

	/** Element type of a compilation unit ({@link IIDLCompilationUnit}). */
	int COMPILATION_UNIT = 1;
	/** Element type of a structure field ({@link IIDLField}); its parent is the structure. */
	int FIELD = 2;
	/** Element type of a named structure or class ({@link IIDLStructure}). */
	int STRUCTURE = 3;
	/** Element type of a class property ({@link IIDLProperty}); its parent is the class. */
	int PROPERTY = 4;
	/** Element type of a procedure or function ({@link IIDLRoutine}). */
	int ROUTINE = 5;
	/** Element type of a positional parameter ({@link IIDLParameter}); its parent is the routine. */
	int PARAMETER = 6;
	/** Element type of a keyword ({@link IIDLKeyword}); its parent is the routine. */
	int KEYWORD = 7;
	/** Element type of a system variable ({@link IIDLSysVar}). */
	int SYSTEM_VARIABLE = 8;

	/**
	 * @return The name as written in the source, e.g. "myclass::draw" for a method.
	 */
	String getElementName();

	/**
	 * @return One of the element type constants of this interface.
	 */
	int getElementType();

	/**
	 * @return The enclosing node, or null for a compilation unit or a detached node.
	 */
	IDOMNode getParent();

	/**
	 * Structures and system variables are children of their compilation unit; the routine whose
	 * text defines them is their enclosing routine all the same.
	 * @param elementType The element type looked for.
	 * @return The nearest enclosing node (not this one) of that type, or null.
	 */
	IDOMNode getAncestor(int elementType);
}
