package com.cyroro.idldt.console;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

/**
 * Extends the jface text viewer with access to the console's command line
 * and caret position.
 */
public interface IIDLConsoleViewer extends ITextViewer {

	/**
	 * @return contents of command line
	 */
	public String getCommandLine();

	/**
	 * @return document offset of start of command line
	 */
	public int getCommandLineOffset();

	/**
	 * @return document offset at caret position
	 */
	public int getCaretOffset();

	/**
	 * Move caret to the given offset into the document.
	 * @param pos
	 */
	public void setCaretOffset(int pos, boolean bconfigure);
	
	/**
	 * Same document as ITextViewer.getDocument; the command line and caret offsets above index
	 * into it.
	 */
	public IDocument getDocument();
}
