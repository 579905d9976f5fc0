/*
 * Adds documentation stub comments for the whole IDL compilation unit behind the active editor.
 * The action is enabled only when an editable editor is set. run resolves the editor input to its
 * compilation unit node and hands that unit to an AddIDLDocStubOperation. The operation runs in
 * the UI thread through the workbench progress service under its own scheduling rule. init records
 * a hosting view, which getActiveEditor checks before the target editor.
 */
package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.internal.ui.WorkbenchRunnableAdapter;
import com.cyroro.idldt.proeditor.AddIDLDocStubOperation;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.IDLEditorUtilities;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class AddFileCommentsAction extends ProEditorActionDelegate implements IViewActionDelegate {
    /**
     * Set only by init when the action is contributed to a view; while null, getActiveEditor falls
     * back to the target editor.
     */
    private IViewPart m_view;
	
	
	public void init(IViewPart view) {
		m_view = view;
	}
    
	
	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		super.setActiveEditor(action, targetEditor);
		// A read-only editor disables the action, since the operation inserts text into the file.
		boolean enabled = m_editor != null && m_editor.isEditable();
        action.setEnabled(enabled);
	}
	
	
	public void run(IAction action)
    {
		if( m_editor != null )
		{
     		IEditorInput editorInput = m_editor.getEditorInput();
    		
    		if( editorInput != null )
    		{
    			//
    			// get the IDL compilation unit for the file associated with the editor
    			//
    			IIDLCompilationUnit cu = getEditorsCompilationUnit(editorInput);
    			// If the input has no DOM node, or no compilation unit above it, the action ends
    			// without doing anything.
    			if ( cu == null )return;
    			
				try 
				{
					AddIDLDocStubOperation op = new AddIDLDocStubOperation(cu);
					// The same scheduling rule is given to the adapter and to runInUI, so the
					// operation runs while holding that rule.
					PlatformUI.getWorkbench().getProgressService().
				      runInUI(PlatformUI.getWorkbench().getProgressService(), new WorkbenchRunnableAdapter(op, op.getScheduleRule()), op.getScheduleRule());
				} 
				catch (InvocationTargetException e) {}
				  catch (InterruptedException e) {}
    		}    
    	}
    }
    

    protected Shell getShell() {
        // Valid only while m_editor is set.
        Shell shell = m_editor.getSite().getShell();
        return shell;
    }

    
	/**
	 * Any selection change enables the action, even after setActiveEditor disabled it for a
	 * read-only editor.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
        //
        // always enabled
        //
        action.setEnabled(true);
    }
	
	
	public ProEditor getActiveEditor(IEditorPart targetEditor) {
        ProEditor editor = null;
        // The local copy lets the target editor stand in when no view was recorded, without
        // changing the field.
        Object m_view = this.m_view;
        if (m_view == null) {
            m_view = targetEditor;
        }

        if (m_view instanceof ProEditor) {
            editor = (ProEditor)m_view;
        }

        if (editor == null && m_view != null) {
            // When the part is not a ProEditor itself, the part may still supply one through its
            // adapter.
            editor = ((IWorkbenchPart)m_view).getAdapter(ProEditor.class);
        }
        return editor;
    }
    
    
    /**
     * Returns the node itself when it is a compilation unit, otherwise its nearest
     * compilation-unit ancestor, and null when the input has no node.
     */
    protected IIDLCompilationUnit getEditorsCompilationUnit(IEditorInput editorInput)
    {
    	IIDLCompilationUnit cu            = null;
    	IDOMNode            compilationUnit = IDLEditorUtilities.getEditorsCompilationUnit(editorInput);
    	
    	if( compilationUnit != null )
    	{
    		// element type 1 is the compilation unit
    		if( compilationUnit.getElementType() == IDOMNode.COMPILATION_UNIT )
            {
    			cu = (IIDLCompilationUnit) compilationUnit;
            } 
            else 
            {
            	cu = (IIDLCompilationUnit) compilationUnit.getAncestor( IDOMNode.COMPILATION_UNIT );
            }
    	}
    	
    	//
    	// return the results to the caller
    	//
    	return cu;
    }    
}
