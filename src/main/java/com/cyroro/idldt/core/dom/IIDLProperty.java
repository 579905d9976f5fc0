package com.cyroro.idldt.core.dom;

/**
 * A property of a class, reachable as "object.property".
 */
public interface IIDLProperty extends IIDLCUMember {

	/**
	 * @return True when the property can be read and so is offered by content assist.
	 */
	boolean useInContentAssist();
}
