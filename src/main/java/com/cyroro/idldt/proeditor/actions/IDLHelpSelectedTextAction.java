/*
 * Runs the IDL command "HELP, /STRUCT" on the text selected in the active ProEditor. Each
 * selection change first refreshes m_editor from the window's active page. The action is then
 * enabled only for a non-empty text selection within a single line. setActiveEditor also assigns
 * m_editor directly from the target editor.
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

public class IDLHelpSelectedTextAction extends ProEditorActionDelegate implements IWorkbenchWindowActionDelegate, IViewActionDelegate
{
	/**
	 * Set only by the window form of init; while null, doSetActiveEditor leaves m_editor
	 * untouched.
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
			// The superclass is not called here, and enablement is left to selectionChanged.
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
		// Without a window there is no active page to read, so the current editor is kept.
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
		if( m_editor != null )
		{
			m_editor.performIDLProcedureOnSelectedText( "HELP, /STRUCT" );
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
		
		// The editor's own selection is used instead of the passed one, which may belong to a
		// different part.
		selection = m_editor.getSelectionProvider().getSelection();
			
		if ( selection.isEmpty() || ( ! (selection instanceof TextSelection) ) )
		{
			action.setEnabled(false);
			return;
		}
		
		TextSelection txtSelection = (TextSelection) selection;
		
		// For example, "arr" enables the action and "a\nb" disables it. "arr\n" is trimmed to
		// "arr" and also enables it.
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
		// Trimming removes leading and trailing line breaks, so only a break inside the text
		// counts.
		String txt = text.trim();
		return txt.contains("\n");
	}
}
