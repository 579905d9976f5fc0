/*
 * Runs the IDL PRINT procedure on the text selected in the active ProEditor. The action works like
 * the HELP variant: every selection change re-reads the active editor from the window's active
 * page. Enablement then requires a non-empty text selection that stays on one line, and run sends
 * the command to that editor.
 */
package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.proeditor.ProEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class IDLPrintSelectedTextAction extends ProEditorActionDelegate implements IWorkbenchWindowActionDelegate, IViewActionDelegate
{
	/**
	 * Assigned by the window form of init; when it is null, m_editor changes only through
	 * setActiveEditor.
	 */
	private IWorkbenchWindow m_window;

	public void init(IWorkbenchWindow window)
	{
		m_window = window;
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		if( targetEditor instanceof ProEditor )
		{
			// This sets the editor directly without calling the superclass, and does not change
			// enablement.
			m_editor = (ProEditor)targetEditor;
		}
		else
		{
			m_editor = null;
		}
	}

	public void init(IViewPart part)
	{
		System.out.println(part);
	}

	public void dispose()
	{
	}	

	/**
	 * Sets the editor state from the window's active page.
	 */
	private void doSetActiveEditor()
	{
		// With no window, the previously chosen editor is kept.
		if( m_window == null ) return;

		IWorkbenchPage activePage = m_window.getActivePage();
		IEditorPart activeEditor  = (activePage != null) ? activePage.getActiveEditor() : null;

		if ( !(activeEditor instanceof ProEditor) )
		{
			m_editor = null;
			return;
		}

		// If we have a different editor, get it
		// Note that this is conceptually like calling [de]activate.
		if( activeEditor != m_editor )
		{
			m_editor = (ProEditor) activeEditor;
		}
	}
	
	/**
	 * Performs this action.
	 * 
	 * @param action the action proxy that handles the presentation portion of the action 
	 */
	public void run(IAction action)
	{
		// Acts on the editor found at the most recent selection change or setActiveEditor call.
		if( m_editor != null )
		{
			m_editor.performIDLProcedureOnSelectedText( "PRINT" );
		}
	}

	public void selectionChanged(IAction action, ISelection theSelection)
	{
		ISelection selection = theSelection;

		doSetActiveEditor();
		
		if( m_editor == null )
		{
			action.setEnabled(false);
			return;
		}
		
		// The passed selection is replaced by the editor's own, because the passed one can come
		// from another part.
		selection = m_editor.getSelectionProvider().getSelection();
			
		if ( selection.isEmpty() || ( ! (selection instanceof TextSelection) ) )
		{
			action.setEnabled(false);
			return;
		}
		
		TextSelection txtSelection = (TextSelection) selection;
		
		// A zero-length caret position disables the action. "x + 1" enables it, while "x\n+ 1"
		// disables it.
		if( txtSelection.getLength() > 0              &&
		    containsNewline( txtSelection.getText() ) == false  )
		{		
			action.setEnabled(true);
		}
		else
		{
			action.setEnabled(false);
		}
	}
	
	private boolean containsNewline(String text)
	{
		// Only a line break between non-blank text counts, because trim drops leading and trailing
		// breaks.
		String txt = text.trim();
		return txt.contains("\n");
	}
}
