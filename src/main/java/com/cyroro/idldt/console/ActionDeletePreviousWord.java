/*
 * Deletes backward from the caret in the console document: first the whitespace, then either one
 * run of word characters or one other character, never past the command line's start. Nothing
 * happens when the command line is unknown or the caret is at or before its start.
 */
package com.cyroro.idldt.console;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Ctrl+Backspace in the console: deletes the word before the caret, with the blanks between it
 * and the caret, but never goes back past the start of the command line.
 */
public class ActionDeletePreviousWord {

	public void execute(IDocument doc, int caretOffset, int commandLineOffset) {
		if (commandLineOffset < 0 || caretOffset <= commandLineOffset) {
			return;
		}
		try {
			int start = caretOffset;
			while (start > commandLineOffset && Character.isWhitespace(doc.getChar(start - 1))) {
				start--;
			}
			// a word is a run of letters, digits and '_' (IDL names), or else a single other character
			if (start > commandLineOffset && !isWordChar(doc.getChar(start - 1))) {
				start--;
			} else {
				while (start > commandLineOffset && isWordChar(doc.getChar(start - 1))) {
					start--;
				}
			}
			// Example: on command line "print, abc" with the caret at the end, the result is
			// "print, "; a second press removes the blank and then only the comma, leaving
			// "print".
			doc.replace(start, caretOffset - start, ""); //$NON-NLS-1$
		} catch (BadLocationException e) {
			IDLConsoleViewer.log(e);
		}
	}

	private static boolean isWordChar(char c) {
		// '$' also counts as a word character, so a name such as a$b is deleted as one word.
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}
}
