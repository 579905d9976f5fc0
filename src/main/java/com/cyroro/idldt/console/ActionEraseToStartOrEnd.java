/*
 * Takes the command line's start from the viewer and erases relative to the caret; any other
 * action value does nothing. When there is no command line, or the caret is before it, the
 * document is left alone.
 */
package com.cyroro.idldt.console;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Erases the command line from its start to the caret (ERASE_TO_START) or from the caret to its
 * end (ERASE_TO_END), and leaves the caret where the erased text was.
 */
public class ActionEraseToStartOrEnd {

	public void execute(IDLConsoleViewer viewer, int action, IDocument doc, int caretOffset) {
		int commandLineOffset = viewer.getCommandLineOffset();
		if (commandLineOffset < 0 || caretOffset < commandLineOffset) {
			return;
		}
		try {
			if (action == IDLConsoleViewer.ERASE_TO_START) {
				doc.replace(commandLineOffset, caretOffset - commandLineOffset, ""); //$NON-NLS-1$
				// Example: on command line "abcdef" with the caret after "abc", the result is
				// "def" and the caret moves to the command line's start.
				viewer.setCaretOffset(commandLineOffset, false);
			} else if (action == IDLConsoleViewer.ERASE_TO_END) {
				// The command line runs to the document end, so everything after the caret is
				// removed.
				doc.replace(caretOffset, doc.getLength() - caretOffset, ""); //$NON-NLS-1$
				viewer.setCaretOffset(caretOffset, false);
			}
		} catch (BadLocationException e) {
			IDLConsoleViewer.log(e);
		}
	}
}
