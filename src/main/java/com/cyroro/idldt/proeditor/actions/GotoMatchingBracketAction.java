/*
 * Moves the caret to the matching bracket in the active ProEditor. The action is enabled whenever
 * an editor is set, including a read-only one.
 */
package com.cyroro.idldt.proeditor.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;

/**
 * Action delegate that moves the caret to the matching bracket
 *
 */
public class GotoMatchingBracketAction extends ProEditorActionDelegate 
{
	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		super.setActiveEditor(action, targetEditor);			
        action.setEnabled(m_editor != null );
	}
	
	
	public void run(IAction action)
	{
		if( m_editor != null )
		{
        	m_editor.gotoMatchingBracket();
        }
	}
}
