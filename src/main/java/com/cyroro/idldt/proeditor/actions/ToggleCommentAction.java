package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.proeditor.ProEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Toggles ";" line comments on the selected lines through the editor's PREFIX and STRIP_PREFIX
 * text operations.
 */
public class ToggleCommentAction extends ProEditorActionDelegate implements
    IViewActionDelegate {
  private ITextOperationTarget opTarget = null;
  private IViewPart m_view;

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
   */
  public void init(IViewPart view) {
    m_view = view;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.cyroro.idldt.proeditor.actions.ProEditorActionDelegate#setActiveEditor
   * (org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
   */

  public void setActiveEditor(IAction action, IEditorPart targetEditor) {
    super.setActiveEditor(action, targetEditor);

    boolean state = false;
    // Reset on every editor change so that a target from a previous editor is never reused.
    opTarget = null;
    if (m_editor != null && m_editor.isEditable()) {
      opTarget = (ITextOperationTarget) m_editor.getAdapter(ITextOperationTarget.class);
      // Both operations must be available, since run may need either one depending on the current
      // lines.
      state = opTarget != null
          && opTarget.canDoOperation(ITextOperationTarget.PREFIX)
          && opTarget.canDoOperation(ITextOperationTarget.STRIP_PREFIX);
    }
    action.setEnabled(state);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.cyroro.idldt.proeditor.actions.ProEditorActionDelegate#getActiveEditor
   * (org.eclipse.ui.IEditorPart)
   */
  @Override
  public ProEditor getActiveEditor(IEditorPart targetEditor) {
    ProEditor editor = null;
    // A view set through init takes precedence over the editor passed in.
    Object part = m_view == null ? targetEditor : m_view;
    if (part instanceof ProEditor) {
      editor = (ProEditor) part;
    }
    if (editor == null && part != null) {
      editor = ((IWorkbenchPart) part).getAdapter(ProEditor.class);
    }
    return editor;
  }

  /**
   * Determine if the selected text is commented or not.  Walk the selected
   * lines and check if they all all start with a ";".  
   * 
   * <p>It would be nice to use the code scanner here so that the check was 
   *    not for just a ";" but instead, was for a comment token.</p>
   * 
   * @param startLine
   * @param endLine
   * @return
   *   true if the selected text was correctly "commented"
   */
  private boolean isSelectionCommented(int startLine, int endLine)
      throws BadLocationException {

    // Get the document
    IDocument document = m_editor.getDocumentProvider().getDocument(
        m_editor.getEditorInput());

    // Blank lines are ignored. For example, "; a", "", "  ; b" counts as commented, and "; a", "b"
    // does not. A selection of only blank lines returns false, so it gets commented.
    boolean foundComment = false;
    for (int i = startLine; i <= endLine; i++) {
      IRegion lineRegion = document.getLineInformation(i);
      String lineText = document.get(lineRegion.getOffset(), lineRegion.getLength());
      String trimmed = lineText.trim();
      if (trimmed.length() > 0) {
        if (trimmed.charAt(0) != ';') {
          return false;
        } else {
          foundComment = true;
        }
      }
    }

    return foundComment;
  }

  public void run(IAction action) {
    if (opTarget == null) {
      return;
    }
    ISelection selection = null;
    selection = m_editor.getSelectionProvider().getSelection();
    if (!(selection instanceof ITextSelection)) {
      return;
    }

    // 'Comment' each line
    ITextSelection textSelect = (ITextSelection) selection;
    int startLine = textSelect.getStartLine();
    int endLine = textSelect.getEndLine();
    // Skip the operation when the selection has no valid line range.
    if (startLine < 0 || endLine < 0) {
      return;
    }

    int opCode;
    try {

      // If the text is already commented 
      if (isSelectionCommented(startLine, endLine)) {
    	// uncomment the text 
        opCode = ITextOperationTarget.STRIP_PREFIX;
      } else {
        // comment the text
        opCode = ITextOperationTarget.PREFIX;
      }

      // Checked again, because availability can change after the action was enabled.
      if (opTarget.canDoOperation(opCode) == false) {
        return;
      }

      // The operation runs only if the editor agrees that its input may be modified.
      if (m_editor.validateEditorInputState()) {
        opTarget.doOperation(opCode);
      }
    } catch (BadLocationException badEx) {
      // A line that no longer exists in the document leaves the text unchanged.
      return;
    }
  }
}
