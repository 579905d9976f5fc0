package com.cyroro.idldt.core.dom;

/**
 * A named structure; a class when it is defined in its own NAME__DEFINE routine (or marked so in
 * the catalog). Its parent is the compilation unit.
 */
public interface IIDLStructure extends IIDLCUMember {

	/**
	 * @return The fields in declaration order, INHERITS entries included.
	 */
	IIDLField[] getFields();

	/**
	 * @return The properties of a class; empty for a plain structure.
	 */
	IIDLProperty[] getProperties();

	/**
	 * @return True for a class.
	 */
	boolean isClass();

	/**
	 * @return The canonical path of the defining file, or null for a catalog structure.
	 */
	String getFilename();

	/**
	 * Adds a field after the existing ones, e.g. to a structure made to hold the tags that the
	 * debugger or a class reports.
	 * @param name The field name; for an INHERITS entry the inherited structure's name.
	 * @param description The initial value or a description, or null.
	 * @param isInherit True for an INHERITS entry.
	 * @param structName The inherited structure for an INHERITS entry, else the declaring one.
	 * @param sourceOffset Offset of the entry.
	 * @param sourceLength Length of the entry.
	 * @param nameOffset Offset of the name.
	 * @param nameLength Length of the name.
	 * @return The new field.
	 */
	IIDLField createField(String name, String description, boolean isInherit, String structName,
			int sourceOffset, int sourceLength, int nameOffset, int nameLength);
}
