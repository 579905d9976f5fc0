/*
 * Models a named structure as a node whose fields and properties are children selected by type.
 * ProParser creates it from a "{name, ...}" definition, adds the fields through createField, and
 * marks it a class when the definition sits in a routine named NAME__DEFINE. Properties are added
 * only at the end of the parse, from the class's GetProperty and SetProperty keywords.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLField;
import com.cyroro.idldt.core.dom.IIDLProperty;
import com.cyroro.idldt.core.dom.IIDLStructure;

/**
 * A named structure or class, with its fields and, for a class, its properties.
 */
public class IDLStructure extends DOMNode implements IIDLStructure {

	private boolean m_class;

	/**
	 * @param parent The compilation unit, or null for a structure made outside any unit.
	 * @param name The structure name.
	 * @param sourceOffset Offset of the "{...}" definition.
	 * @param sourceLength Length of the definition.
	 * @param nameOffset Offset of the name.
	 * @param nameLength Length of the name.
	 */
	public IDLStructure(IDOMNode parent, String name, int sourceOffset, int sourceLength, int nameOffset,
			int nameLength) {
		super(parent, name, STRUCTURE, sourceOffset, sourceLength, nameOffset, nameLength);
	}

	public IDLField createField(String name, String description, boolean isInherit, String structName,
			int sourceOffset, int sourceLength, int nameOffset, int nameLength) {
		// ProParser ignores the returned field and later reads the fields back through getFields,
		// which finds them by their FIELD type.
		return new IDLField(this, name, description, isInherit, structName, sourceOffset, sourceLength,
				nameOffset, nameLength);
	}

	public IIDLField[] getFields() {
		return childrenOfType(FIELD, new IIDLField[0]);
	}

	public IIDLProperty[] getProperties() {
		return childrenOfType(PROPERTY, new IIDLProperty[0]);
	}

	public boolean isClass() {
		// False until setClass runs. ProParser sets it from whether the enclosing routine is named
		// name + "__define", ignoring case.
		return m_class;
	}

	/**
	 * @param isClass True for a class.
	 */
	void setClass(boolean isClass) {
		m_class = isClass;
	}

	public String getFilename() {
		// Taken from the enclosing unit in the same way as IDLRoutine.getFilename.
		return getUnitPath();
	}
}
