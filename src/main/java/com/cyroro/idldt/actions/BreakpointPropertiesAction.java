/*
 * Finds the IDL line breakpoint on the ruler line the user last clicked, opens its properties
 * dialog, and copies the dialog's settings back onto the breakpoint once OK is pressed.
 * getBreakpoint serves both update, which sets the enabled state, and run, so the lookup is done
 * again at each call instead of being kept. The static open and apply take the shell and
 * breakpoint as arguments rather than using the fields, so other callers, such as the Breakpoints
 * view delegate, use them too.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;
import com.cyroro.idldt.internal.ui.BreakpointPropertiesDialog;
import com.cyroro.idldt.core.ips.debugmodel.IDLBreakpointManager;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.WorkspaceUtilities;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * The ruler action that opens the {@link BreakpointPropertiesDialog} of the IDL breakpoint on the
 * line clicked; enabled while there is one there.
 */
@SuppressWarnings("restriction")
public class BreakpointPropertiesAction extends Action implements IUpdate {

	private final ITextEditor m_editor;
	private final IVerticalRulerInfo m_rulerInfo;

	/**
	 * @param editor The editor.
	 * @param rulerInfo Its ruler, which tells the line clicked.
	 */
	public BreakpointPropertiesAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		// the ruler menu's item shows this action's text
		super(Messages.BreakpointProperties_Label + "..."); //$NON-NLS-1$
		m_editor = editor;
		m_rulerInfo = rulerInfo;
	}

	/** @return The breakpoint on the line last clicked in the ruler, or null. */
	IDLExternalLineBreakpoint getBreakpoint() {
		IPath path = WorkspaceUtilities.getEditorsAbsolutePath(m_editor.getEditorInput());
		// The ruler reports a 0-based line, and adding 1 gives the 1-based line the breakpoints
		// hold; any result under 1 is treated as no line clicked.
		int line = m_rulerInfo.getLineOfLastMouseButtonActivity() + 1;
		if (path == null || line < 1)
			return null;
		// The first IDLExternalLineBreakpoint on the line is returned; other breakpoint kinds on
		// that line are skipped.
		for (IIDLBreakpoint b : IDLBreakpointManager.getAllFromFile(path.toOSString()))
			if (b instanceof IDLExternalLineBreakpoint && ((IDLExternalLineBreakpoint) b).getLine() == line)
				return (IDLExternalLineBreakpoint) b;
		return null;
	}

	@Override
	public void update() {
		setEnabled(getBreakpoint() != null);
	}

	@Override
	public void run() {
		IDLExternalLineBreakpoint breakpoint = getBreakpoint();
		if (breakpoint != null)
			open(m_editor.getSite().getShell(), breakpoint);
	}

	/**
	 * Opens the properties dialog of a breakpoint and gives the breakpoint what was set there
	 * once OK is pressed.
	 *
	 * @param shell The parent shell.
	 * @param breakpoint The breakpoint.
	 * @return Whether OK was pressed.
	 */
	public static boolean open(Shell shell, IDLExternalLineBreakpoint breakpoint) {
		BreakpointPropertiesDialog dialog = new BreakpointPropertiesDialog(shell, breakpoint);
		if (dialog.open() != Window.OK)
			return false;
		apply(dialog, breakpoint);
		return true;
	}

	/**
	 * Gives a breakpoint the settings of its properties dialog: a break-after count of 1 is the
	 * first hit, which the breakpoint keeps as 0.
	 *
	 * @param dialog The dialog, after OK.
	 * @param breakpoint The breakpoint.
	 */
	public static void apply(BreakpointPropertiesDialog dialog, IDLExternalLineBreakpoint breakpoint) {
		try {
			// Each setting is written only when it differs, so OK without changes sets nothing; a
			// failure to enable or disable is logged and the other settings are still applied.
			if (breakpoint.isEnabled() != dialog.getEnabled())
				breakpoint.setEnabled(dialog.getEnabled());
		} catch (CoreException e) {
			DebugUIPlugin.log(e);
		}
		if (breakpoint.getBreakOnce() != dialog.getBreakOnce())
			breakpoint.setBreakOnce(dialog.getBreakOnce());
		// Example: a break-after of 0 or 1 from the dialog stores 0, and 5 stores 5.
		int after = dialog.getBreakAfter() > 1 ? dialog.getBreakAfter() : 0;
		if (breakpoint.getBreakAfter() != after)
			breakpoint.setBreakAfter(after);
		// A null condition becomes the empty string and surrounding blanks are trimmed, so "  x gt
		// 3 " is stored as "x gt 3".
		String condition = dialog.getBreakCondition() != null ? dialog.getBreakCondition().trim() : ""; //$NON-NLS-1$
		if (!condition.equals(breakpoint.getBreakCondition()))
			breakpoint.setBreakCondition(condition);
	}
}
