/*
 * Represents one node of a frame's variable tree, built from a report line, with an IDLValue
 * holding its text, detail and children. Whether the value changed is decided once, at
 * construction, by comparing detail strings with the matching node of the previous report. Rename,
 * delete and assignment first check predicates against the thread's current top frame. They then
 * queue IDL statements through IPS.commands and do not touch the tree, so results appear only
 * after the next report.
 */
package com.cyroro.idldt.core.ips.debugmodel;

import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * A variable of a stack frame as the interpreter last reported it: a variable, a system variable,
 * an array element or a structure field, or a category that groups variables. Renaming, deleting
 * and changing it run IDL commands in the interpreter.
 */
public class IDLVariable extends DebugElement implements IVariable, IDeleteVariable, IRenameVariable {

	/**
	 * Indexed by IDL type code; codes beyond the table are shown as their number.
	 */
	private static final String[] TYPE_NAMES = { "UNDEFINED", "BYTE", "INT", "LONG", "FLOAT", "DOUBLE", "COMPLEX", "STRING", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"STRUCT", "DCOMPLEX", "POINTER", "OBJREF", "UINT", "ULONG", "LONG64", "ULONG64" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	private final IDLStackFrame m_frame;
	private final IDLVariable m_parent;
	private final String m_name;
	private final int m_type;
	private final String m_flags;
	private final String m_commonBlock;
	private final IDLValue m_value;
	private final boolean m_changed;
	/**
	 * The only mutable field; it records the view's editing state and not interpreter data.
	 */
	private boolean m_renaming;

	/**
	 * @param fields The interpreter's report: depth, name, type code, flags (p parameter, a array,
	 * r read-only, c category), value, detail, common block.
	 * @param previous The same variable at the previous report, or null.
	 */
	IDLVariable(IDLStackFrame frame, IDLVariable parent, String[] fields, IDLVariable previous) {
		super(frame.getDebugTarget());
		m_frame = frame;
		m_parent = parent;
		// fields[0] is the line tag and fields[1] the depth read by IDLStackFrame.build, so the
		// documented fields start at index 1.
		m_name = fields[2];
		m_type = Integer.parseInt(fields[3]);
		m_flags = fields[4];
		// An empty common-block field becomes null, which makes isCommonBlock false.
		m_commonBlock = fields[7].length() > 0 ? fields[7] : null;
		// Categories get an empty type name. Code 8 gives "STRUCT", and a code past the table such
		// as 20 gives "20".
		m_value = new IDLValue((IDLDebugTarget) frame.getDebugTarget(), fields[5], fields[6],
				isCategory() ? "" : m_type < TYPE_NAMES.length ? TYPE_NAMES[m_type] : String.valueOf(m_type)); //$NON-NLS-1$
		// A node with no predecessor is never flagged as changed. Comparing the detail rather than
		// the text catches an array whose elements changed while its text stays "Array[n]".
		m_changed = previous != null && !previous.m_value.getDetailPaneString().equals(fields[6]);
	}

	void setChildren(IDLVariable[] children) {
		m_value.setChildren(children);
	}

	public String getModelIdentifier() {
		return IDLDebugTarget.MODEL_ID;
	}

	public String getName() {
		return m_name;
	}

	/** @return The IDL type code (2 INT, 4 FLOAT, 7 STRING, 8 STRUCT, 10 POINTER, 11 OBJREF...). */
	public int getType() {
		return m_type;
	}

	public IValue getValue() {
		return m_value;
	}

	public String getReferenceTypeName() {
		return m_value.getReferenceTypeName();
	}

	public boolean hasValueChanged() {
		return m_changed;
	}

	/** @return The array or structure this is an element or field of, or the category it is in. */
	public IDLVariable getParent() {
		return m_parent;
	}

	/** @return The elements or fields. */
	public IDLVariable[] getIDLVariables() {
		return m_value.getIDLVariables();
	}

	/** @return The stack frame. */
	public IDLStackFrame getFrame() {
		return m_frame;
	}

	public boolean isArray() {
		return m_flags.indexOf('a') >= 0;
	}

	public boolean isParam() {
		return m_flags.indexOf('p') >= 0;
	}

	public boolean isReadOnly() {
		return m_flags.indexOf('r') >= 0;
	}

	/** @return Whether this groups variables (e.g. the system variables) rather than being one. */
	public boolean isCategory() {
		return m_flags.indexOf('c') >= 0;
	}

	/** @return Whether this is a node of the view rather than an IDL expression. */
	public boolean isSpecialPlaceholder() {
		return isCategory();
	}

	public boolean isStructure() {
		return m_type == 8;
	}

	public boolean isPointer() {
		return m_type == 10;
	}

	public boolean isObjref() {
		return m_type == 11;
	}

	public boolean isCommonBlock() {
		return m_commonBlock != null;
	}

	/** @return The common block the variable is in, or null. */
	public String getCommonBlockName() {
		return m_commonBlock;
	}

	/**
	 * @return Whether this is a variable of the frame in which commands run now (the top frame),
	 * and not a system variable, element or field.
	 */
	public boolean canBeRenamedOrDeleted() {
		// Comparing by identity works because IDLThread reuses frame objects across reports. A
		// variable of a frame that is no longer on top is refused.
		return m_parent == null && !isCategory() && !m_name.startsWith("!") //$NON-NLS-1$
				&& m_frame == ((IDLDebugTarget) getDebugTarget()).getThread().getTopIDLStackFrame();
	}

	/** DELVAR works at the main level only. */
	public boolean supportsDelete() {
		return canBeRenamedOrDeleted() && m_frame.getLevel() == 1;
	}

	public boolean supportsRename() {
		return canBeRenamedOrDeleted();
	}

	/** Deletes the variable in the interpreter (DELVAR). */
	public void deleteVariable() {
		// The name is inserted into the command as it is. The command is queued, so the variable
		// stays visible until the next report.
		IPS.commands().queueSilentExecuteString("DELVAR, " + m_name); //$NON-NLS-1$
	}

	/** @return Whether the name is being edited. */
	public boolean isRenaming() {
		return m_renaming;
	}

	/** @param renaming Whether the name is being edited. */
	public void setRenaming(boolean renaming) {
		m_renaming = renaming;
	}

	/**
	 * @param name A new name.
	 * @return Whether it is an IDL variable name not used in the frame.
	 */
	public boolean verifyName(String name) {
		// The name must start with a letter or underscore and then use letters, digits, _ or $:
		// "a$b" passes and "1x" fails. Names already used in the frame, including system variables
		// inside categories, are rejected, ignoring case.
		return name.matches("[A-Za-z_][A-Za-z0-9_$]*") && m_frame.getIDLVariable(name) == null; //$NON-NLS-1$
	}

	/**
	 * Renames the variable in the interpreter: the new name takes its value, the old one becomes
	 * undefined.
	 *
	 * @param name The new name.
	 */
	public void setName(String name) {
		// Renaming X to Y sends "Y = TEMPORARY(X)". TEMPORARY hands the value over and leaves X
		// undefined, so no copy is made.
		IPS.commands().queueSilentExecuteString(name + " = TEMPORARY(" + m_name + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return The IDL expression of this variable, element or field. */
	String getExpression() {
		// Category nodes are not part of the expression, so a system variable under the category
		// is just its own name, for example "!DIR".
		if (m_parent == null || m_parent.isCategory())
			return m_name;
		// Names starting with "[" are subscripts and attach directly, while fields attach with a
		// dot. For example, field B of element [2] of S gives "S[2].B".
		return m_parent.getExpression() + (m_name.startsWith("[") ? "" : ".") + m_name; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public boolean supportsValueModification() {
		IDLVariable top = this;
		// Walks up to the topmost non-category ancestor. Read-only status and system-variable
		// status are decided there, so an element of a read-only array is read-only too.
		while (top.m_parent != null && !top.m_parent.isCategory())
			top = top.m_parent;
		// System variables can be changed from any frame; other variables only in the frame where
		// commands run now.
		return !isCategory() && !top.isReadOnly() && (top.m_name.startsWith("!") //$NON-NLS-1$
				|| m_frame == ((IDLDebugTarget) getDebugTarget()).getThread().getTopIDLStackFrame());
	}

	public boolean verifyValue(String expression) {
		// Only a blank expression is refused here; invalid IDL is reported by the interpreter when
		// the queued statement runs.
		return expression.trim().length() > 0;
	}

	/** Assigns the value of an IDL expression in the interpreter. */
	public void setValue(String expression) {
		// Setting field A of S to 5 queues "S.A = 5".
		IPS.commands().queueSilentExecuteString(getExpression() + " = " + expression); //$NON-NLS-1$
	}

	/**
	 * Values are only taken as expression strings, so an IValue is never accepted here.
	 */
	public boolean verifyValue(IValue value) {
		return false;
	}

	public void setValue(IValue value) throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, IDLDebugTarget.MODEL_ID, DebugException.NOT_SUPPORTED,
				"Values are set as IDL expressions", null)); //$NON-NLS-1$
	}
}
