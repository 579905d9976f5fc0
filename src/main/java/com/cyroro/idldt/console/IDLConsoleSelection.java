/*
 * Wraps a console offset as a zero-length text selection, a caret position with nothing selected.
 */
package com.cyroro.idldt.console;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;

/**
 * An empty text selection at an offset of the console document.
 */
public class IDLConsoleSelection extends TextSelection {

	public IDLConsoleSelection(IDocument document, int offset) {
		super(document, offset, 0);
	}
}
