package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.internal.ui.WorkbenchRunnableAdapter;
import com.cyroro.idldt.proeditor.AddIDLDocStubOperation;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.IDLEditorUtilities;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Adds a doc comment stub for the routine that encloses the caret.
 */
public class AddRoutineCommentsAction extends ProEditorActionDelegate implements IViewActionDelegate {
    private IViewPart m_view;
	
	
	public void init(IViewPart view) {
		m_view = view;
	}
    
	
	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		super.setActiveEditor(action, targetEditor);
		boolean enabled = m_editor != null && m_editor.isEditable();
        action.setEnabled(enabled);
	}
	
	
	public void run(IAction action)
    {
		if( m_editor != null )
		{
     		IEditorInput editorInput = m_editor.getEditorInput();
    		IDOMNode node;
    		
    		if( editorInput != null )
    		{
    			// Reads the editor's own selection rather than the one passed to selectionChanged.
    			ISelection selection = m_editor.getSelectionProvider().getSelection();
    			int        offset    = 0;
    			
    			//
    			// determine the current selection in the editor
    			//
    			if( selection instanceof ITextSelection )
    			{
    				// Only the start offset is used; the selection length is ignored, and a
    				// non-text selection aborts the action.
    				offset =((ITextSelection)selection).getOffset();
    			}
    			else return;
    			
    			//
    			// if the user has modified the code in the editor, do not reparse the
    			// supporting IDLDocument, obtain a current parse of the code in the editor buffer
    			//
    			if( m_editor.isDirty() )
    			{
    				//
    				// get the editor’s document and retrieve a parse for the contents
    				//
    				IDocument providerDocument = m_editor.getDocumentProvider().getDocument(editorInput);
    				// The saved parse is stale once the buffer is edited, so the current buffer
    				// text is parsed into a temporary unit instead.
    				IIDLCompilationUnit fake_cu = IDLDOMManager.temporaryParseString(providerDocument.get());
    				if ( fake_cu == null )return;
    				
    				//
        			// get the IDL compilation unit for the file associated with the editor
        			//
        			IIDLCompilationUnit cu = getEditorsCompilationUnit(editorInput);
        			// The temporary unit has no file of its own; without the saved unit there is
        			// nothing to bind it to, so stop.
        			if ( cu == null )return;
        			
        			//
        			// re-bind the two since we are making a parse of the buffer
        			//
        			fake_cu.setDOMFile(cu.getDOMFile());
        			
    				//
        			// ask the compilation unit for the node at the given offset
        			//
        			node = fake_cu.getElementAt(offset);
    			}
    			else
    			{
    				//
    				// get the node at the current text selection
    				//
    				node = IDLEditorUtilities.getEditorsNode(editorInput, offset);
    			}
    			
    			//
    			// ensure we have a node below the compilation unit (type 1); type 5 is a routine
    			//
    			if( node != null && node.getElementType() != IDOMNode.COMPILATION_UNIT)
    			{
    				int type = node.getElementType();
    				// Any node inside a routine is widened to its enclosing routine (type 5).
    				if( type != IDOMNode.ROUTINE ) node = node.getAncestor(IDOMNode.ROUTINE);
    				    				
    				try {
    					// Relies on the step above having produced a routine node.
    					IIDLRoutine routine = (IIDLRoutine) node;
    					AddIDLDocStubOperation op = new AddIDLDocStubOperation(routine);
    					// Scheduling rule and error handling match the file-level action: failures
    					// and cancellation are swallowed.
    					PlatformUI.getWorkbench().getProgressService().runInUI(PlatformUI.getWorkbench().getProgressService(), new WorkbenchRunnableAdapter(op, op.getScheduleRule()), op.getScheduleRule());
    				} catch (InvocationTargetException e) {} catch (InterruptedException e) {}
    			}
    		}    
    	}
    }
    

    protected Shell getShell() {
        Shell shell = m_editor.getSite().getShell();
        return shell;
    }

    
	public void selectionChanged(IAction action, ISelection selection) {
        //
        // always enabled
        //
        action.setEnabled(true);
    }
	
	
	public ProEditor getActiveEditor(IEditorPart targetEditor) {
        ProEditor editor = null;
        Object m_view = this.m_view;
        if (m_view == null) {
            m_view = targetEditor;
        }

        if (m_view instanceof ProEditor) {
            editor = (ProEditor)m_view;
        }

        if (editor == null && m_view != null) {
            editor = ((IWorkbenchPart)m_view).getAdapter(ProEditor.class);
        }
        return editor;
    }
    
    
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
