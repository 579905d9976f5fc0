/*
 * Handler base that steps a registered JFace font by one point, with the direction fixed by the
 * subclass through the constructor. execute picks the font id from the active part, builds a new
 * FontData array from the old one and stores it back under the same id.
 */
package com.cyroro.idldt.actions;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Makes the font of the active part one point larger or smaller: the console font when a console
 * view is active, else the text font of the editors. The change goes through the font registry,
 * so every view and editor that uses the font follows it.
 */
public class ChangeFontSize extends AbstractHandler
{
	/** Smallest height the font is made. */
	private static final int MIN_HEIGHT = 4;

	private final boolean m_increase;

	/**
	 * @param increase true to make the font larger, false to make it smaller
	 */
	protected ChangeFontSize(boolean increase)
	{
		m_increase = increase;
	}

	public Object execute(ExecutionEvent event)
	{
		// Only a console view switches to the console font; any other active part, or none, uses
		// the text font.
		String fontId = HandlerUtil.getActivePart(event) instanceof IConsoleView
				? IDebugUIConstants.PREF_CONSOLE_FONT : JFaceResources.TEXT_FONT;
		FontRegistry registry = JFaceResources.getFontRegistry();
		FontData[] fontData = registry.getFontData(fontId);
		FontData[] changed = new FontData[fontData.length];
		for (int i = 0; i < fontData.length; i++)
		{
			changed[i] = new FontData(fontData[i].getName(),
					Math.max(MIN_HEIGHT, fontData[i].getHeight() + (m_increase ? 1 : -1)), fontData[i].getStyle());
		}
		registry.put(fontId, changed);
		return null;
	}
}
