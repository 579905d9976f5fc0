/*
 * Shows a color swatch on an SWT button: the button carries a 1-bit image filled with the current
 * RGB and framed in black. Every color change rebuilds that image from the button's current size.
 * The remaining methods pass layout data, listeners and enablement straight through to the wrapped
 * button.
 */
package com.cyroro.idldt.preferences;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ColorButton
{
//////////////////////////////////////////////////////////////////////////////
	static int xSize = 42;
	static int ySize = 27;
	
	/**
	 * Margin kept between the button edge and the swatch on each side; with the 42 by 27 size the
	 * swatch is 42-2*7=28 by 27-2*6=15 pixels.
	 */
	static int borderX = 7;
	static int borderY = 6;
	
	Button button;
	RGB rgb;

/////////////////////////////////////////////
public ColorButton(Composite parent, int style)
{
	button = new Button(parent, style);
	button.setSize(xSize, ySize);
	// Starts as pure red until setColor is called.
	rgb = new RGB(0xFF, 0, 0);
	setImage();
}

///////////////////////////////////////
private void setImage()
{
	Point point = button.getSize();
	// Palette index 0 is the fill color and index 1 is black; new 1-bit image data starts at index
	// 0, so only the pixels set below turn black.
	PaletteData paletteData = new PaletteData(new RGB[] {rgb, new RGB(0,0,0)});
	ImageData imageData =
		new ImageData(point.x-2*borderX, point.y-2*borderY, 1, paletteData);
	
	for (int i=0; i<point.x-2*borderX; i++)
	{
		imageData.setPixel(i, 0, 1);
		imageData.setPixel(i, point.y-2*borderY-1, 1);
	}
	for (int i=0; i<point.y-2*borderY; i++)
	{
		imageData.setPixel(0, i, 1);
		imageData.setPixel(point.x-2*borderX-1, i, 1);
	}
	
	button.setImage(new Image(button.getShell().getDisplay(), imageData));
}

/////////////////////////////////////
public void setColor(RGB rgbIn)
{
	this.rgb = rgbIn;
	setImage();
}

////////////////////////////////////////////////////////
public void setColor(int red, int green, int blue)
{
	this.setColor(new RGB(red, green, blue));
}

///////////////////////////
public Shell getShell()
{
	return button.getShell();
}

//////////////////////////
public RGB getRGB()
{
	return this.rgb;
}

///////////////////////////
public Color getColor()
{
	return new Color(Display.getCurrent(), rgb);
}

//////////////////////////////////////////
public void setLayoutData(Object layoutData)
{
	button.setLayoutData(layoutData);
}

/////////////////////////////////////////////////////
public void addListener(int eventType, Listener listener)
{
	button.addListener(eventType, listener);
}

////////////////////////////////////////
public void setEnabled(boolean enabled)
{
	button.setEnabled(enabled);
}

//////////////////////////////////////////////////////////////////////////////
} // Class ColorButton
