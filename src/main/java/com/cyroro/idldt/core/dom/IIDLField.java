package com.cyroro.idldt.core.dom;

/**
 * A field of a structure: a "tag: value" pair, or an "INHERITS name" entry that pulls in the
 * fields of another structure.
 */
public interface IIDLField extends IIDLCUMember {

	/**
	 * @return The field's initial value as written (e.g. "0L"), the catalog's description, or null.
	 */
	String getDescription();

	/**
	 * @return True for an "INHERITS name" entry.
	 */
	boolean isInherit();

	/**
	 * @return For an INHERITS entry the inherited structure's name, otherwise the name of the
	 * structure declaring the field.
	 */
	String getInheritedStructure();
}
