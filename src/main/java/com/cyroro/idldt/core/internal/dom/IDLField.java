/*
 * Holds one entry of a structure definition as a child node of its IDLStructure, built through
 * IDLStructure.createField. All values are fixed at construction, so the getters only return what
 * ProParser passed in.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IIDLField;

/**
 * A field of a structure, or one of its INHERITS entries.
 */
public class IDLField extends DOMNode implements IIDLField {

	private final String m_description;
	private final boolean m_inherit;
	private final String m_structure;

	/**
	 * @param parent The structure.
	 * @param name The field name; for an INHERITS entry the inherited structure's name.
	 * @param description The initial value or the catalog's description, or null.
	 * @param isInherit True for an INHERITS entry.
	 * @param structName The inherited structure for an INHERITS entry, else the declaring one.
	 * @param sourceOffset Offset of the entry.
	 * @param sourceLength Length of the entry.
	 * @param nameOffset Offset of the name.
	 * @param nameLength Length of the name.
	 */
	IDLField(IDLStructure parent, String name, String description, boolean isInherit, String structName,
			int sourceOffset, int sourceLength, int nameOffset, int nameLength) {
		// FIELD is the type that IDLStructure.getFields filters on, so this entry is listed there.
		super(parent, name, FIELD, sourceOffset, sourceLength, nameOffset, nameLength);
		m_description = description;
		m_inherit = isInherit;
		m_structure = structName;
	}

	public String getDescription() {
		return m_description;
	}

	public boolean isInherit() {
		return m_inherit;
	}

	public String getInheritedStructure() {
		// Never null from ProParser. For a plain field it is the declaring structure's own name,
		// so use isInherit to tell the cases apart. For example, "INHERITS base" gives name
		// "base", structure "base" and true.
		return m_structure;
	}
}
