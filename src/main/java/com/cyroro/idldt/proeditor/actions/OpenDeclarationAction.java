/*
 * Finds the IDL element named at the editor cursor and opens its declaration through a hyperlink.
 * When the action is bound to a view, that view takes precedence over the editor passed in, and
 * the resolved ProEditor is kept in the inherited m_editor field by setActiveEditor. The run
 * method needs that field to be set first: it reads the editor's selection, finds the token region
 * at the cursor, looks up matching DOM nodes and opens the first one.
 */
package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.proeditor.IDLElementHyperlink;
import com.cyroro.idldt.proeditor.IDLElementHyperlinkDetector;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProTextHover;
import com.cyroro.idldt.proeditor.pro.ProWordFinder;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

public class OpenDeclarationAction extends ProEditorActionDelegate implements
    IViewActionDelegate {
  /**
   * Set by init when the action lives in a view; while non-null, getActiveEditor ignores the
   * editor argument.
   */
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
   * com.cyroro.idldt.proeditor.actions.ProEditorActionDelegate#getActiveEditor
   * (org.eclipse.ui.IEditorPart)
   */
  @Override
  public ProEditor getActiveEditor(IEditorPart targetEditor) {
    ProEditor editor = null;
    // Both a view part and an editor part are workbench parts, so the adapter lookup below applies
    // to either.
    Object part = m_view != null ? m_view : targetEditor;
    if (part instanceof ProEditor) {
      editor = (ProEditor) part;
    }
    if (editor == null && part != null) {
      editor = ((IWorkbenchPart) part).getAdapter(ProEditor.class);
    }
    return editor;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.cyroro.idldt.proeditor.actions.ProEditorActionDelegate#setActiveEditor
   * (org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
   */
  @Override
  public void setActiveEditor(IAction action, IEditorPart targetEditor) {
    super.setActiveEditor(action, targetEditor);

    if (action != null) {
      // The action stays disabled until an editor is resolved, so run is not offered without one.
      action.setEnabled(m_editor != null);
    }
  }

  private String getTextOnLine(int line_num, IDocument doc) {
    // On a bad line number the catch is empty, so the empty string is returned.
    String line = "";
    try {
      IRegion line_info = doc.getLineInformation(line_num);
      line = doc.get(line_info.getOffset(), line_info.getLength());
    } catch (BadLocationException bLEx) {
    }
    return line;
  }

  protected String getClassNameFromLine(String theLine) {
    String line = theLine;
    StringBuffer className = new StringBuffer();
    line = line.toLowerCase().trim();
    if (line.startsWith("pro") || line.startsWith("function")) {
      int index = line.indexOf("::");
      // When "::" is missing, indexOf gives -1 and the decrement gives -2, so the end of the name
      // before "__define" is tried instead. For example, "pro foo::bar" finds "::" at 7 and starts
      // at 6.
      if (--index < 0) {
        index = line.indexOf("__define");
        --index;
      }

      // Characters are collected backwards until a space. In "pro foo::bar" the loop collects
      // "oof" from index 6 down to 4, and the reverse gives "foo".
      for (; index >= 0; --index) {
        char ch = line.charAt(index);
        if (ch == ' ') {
          break;
        } else {
          className.append(ch);
        }
      }
    }
    if (className.length() > 0) {
      className.reverse();
      return className.toString();
    } else {
      return null;
    }
  }

  protected String getClassNameForOffset(int docOffset, IDocument doc) {
    int line_num = 0;
    String className = null;
    try {
      // If the offset is invalid, line_num stays 0 and only the first line is checked.
      line_num = doc.getLineOfOffset(docOffset);
    } catch (BadLocationException badEx) {
    }
    while ((line_num >= 0) && className == null) {
      String line = getTextOnLine(line_num, doc);
      className = getClassNameFromLine(line);
      --line_num;
    }
    return className;
  }

  public void run(IAction action) {
    if (m_editor == null) {
      return;
    }
    IEditorInput editorInput = m_editor.getEditorInput();
    IDocument document = m_editor.getDocumentProvider().getDocument(editorInput);

    // Find the token at the cursor and open its declaration
    ISelection selection = m_editor.getSelectionProvider().getSelection();

    if (!(selection instanceof ITextSelection)) {
      return;
    }

    int offset = ((ITextSelection) selection).getOffset();
    IRegion region = ProTextHover.findTokenRegion(document, offset);
    if (region == null || region.getLength() == 0) {
      // The fallback looks one character back, which catches a cursor placed just after a word.
      region = ProWordFinder.findWord(document, offset - 1, true);
      if (region == null || region.getLength() == 0) {
        return;
      }
    }

    IDOMNode[] targets = IDLElementHyperlinkDetector.findTargets(document, region);
    // With several matching nodes, only the first one is opened.
    if (targets != null && targets.length > 0) {
      IDLElementHyperlink link = new IDLElementHyperlink(
          region,
          targets[0].getElementName(),
          targets[0]);
      link.open();
    }
  }
}
