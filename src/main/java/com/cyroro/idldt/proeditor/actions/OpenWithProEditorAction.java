/*
 * Opens the one file selected in a structured selection with the PRO editor. selectionChanged
 * stores that file, or null for any other selection, and run opens only a stored file.
 */
package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.FileEditorInput;

public class OpenWithProEditorAction implements IObjectActionDelegate {
  /**
   * Holds the single selected file, or null when the last selection was empty, multiple, or not a
   * file.
   */
  private IFile m_selection;

  public OpenWithProEditorAction() {
    super();
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(
   *     org.eclipse.jface.action.IAction,
   *     org.eclipse.ui.IWorkbenchPart)
   */
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  public void run(IAction action) {
    if (m_selection != null) {
      IEditorInput input = new FileEditorInput(m_selection);
      IDLEditorUtilities.openEditor(input, UIPlugin.ID_PRO_EDITOR);
    }
  }

  /**
   * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
   */
  public void selectionChanged(IAction action, ISelection selection) {
    // Cleared first so a stale file from an earlier selection is never opened.
    m_selection = null;

    if (selection == null || selection.isEmpty()) {
      return;
    }

    if (selection instanceof IStructuredSelection) {
      IStructuredSelection ss = (IStructuredSelection) selection;
      // Multi-element selections are rejected, even when every element is a file.
      if (ss.size() != 1) {
        return;
      }
      Object element = ss.getFirstElement();
      if (element instanceof IFile) {
        m_selection = (IFile) element;
      }
    }
  }
}
