/*
 * Supplies the editor's vertical ruler menu with a RulerRemoveAllBreakpointsAction. The
 * AbstractRulerActionDelegate base calls createAction with the editor and ruler info it is
 * attached to.
 */
package com.cyroro.idldt.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Delegate for the breakpoint ruler menu.
 */
public class RulerRemoveAllBreakpointsActionDelegate extends
      AbstractRulerActionDelegate
{
   @Override
   protected IAction createAction(ITextEditor editor,
         IVerticalRulerInfo rulerInfo)
   {
      return new RulerRemoveAllBreakpointsAction(editor, rulerInfo);
   }
}
