/*
 * Represents one keyword of a routine. ProParser builds it from a "KEY=var" pair of a header, and
 * IDLRoutine.getCallingSequence reads its usage text to write the call.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLKeyword;

/**
 * A keyword of a routine, with the text that shows it in a calling sequence ("KEY=var",
 * "/SWITCH").
 */
public class IDLKeyword extends DOMNode implements IIDLKeyword {

	private final String m_usage;

	/**
	 * @param routine The routine.
	 * @param name The keyword name.
	 * @param usage How the keyword is written in a call, e.g. "COLOR=color".
	 * @param sourceOffset Offset of "KEY=var".
	 * @param sourceLength Length of "KEY=var".
	 * @param nameOffset Offset of the keyword name.
	 * @param nameLength Length of the keyword name.
	 */
	public IDLKeyword(IDOMNode routine, String name, String usage, int sourceOffset, int sourceLength,
			int nameOffset, int nameLength) {
		// KEYWORD is the type that IDLRoutine.getKeywords filters on. The source range covers
		// "KEY=var" while the name range covers only KEY.
		super(routine, name, KEYWORD, sourceOffset, sourceLength, nameOffset, nameLength);
		m_usage = usage;
	}

	/**
	 * @return How the keyword is written in a call.
	 */
	String getUsage() {
		// From ProParser this is the two identifiers joined by '=' with no spaces, whatever
		// spacing the header had. For example, "color = c" gives "color=c".
		return m_usage;
	}
}
