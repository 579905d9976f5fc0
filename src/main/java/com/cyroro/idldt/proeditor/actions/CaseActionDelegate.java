/*
 * Converts the case of the selected text in the active editor by delegating to the platform
 * CaseAction. The wrapped action is built once, on the first run, and is pointed at the current
 * editor before every run.
 */
package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.proeditor.ProEditorServices;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.CaseAction;

public class CaseActionDelegate extends ProEditorActionDelegate 
{
	 private CaseAction m_action;
	 
	 
	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		super.setActiveEditor(action, targetEditor);
		boolean enabled = m_editor != null && m_editor.isEditable();
        action.setEnabled(enabled);
	}
	 
	 
	public void run(IAction action)
	{
		if (m_action == null) 
		{
            // An id containing "Upper" selects upper case, and any other id selects lower case;
            // the first run fixes this for all later runs.
            boolean toUpper = action.getId().indexOf("Upper") >= 0;
            
        	m_action = new CaseAction(ProEditorServices.getResourceBundle(), null, null, toUpper);
        }

        if (m_action != null) 
        {
            m_action.setEditor(m_editor);
            m_action.run();
        }
		
	}
	 
	 
}
