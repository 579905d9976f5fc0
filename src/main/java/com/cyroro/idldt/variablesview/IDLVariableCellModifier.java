/*
 * Lets the IDL variables view edit variables in place through two columns, the value column and
 * the name column. canModify allows value edits when the variable supports value changes, and name
 * edits only while the variable is in renaming mode and supports renaming. getValue gives the text
 * shown in the editor with special characters escaped. modify compares the new text with that same
 * text and stops if it is unchanged. Otherwise it restores the escaped characters and assigns the
 * value through the debug UI, or renames the variable if the name passes verifyName.
 */
package com.cyroro.idldt.variablesview;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.DefaultLabelProvider;
import org.eclipse.debug.internal.ui.actions.variables.details.DetailPaneAssignValueAction;
import org.eclipse.jface.viewers.ICellModifier;

public class IDLVariableCellModifier implements ICellModifier 
{
	public boolean canModify(Object element, String property) {
		
		// Value column: editable only for IDLVariable elements that report support for value
		// changes.
		if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_VALUE".equals(property)) { //$NON-NLS-1$
			if (element instanceof IDLVariable) 
				return (((IDLVariable)element).supportsValueModification());
		} else if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME".equals(property)) { //$NON-NLS-1$
			if(element instanceof IDLVariable){
				IDLVariable var = (IDLVariable)element;
				// A name cell is editable only while the variable is in renaming mode.
				if(var.isRenaming()){
					return (var.supportsRename());
				}	
			}					
		}
		
		return false;				
	}

	public Object getValue(Object element, String property) {
		
		if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_VALUE".equals(property)) { //$NON-NLS-1$
			if (element instanceof IDLVariable) {
				try {
					return ((DefaultLabelProvider.escapeSpecialChars(((IDLVariable)element).getValue().getValueString())));
				} catch (DebugException e) {
					// A failure reading the value is logged, and the cell gets null instead of
					// text.
					DebugUIPlugin.log(e);
					return null;
				}
			}
		} else if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME".equals(property)){ //$NON-NLS-1$
			if(element instanceof IDLVariable)
				return DefaultLabelProvider.escapeSpecialChars(((IDLVariable)element).getName());
		}
	
		return null;		
		
	}

	public void modify(Object element, String property, Object value) 
	{
		// Reuses getValue, so the new text is compared with the same escaped form the editor
		// started from.
		Object oldValue = getValue(element, property);
		if (value.equals(oldValue)) {
			return;
		}

		if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_VALUE".equals(property)) { //$NON-NLS-1$
			if (element instanceof IDLVariable && value instanceof String) {
				// Turns the escaped text back into raw characters before the assignment is
				// evaluated.
				String valueExpression= DefaultLabelProvider.encodeEsacpedChars((String) value);
				IDLVariable variable= (IDLVariable)element;
				DetailPaneAssignValueAction.assignValue(DebugUIPlugin.getShell(), variable , valueExpression);
			}
		} else if ("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME".equals(property)){ //$NON-NLS-1$
			if(element instanceof IDLVariable && value instanceof String){
				String valueExpression= DefaultLabelProvider.encodeEsacpedChars((String) value);
				IDLVariable variable = (IDLVariable)element;
				// The name is changed only if the variable accepts it; a rejected name is dropped
				// with no message here.
				if(variable.verifyName(valueExpression))
					variable.setName(valueExpression);
			}
		} 			
		
	}
}
