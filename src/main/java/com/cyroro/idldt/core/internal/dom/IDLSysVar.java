/*
 * Holds one system variable. For a DEFSYSV statement, ProParser stores the trimmed text of the
 * value expression as the description, and keeps the name with its leading "!" but without the
 * quotes.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLSysVar;

/**
 * A system variable of the catalog or of a DEFSYSV statement.
 */
public class IDLSysVar extends DOMNode implements IIDLSysVar {

	private final String m_description;

	/**
	 * @param parent The compilation unit.
	 * @param name The name, with its "!".
	 * @param description The description or the defined value, or null.
	 * @param sourceOffset Offset of the definition.
	 * @param sourceLength Length of the definition.
	 * @param nameOffset Offset of the name.
	 * @param nameLength Length of the name.
	 */
	IDLSysVar(IDOMNode parent, String name, String description, int sourceOffset, int sourceLength,
			int nameOffset, int nameLength) {
		// From ProParser the name offset is one past the opening quote, so the name range covers
		// "!name" without the quotes.
		super(parent, name, SYSTEM_VARIABLE, sourceOffset, sourceLength, nameOffset, nameLength);
		m_description = description;
	}

	public String getDescription() {
		return m_description;
	}
}
