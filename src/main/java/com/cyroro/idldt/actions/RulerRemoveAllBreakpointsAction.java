/*
 * Ruler action that removes every IDL breakpoint recorded for the editor's file, looked up by the
 * file's absolute OS path. update and run both ask the breakpoint manager again each time, so the
 * enabled state follows breakpoints that were added or removed elsewhere.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.debugmodel.IDLBreakpointManager;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;
import com.cyroro.idldt.util.WorkspaceUtilities;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * The ruler action that removes every IDL breakpoint of the editor's file; enabled while there is
 * one.
 */
public class RulerRemoveAllBreakpointsAction extends Action implements IUpdate {

	private final ITextEditor m_editor;

	/**
	 * @param editor The editor.
	 * @param rulerInfo The ruler; the action does not depend on the line clicked.
	 */
	public RulerRemoveAllBreakpointsAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		// the ruler menu's item shows this action's text
		super("Remove All Breakpoints"); //$NON-NLS-1$
		m_editor = editor;
	}

	private IIDLBreakpoint[] getBreakpoints() {
		IPath path = WorkspaceUtilities.getEditorsAbsolutePath(m_editor.getEditorInput());
		// An editor input without a file path gives an empty array, which disables the action and
		// makes run remove nothing.
		return path != null ? IDLBreakpointManager.getAllFromFile(path.toOSString()) : new IIDLBreakpoint[0];
	}

	@Override
	public void update() {
		setEnabled(getBreakpoints().length > 0);
	}

	@Override
	public void run() {
		try {
			// The true flag also deletes the breakpoints' markers; a failure is logged, not shown
			// to the user.
			IDLBreakpointManager.getBreakpointManager().removeBreakpoints(getBreakpoints(), true);
		} catch (CoreException e) {
			DebugUIPlugin.log(e);
		}
	}
}
