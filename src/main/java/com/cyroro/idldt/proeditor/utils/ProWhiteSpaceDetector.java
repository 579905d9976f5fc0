/*
 * Reports whitespace to editor scanner rules using Java's own whitespace test.
 */
package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

public class ProWhiteSpaceDetector implements IWhitespaceDetector
{
	public boolean isWhitespace(char c)
	{
		// Tabs and line breaks count too.
		return Character.isWhitespace(c);
	}
}
