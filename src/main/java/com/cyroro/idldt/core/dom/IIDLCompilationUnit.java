package com.cyroro.idldt.core.dom;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;

/**
 * The code model of one .pro text: its routines, structures and system variables, and the
 * range of its main program. The catalog of the interpreter is a unit named "Core" without file.
 */
public interface IIDLCompilationUnit extends IDOMNode, ISourceCodeReference {

	/**
	 * @return The routines in source order.
	 */
	IIDLRoutine[] getRoutines();

	/**
	 * @return True when the unit has at least one routine.
	 */
	boolean hasRoutine();

	/**
	 * @return The named structures in source order.
	 */
	IIDLStructure[] getStructures();

	/**
	 * @return True when the text has statements outside any routine.
	 */
	boolean hasMainProg();

	/**
	 * @return The range from the first main program statement to its END, or null.
	 */
	ISourceCodeRange getMainProgSourceRange();

	/**
	 * @param elementType An element type of {@link IDOMNode}.
	 * @return The direct children of that type, in source order, in a new list.
	 */
	ArrayList<IDOMNode> getChildrenOfType(int elementType);

	/**
	 * @param elementType An element type of {@link IDOMNode}.
	 * @param name The name, compared ignoring case.
	 * @return The first direct child of that type and name, or null.
	 */
	IDOMNode getChildOfTypeAndName(int elementType, String name);

	/**
	 * @param offset A character offset of the text.
	 * @return The innermost member whose range holds the offset, this unit when no member
	 * does, or null when the offset is outside the text.
	 */
	IDOMNode getElementAt(int offset);

	/**
	 * @param offset A character offset of the text.
	 * @return The routine whose range holds the offset, or null.
	 */
	IIDLRoutine getRoutineAt(int offset);

	/**
	 * @param offset A character offset of the text.
	 * @return The routine holding the offset, else the routine nearest to it, or null when
	 * there is no routine.
	 */
	IIDLRoutine getRoutineClosestTo(int offset);

	/**
	 * @return The file of this unit, or null for a parsed string or the catalog.
	 */
	IDOMFile getDOMFile();

	/**
	 * Binds the unit to a file, e.g. a temporary parse of an editor buffer to the editor's file.
	 * @param file The file, or null.
	 */
	void setDOMFile(IDOMFile file);

	/**
	 * @return The workspace file of this unit, or null.
	 */
	IResource getResource();

	/**
	 * @return True when the unit's file is a workspace resource.
	 */
	boolean isResource();
}
