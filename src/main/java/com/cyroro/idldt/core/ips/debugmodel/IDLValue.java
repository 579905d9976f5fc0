/*
 * Holds a fixed snapshot of a variable's display text, full detail and type name. Its children are
 * attached once, right after construction, through IDLVariable.setChildren while IDLStackFrame
 * builds the tree. This makes the value the node through which array elements and structure fields
 * nest.
 */
package com.cyroro.idldt.core.ips.debugmodel;

import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * The value of an IDL variable when the interpreter last reported it; an array's elements and a
 * structure's fields are its variables.
 */
public class IDLValue extends DebugElement implements IValue {

	private final String m_text;
	private final String m_detail;
	private final String m_typeName;
	/**
	 * Stays empty for scalars, so hasVariables is false until build attaches children.
	 */
	private IDLVariable[] m_children = new IDLVariable[0];

	IDLValue(IDLDebugTarget target, String text, String detail, String typeName) {
		super(target);
		m_text = text;
		m_detail = detail;
		m_typeName = typeName;
	}

	void setChildren(IDLVariable[] children) {
		m_children = children;
	}

	public String getModelIdentifier() {
		return IDLDebugTarget.MODEL_ID;
	}

	/** @return The value: a scalar's text, "Array[n]", or a structure's name. */
	public String getValueString() {
		return m_text;
	}

	/** @return The whole value: all elements of an array, all fields of a structure. */
	public String getDetailPaneString() {
		return m_detail;
	}

	/** @return The elements or fields. */
	public IDLVariable[] getIDLVariables() {
		// Returns a copy so callers cannot change the tree.
		return m_children.clone();
	}

	public IVariable[] getVariables() {
		return getIDLVariables();
	}

	public boolean hasVariables() {
		return m_children.length > 0;
	}

	public String getReferenceTypeName() {
		return m_typeName;
	}

	/**
	 * Values are snapshots taken from the report and are always treated as allocated.
	 */
	public boolean isAllocated() {
		return true;
	}
}
