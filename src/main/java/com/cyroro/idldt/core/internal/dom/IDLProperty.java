/*
 * Records one property of a class. After the whole text is read, ProParser adds one for each
 * keyword of the class's GetProperty and SetProperty methods, and the flag tells which of the two
 * produced it.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IIDLProperty;

/**
 * A property of a class: from the catalog, or a keyword of the class's GetProperty or
 * SetProperty method.
 */
public class IDLProperty extends DOMNode implements IIDLProperty {

	private final boolean m_contentAssist;

	/**
	 * @param parent The class.
	 * @param name The property name.
	 * @param contentAssist True when the property can be read.
	 * @param sourceOffset Offset of the property's definition.
	 * @param sourceLength Length of the definition.
	 * @param nameOffset Offset of the name.
	 * @param nameLength Length of the name.
	 */
	IDLProperty(IDLStructure parent, String name, boolean contentAssist, int sourceOffset, int sourceLength,
			int nameOffset, int nameLength) {
		super(parent, name, PROPERTY, sourceOffset, sourceLength, nameOffset, nameLength);
		// ProParser passes true from GetProperty and false from SetProperty. GetProperty is
		// handled first and names already present are skipped ignoring case, so a keyword in both
		// methods keeps true.
		m_contentAssist = contentAssist;
	}

	public boolean useInContentAssist() {
		return m_contentAssist;
	}
}
