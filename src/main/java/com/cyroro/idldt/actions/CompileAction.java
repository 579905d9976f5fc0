/*
 * Window action that saves the active PRO editor's file and sends a .compile command for it to the
 * interpreter. run echoes the command after the prompt so it shows in the console, then queues it
 * for silent execution. Enablement also needs an initialized interpreter proxy and is worked out
 * again on every selection change.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Saves and compiles the file of the active PRO editor (.COMPILE), as the run action does before
 * it runs the file; enabled while a PRO editor is active.
 */
public class CompileAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow m_window;

	public void init(IWorkbenchWindow window) {
		m_window = window;
	}

	public void dispose() {
	}

	private ProEditor getEditor() {
		IWorkbenchPage page = m_window != null ? m_window.getActivePage() : null;
		IEditorPart editor = page != null ? page.getActiveEditor() : null;
		return editor instanceof ProEditor ? (ProEditor) editor : null;
	}

	public void run(IAction action) {
		ProEditor editor = getEditor();
		if (editor == null)
			return;
		// Saving first makes the compile read the editor's latest text; a path that cannot be
		// found or read stops the action here.
		editor.ensureSaved();
		IPath path = WorkspaceUtilities.getEditorsAbsolutePath(editor.getEditorInput());
		if (path == null || !path.toFile().canRead())
			return;
		String command = compileCommand(path.toOSString());
		IPS.proxy().echoAfterPrompt(command);
		IPS.commands().queueSilentExecuteString(command, true);
	}

	/**
	 * @param path A file's path.
	 * @return .COMPILE of the file's canonical path, in double quotes when it holds a single quote.
	 */
	static String compileCommand(String path) {
		String name = path;
		try {
			// The canonical path resolves relative parts and links; on an I/O error the path is
			// used as given.
			name = new File(path).getCanonicalPath();
		} catch (IOException e) {
			// the path as it is
		}
		// A path holding an apostrophe, e.g. /data/it's/a.pro, is wrapped in double quotes so the
		// apostrophe does not end the string; other paths get single quotes.
		char quote = name.indexOf('\'') >= 0 ? '"' : '\'';
		return ".compile " + quote + name + quote; //$NON-NLS-1$
	}

	public void selectionChanged(IAction action, ISelection selection) {
		action.setEnabled(IPS.proxy().isInitialized() && getEditor() != null);
	}
}
