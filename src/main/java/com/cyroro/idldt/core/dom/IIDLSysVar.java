package com.cyroro.idldt.core.dom;

/**
 * A system variable ("!NAME"), from the catalog or from a DEFSYSV statement.
 */
public interface IIDLSysVar extends IIDLCUMember {

	/**
	 * @return The catalog's description, the value of the DEFSYSV statement, or null.
	 */
	String getDescription();
}
