/*
 * Gives the variables view what it needs to edit an IDLVariable. The adapter manager asks this
 * factory for an IElementEditor, and it answers only for IDL variables. The view then takes a text
 * cell editor and a cell modifier from that same instance for each edit.
 */
package com.cyroro.idldt.variablesview;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementEditor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * The editor of IDL variables in the variables view: a text cell whose edits
 * {@link IDLVariableCellModifier} applies, so the name column can be edited while the variable is
 * being renamed ({@link RenameVariableAction}) and the value column as usual. Registered as the
 * adapter factory of IDL variables to IElementEditor.
 */
@SuppressWarnings("restriction")
public class IDLVariableElementEditor implements IElementEditor, IAdapterFactory {

	/**
	 * Every column gets the same plain text cell, and the context, column and element are not
	 * consulted.
	 */
	public CellEditor getCellEditor(IPresentationContext context, String columnId, Object element, Composite parent) {
		return new TextCellEditor(parent);
	}

	/**
	 * A new modifier is made on each call, and the element is not consulted.
	 */
	public ICellModifier getCellModifier(IPresentationContext context, Object element) {
		return new IDLVariableCellModifier();
	}

	/**
	 * Answers with this same instance only when the object is an IDLVariable and IElementEditor is
	 * the type asked for; every other pair gets null.
	 */
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		return adaptableObject instanceof IDLVariable && adapterType == IElementEditor.class ? adapterType.cast(this) : null;
	}

	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IElementEditor.class };
	}
}
