/*
 * Works out the range to delete from the selection and the key, then clamps it to the command line
 * and the document end before replacing it with nothing. An empty selection stands for the caret:
 * Backspace widens it one character to the left, and any other action one character to the right.
 */
package com.cyroro.idldt.console;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;

/**
 * Backspace and delete in the console: they change the command line only, never the output and
 * prompt before it. A selection is cut back to its part in the command line and deleted.
 */
public class ActionHandleBackspace {

	/**
	 * @param action SWT.BS or SWT.DEL
	 * @param doc the console document
	 * @param selection the selection; its offset is the caret when it is empty
	 * @param commandLineOffset document offset where the command line starts
	 */
	public void execute(int action, IDocument doc, ITextSelection selection, int commandLineOffset) {
		if (commandLineOffset < 0) {
			return;
		}
		int start = selection.getOffset();
		int end = start + selection.getLength();
		if (selection.getLength() == 0) {
			if (action == SWT.BS) {
				start--;
			} else {
				end++;
			}
		}
		// Clamping drops the part of the range before the command line, so a selection from the
		// prompt into the command deletes only its command part; Backspace at the command line's
		// start gives start equal to end and deletes nothing.
		start = Math.max(start, commandLineOffset);
		// Delete at the document end would reach past it, so end is capped and the empty range
		// returns early.
		end = Math.min(end, doc.getLength());
		if (start >= end) {
			return;
		}
		try {
			doc.replace(start, end - start, ""); //$NON-NLS-1$
		} catch (BadLocationException e) {
			IDLConsoleViewer.log(e);
		}
	}
}
