/*
 * Selects the word around a double-click in the editor: doubleClicked records the viewer and the
 * clicked offset in the fields, then selectWord asks ProWordFinder for the surrounding region,
 * with colons not counted as word parts, and applies it as the selection.
 */
package com.cyroro.idldt.proeditor.pro;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

public class ProDoubleClickStrategy
    implements ITextDoubleClickStrategy
{

	protected ITextViewer				m_text;
	protected int						m_pos;
	protected int						m_startPos;
	protected int						m_endPos;

	public void doubleClicked(ITextViewer text)
	{
		// The selection start is taken as the clicked offset; a negative value means there is no
		// position, so nothing is changed.
		m_pos = text.getSelectedRange().x;

		if (m_pos < 0)
			return;

		m_text = text;

		selectWord();

	}

	protected void selectWord()
	{
		IRegion region = ProWordFinder.findWord(m_text.getDocument(), m_pos,
				false);
		// A null region, which the document lookup gives for an offset outside the text, leaves
		// the selection as it was.
		if (region != null)
		{
			int length = region.getLength();
			int offset = region.getOffset();
			if (length == 0)
			{
				m_text.setSelectedRange(offset, 0);
			}
			else
			{
				m_text.setSelectedRange(offset, length);
			}
		}
	}

}
