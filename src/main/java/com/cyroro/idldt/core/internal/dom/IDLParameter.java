/*
 * Represents a positional parameter of a routine. ProParser makes one for each header argument
 * that has no "=", and IDLRoutine.getParameters finds them by the PARAMETER type.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLParameter;

/**
 * A positional parameter of a routine.
 */
public class IDLParameter extends DOMNode implements IIDLParameter {

	/**
	 * @param routine The routine.
	 * @param name The parameter name.
	 * @param sourceOffset Offset of the parameter.
	 * @param sourceLength Length of the parameter.
	 * @param nameOffset Offset of the name.
	 * @param nameLength Length of the name.
	 */
	public IDLParameter(IDOMNode routine, String name, int sourceOffset, int sourceLength,
			int nameOffset, int nameLength) {
		// ProParser passes the same range for the source and the name, because a parameter is a
		// single name token.
		super(routine, name, PARAMETER, sourceOffset, sourceLength, nameOffset, nameLength);
	}
}
