/*
 * Moves the caret to just after the prompt when Home is pressed on the command line's line.
 * Returning false leaves the key to the widget's default action when the caret is in the output
 * above or on a later line of a multi-line command.
 */
package com.cyroro.idldt.console;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Home in the console: on the command line's line the caret goes to the start of the command
 * line, after the prompt, rather than to the start of the line.
 */
public class ActionHandleLineStart {

	/**
	 * @return true when the caret was moved here, false to leave the key to the default action
	 */
	public boolean execute(IDocument doc, int caretOffset, IDLConsoleViewer viewer) {
		int commandLineOffset = viewer.getCommandLineOffset();
		if (commandLineOffset < 0 || caretOffset < commandLineOffset) {
			return false;
		}
		try {
			if (doc.getLineOfOffset(caretOffset) != doc.getLineOfOffset(commandLineOffset)) {
				return false;
			}
		} catch (BadLocationException e) {
			// An offset the document cannot place is handled like a caret elsewhere, leaving the
			// key to the default action.
			return false;
		}
		viewer.setCaretOffset(commandLineOffset, false);
		return true;
	}
}
