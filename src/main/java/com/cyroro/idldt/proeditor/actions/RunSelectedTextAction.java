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

/**
 * Action for running selected text from the ProEditor.
 */
public class RunSelectedTextAction extends ProEditorActionDelegate implements
    IWorkbenchWindowActionDelegate, IViewActionDelegate {
  private IWorkbenchWindow m_window;

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
   */
  public void init(IWorkbenchWindow window) {
    this.m_window = window;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.cyroro.idldt.proeditor.actions.ProEditorActionDelegate#setActiveEditor
   * (org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
   */
  @Override
  public void setActiveEditor(IAction action, IEditorPart targetEditor) {
    // Only an editor that is itself a ProEditor is accepted. Unlike the base class, no adapter
    // lookup is done.
    if (targetEditor instanceof ProEditor) {
      m_editor = (ProEditor) targetEditor;
    } else {
      m_editor = null;
    }
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
   */
  public void init(IViewPart view) {
    System.out.println(view);
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
   */
  public void dispose() {

  }

  /**
   * Sets the active ProEditor for this instance of RunSelectedTextAction() 
   */
  private void doSetActiveEditor() {
    // Without a window from init, m_editor is left unchanged.
    if (m_window == null) {
      return;
    }
    IWorkbenchPage activePage = m_window.getActivePage();
    IEditorPart activeEditor = activePage != null ? activePage.getActiveEditor() : null;

    if (!(activeEditor instanceof ProEditor)) {
      m_editor = null;
      return;
    }

    if (activeEditor != m_editor) {
      m_editor = (ProEditor) activeEditor;
    }
  }

  /**
   * Run the selected text.  I assume that if this code is being called then the selected
   * text is not empty.  This get checked when selectionChanged is called.
   * <p>
   * (non-Javadoc)
   * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  public void run(IAction action) {

    if (m_editor != null) {
      m_editor.runSelectedText();
    }

  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.ui.IWorkbenchWindowActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
   * org.eclipse.jface.viewers.ISelection)
   */
  public void selectionChanged(IAction action, ISelection theSelection) {

    ISelection selection = theSelection;

    // Make sure that we have an editor.
    doSetActiveEditor();
    if (m_editor == null) {
      action.setEnabled(false);
      return;
    }

    // The incoming selection is discarded, and enablement follows the editor's own text selection.
    selection = m_editor.getSelectionProvider().getSelection();
    if (selection.isEmpty() || !(selection instanceof TextSelection)) {
      action.setEnabled(false);
      return;
    }

    TextSelection txtSelection = (TextSelection) selection;
    // Enabled only for a non-empty selection, which run relies on.
    if (txtSelection.getLength() > 0) {
      action.setEnabled(true);
    } else {
      action.setEnabled(false);
    }
  }

}
