/*
 * Finds the extent of the IDL word around an offset, in either a StyledText or an IDocument, with
 * the same steps in both overloads. The character at the offset decides the case: if it is not a
 * word part, the result is an empty region at the offset. Otherwise the code scans backward and
 * then forward until it meets a non-word character, and the region spans that run. Colons count as
 * word parts in these scans only when the caller allows them or the clicked character is itself a
 * colon.
 */
package com.cyroro.idldt.proeditor.pro;

import com.cyroro.idldt.proeditor.utils.ProWordDetector;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.custom.StyledText;

public class ProWordFinder
{

	private static final String ADDITIONAL_WORD_PARTS = ":";

	/**
	 * A colon is accepted only when allowWordPart is true; every other character is judged by
	 * ProWordDetector.
	 */
	private static boolean isIDLWordPart(char c, boolean allowWordPart)
	{
		if (ProWordDetector.isIDLIdentifierPart(c)
				|| (allowWordPart && ADDITIONAL_WORD_PARTS.indexOf(c) >= 0))
		{
			return true;
		}

		return false;
	}

	public static IRegion findWord(StyledText styledText, int offset,
			boolean shouldAllowColon)
	{

		int start = -1;
		int end = -1;

		boolean allowColon = shouldAllowColon;

		// An offset at or past the end of the text has no character to inspect, so no region is
		// returned.
		if (offset >= styledText.getCharCount())
			return null;

		String txt = styledText.getText(offset, offset);
		char c = txt.charAt(0);

		// This first check always admits a colon, so clicking on one still yields a word.
		if (!isIDLWordPart(c, true))
			return new Region(offset, 0);

		// For x::y with a colon clicked, allowColon turns on, and if x and y are identifier parts
		// the region covers all four characters. Clicking x with colons disallowed gives just x.
		if (c == ':')
		{
			allowColon = true;
		}

		int pos;

		for (pos = offset - 1; pos >= 0; pos--)
		{
			txt = styledText.getText(pos, pos);
			c = txt.charAt(0);

			if (!isIDLWordPart(c, allowColon))
				break;
		}

		// pos stops on the first non-word character or at -1, so start is the index just after it,
		// or 0.
		start = pos + 1;

		int length = styledText.getText().length();
		for (pos = offset; pos < length; pos++)
		{
			txt = styledText.getText(pos, pos);
			c = txt.charAt(0);

			if (!isIDLWordPart(c, allowColon))
				break;
		}

		end = pos;

		if (start > -1 && end > -1)
		{
			return new Region(start, end - start);
		}

		return null;
	}

	public static IRegion findWord(IDocument document, int offset,
			boolean shouldAllowColon)
	{

		int start = -1;
		int end = -1;

		boolean allowColon = shouldAllowColon;

		try
		{

			// At an offset outside the document getChar throws, start and end then stay -1, and
			// the method returns null.
			char c = document.getChar(offset);

			if (!isIDLWordPart(c, true))
				return new Region(offset, 0);

			if (c == ':')
			{
				allowColon = true;
			}

			int pos;

			for (pos = offset - 1; pos >= 0; pos--)
			{
				c = document.getChar(pos);

				if (!isIDLWordPart(c, allowColon))
					break;
			}

			start = pos + 1;

			int length = document.getLength();
			for (pos = offset; pos < length; pos++)
			{
				c = document.getChar(pos);

				if (!isIDLWordPart(c, allowColon))
					break;
			}

			end = pos;
		}
		catch (BadLocationException e)
		{
		}

		if (start > -1 && end > -1)
		{
			return new Region(start, end - start);
		}

		return null;
	}

}
