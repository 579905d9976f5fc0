package com.cyroro.idldt.core.dom;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;

import java.io.File;

import org.eclipse.core.resources.IFile;

/**
 * Keeps the code model of the IDL sources: a compilation unit per .pro file of the workspace and
 * of the open editors, the interpreter's catalog, and the library under the IDL directory.
 * <p>
 * The find methods take a name and an OR of the FIND_ flags. Each group of flags narrows the
 * search only when at least one flag of the group is set: no kind flag finds every kind, no
 * source flag searches every source. Names compare ignoring case.
 */
public interface IIDLDOMManager {

	/** Kind: procedures (and reserved words). */
	int FIND_PROCEDURES = 0x1;
	/** Kind: functions. */
	int FIND_FUNCTIONS = 0x2;
	/** Kind: routines that are not methods; structures that are not classes. */
	int FIND_PLAIN = 0x4;
	/** Kind: methods ("Class::method"); structures that are classes. */
	int FIND_CLASSES = 0x8;
	/** Source: the .pro files of the workspace, of open editors and those given to the manager. */
	int FIND_IN_USER_FILES = 0x10;
	/** Source: the interpreter's catalog (elements without a file). */
	int FIND_IN_CATALOG = 0x20;
	/** Source: the .pro library under the IDL directory's lib folder. */
	int FIND_IN_LIBRARY = 0x40;
	/** Names: the name is a prefix ("" matches every name); without it the name must be equal. */
	int FIND_PREFIX = 0x200;
	/** Names: a method also matches when the name matches its part after "::". */
	int FIND_METHOD_NAME = 0x400;
	/** Names: the name is ignored and every name matches. */
	int FIND_ALL_NAMES = 0x800;

	/**
	 * @param name The routine name, "Class::method" for methods.
	 * @param flags OR of FIND_ flags.
	 * @return The matching routines, sorted by name.
	 */
	IIDLRoutine[] findRoutines(String name, int flags);

	/**
	 * @param name The structure name.
	 * @param flags OR of FIND_ flags (FIND_PROCEDURES and FIND_FUNCTIONS are ignored).
	 * @return The matching structures, user files first, then library, then catalog.
	 */
	IIDLStructure[] findStructures(String name, int flags);

	/**
	 * @param name The system variable name, with or without its "!".
	 * @param flags OR of FIND_ flags (the kind flags are ignored).
	 * @return The matching system variables, sorted by name.
	 */
	IIDLSysVar[] findSystemVariables(String name, int flags);

	/**
	 * @return The names of all known classes, sorted ignoring case.
	 */
	String[] getClassNames();

	/**
	 * @param userFilesOnly True for the classes of user files only, false for all classes.
	 * @return The class names, sorted ignoring case.
	 */
	String[] getClassNames(boolean userFilesOnly);

	/**
	 * @param file A .pro file.
	 * @return Its compilation unit, parsed on first request; null when it cannot be read.
	 */
	IIDLCompilationUnit getCompilationUnit(File file);

	/**
	 * @param file A workspace .pro file.
	 * @return Its compilation unit, parsed on first request; null when it cannot be read.
	 */
	IIDLCompilationUnit getCompilationUnit(IFile file);

	/**
	 * Parses the file again now and tells the listeners.
	 * @param file A .pro file.
	 */
	void parseCompilationUnitNow(File file);

	/**
	 * Registers the file of an opened editor; its text is then followed as it is edited.
	 * @param file The editor's {@link IFile} or {@link File}; null is ignored.
	 */
	void addEditor(Object file);

	/**
	 * Unregisters the file of a closed editor; its saved contents count again.
	 * @param file The editor's {@link IFile} or {@link File}; null is ignored.
	 */
	void removeEditor(Object file);

	/**
	 * @param routine A routine.
	 * @return True when it comes from the library under the IDL directory.
	 */
	boolean isRoutineFromIDLLibDir(IIDLRoutine routine);

	/**
	 * @return A new class graph node with no structure and no neighbours.
	 */
	GraphNode createEmptyGraphNode();

	/**
	 * @param listener Told of each change of the model.
	 */
	void addListener(IIDLDOMListener listener);

	/**
	 * @param listener A listener added before.
	 */
	void removeListener(IIDLDOMListener listener);
}
