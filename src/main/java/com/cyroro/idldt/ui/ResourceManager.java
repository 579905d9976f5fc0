/*
 * A lazily created singleton that caches SWT images: icons loaded by name from the plugin bundle's
 * icons/TB folder, and lightened grey copies keyed by the image they came from. getImage fills the
 * first cache and createDisabledImage fills the second. getScaledImage caches nothing and disposes
 * its input. finalize disposes every image held in both caches. The three image methods return
 * null on any exception.
 */
package com.cyroro.idldt.ui;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

class ResourceManager
{
	protected static ResourceManager m_instance;

	/**
	 * Keyed by the name as passed to getImage, without the icons/TB prefix.
	 */
	HashMap<String, Image> m_pluginImageMap = new HashMap<String, Image>();
	/**
	 * Keyed by the source image object, so each source image gets at most one grey copy.
	 */
	HashMap<Image, Image> m_disabledImageMap = new HashMap<Image, Image>();

	protected ResourceManager()
	{
	}

	public static ResourceManager get()
	{
		if (m_instance == null)
		{
			m_instance = new ResourceManager();
		}
		return m_instance;
	}

	@Override
	public void finalize()
	{
		Set<String> keys = m_pluginImageMap.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext())
		{
			Object key = iterator.next();
			Image img = m_pluginImageMap.get(key);
			img.dispose();
		}
		m_pluginImageMap.clear();

		Set<Image> keys2 = m_disabledImageMap.keySet();
		Iterator<Image> iterator2 = keys2.iterator();
		while (iterator2.hasNext())
		{
			Object key = iterator2.next();
			Image img = m_disabledImageMap.get(key);
			img.dispose();
		}
		m_disabledImageMap.clear();
	}

	/**
	 * Given an image and a resize ratio, create a new image.
	 * The original image is disposed.
	 */
	public Image getScaledImage(Display display, Image origImage, double zoom)
	{
		try
		{
			if (origImage == null)
			{
				return null;
			}

			int width = origImage.getBounds().width;
			int height = origImage.getBounds().height;
			// The casts truncate: a 32x16 image at zoom 1.5 becomes 48x24, and a width of 15 at
			// zoom 0.5 becomes 7.
			Image scaledImage = new Image(display, origImage.getImageData().scaledTo((int) (width * zoom), (int) (height * zoom)));
			// If origImage came from getImage, its cache entry is now disposed, which the
			// isDisposed check there handles by loading the icon again.
			origImage.dispose();
			return scaledImage;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	// Get image from the plugin directory
	public Image getImage(String imageName)
	{
		try
		{
			if (imageName == null)
			{
				return null;
			}
			Image returnImage = m_pluginImageMap.get(imageName);
			// A cached image disposed elsewhere is reloaded and its entry replaced.
			if (returnImage != null && !returnImage.isDisposed())
			{
				return returnImage;
			}

			String resourceName = "icons/TB/" + imageName;
			URL url = FileLocator.find(UIPlugin.getDefault().getBundle(), new Path(resourceName), null);
			if (url == null)
			{
				return null;
			}
			returnImage = ImageDescriptor.createFromURL(url).createImage();
			if (returnImage != null)
			{
				m_pluginImageMap.put(imageName, returnImage);
			}
			return returnImage;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	// Create a grayed or disabled image
	public Image createDisabledImage(Image origImage)
	{
		try
		{
			Image returnImage = m_disabledImageMap.get(origImage);
			if (returnImage != null)
			{
				return returnImage;
			}
			// The image is rebuilt from a descriptor to read its data; this temporary image is
			// disposed once its data and device are taken.
			ImageDescriptor descriptor = ImageDescriptor.createFromImage(origImage);
			returnImage = descriptor.createImage();
			ImageData imageData = returnImage.getImageData();

			Device dev = returnImage.getDevice();

			returnImage.dispose();

			int redShift = StrictMath.abs(imageData.palette.redShift);
			int greenShift = StrictMath.abs(imageData.palette.greenShift);
			int blueShift = StrictMath.abs(imageData.palette.blueShift);
			// When both red and blue shifts are positive, alpha is read from the low byte;
			// otherwise it is read from the top byte.
			int alphaShift = (redShift > 0 && blueShift > 0) ? 0 : 24;
			int redMask = imageData.palette.redMask;
			int greenMask = imageData.palette.greenMask;
			int blueMask = imageData.palette.blueMask;
			int alphaMask = (redShift > 0 && blueShift > 0) ? 0xFF : (0xFF << 24);

			int[] lineData = new int[imageData.width];
			for (int y = 0; y < imageData.height; y++)
			{
				imageData.getPixels(0, y, imageData.width, lineData, 0);
				for (int x = 0; x < lineData.length; x++)
				{
					int pixelValue = lineData[x];
					int r = (pixelValue & redMask) >> redShift;
					int g = (pixelValue & greenMask) >> greenShift;
					int b = (pixelValue & blueMask) >> blueShift;
					int alphaComponent = (pixelValue & alphaMask) >> alphaShift;
					// Luma weights: for r=200, g=100, b=50 this gives 60+59+5.5, truncated to 124;
					// the next step lightens it to (255+124)/2 = 189.
					int grey = (int) (0.3 * r + 0.59 * g + 0.11 * b);

					// average with white to lighten
					grey = (255 + grey) / 2; // range 127..255

					// The pixel is rebuilt with the same grey in each channel and its alpha kept.
					pixelValue = 0;
					pixelValue += (grey << redShift);
					pixelValue += (grey << greenShift);
					pixelValue += (grey << blueShift);
					pixelValue += (alphaComponent << alphaShift);

					imageData.setPixel(x, y, pixelValue);
				}
			}

			// The grey copy is created on the source's device and cached, so repeated calls return
			// the same object.
			returnImage = new Image(dev, imageData);
			m_disabledImageMap.put(origImage, returnImage);
			return returnImage;
		}
		catch (Exception e)
		{
			//empty
		}
		return null;
	}
}
