/*
 * Lets the editor ruler's context menu create a BreakpointPropertiesAction bound to the editor and
 * to its ruler, which reports the clicked line.
 */
package com.cyroro.idldt.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Delegate of the ruler menu's Breakpoint Properties.
 */
public class RulerBreakpointPropertiesActionDelegate extends AbstractRulerActionDelegate {

	@Override
	protected IAction createAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		return new BreakpointPropertiesAction(editor, rulerInfo);
	}
}
