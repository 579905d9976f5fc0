package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.proeditor.ProEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Base for editor actions. m_editor holds the resolved ProEditor or null, and subclasses check it
 * for null before use.
 */
public class ProEditorActionDelegate implements IEditorActionDelegate {
  protected ProEditor m_editor;

  /**
   * Returns the ProEditor adapter of the target editor.
   * 
   * @param targetEditor
   * @return the ProEditor adapter of the targetEditor, or null if the editor
   *         has no site or selection provider.
   */
  public ProEditor getActiveEditor(IEditorPart targetEditor) {
    if (targetEditor != null) {
      // An editor without a site or selection provider resolves to null. When this method sets
      // m_editor, the editor therefore has a selection provider to read.
      if ((targetEditor.getEditorSite() != null)
          && (targetEditor.getEditorSite().getSelectionProvider() != null)) {
        return targetEditor.getAdapter(ProEditor.class);
      }
    }
    return null;
  }

  public void setActiveEditor(IAction action, IEditorPart targetEditor) {
    m_editor = getActiveEditor(targetEditor);
  }

  public void run(IAction action) {
  }

  public void selectionChanged(IAction action, ISelection selection) {
  }
}
