/*
 * Builds a composite icon: the base image is drawn first, then each overlay key in the vector is
 * mapped to an overlay picture and a corner and drawn on top, in vector order. DebugLabelDecorator
 * uses these objects as cache keys, so equals and hashCode compare base image, key vector and size
 * together. With a null base image the size is 0 by 0 and nothing is drawn.
 */
package com.cyroro.idldt.debug.ui;

import com.cyroro.idldt.ui.UIPlugin;

import java.util.Vector;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class DebugImageDescriptor extends CompositeImageDescriptor{

	static final ImageDescriptor lockDescriptor = UIPlugin.getImageDescriptor("icons/lock_overlay.gif"); //$NON-NLS-1$
	static final ImageDescriptor paramDescriptor = UIPlugin.getImageDescriptor("icons/parameter_overlay.gif"); //$NON-NLS-1$
	static final ImageDescriptor arrayDescriptor = UIPlugin.getImageDescriptor("icons/array_overlay.gif"); //$NON-NLS-1$
	
	/**
	 * Placement codes from getLocationByKey; any other code, including the 0 returned for an
	 * unknown key, matches no case in drawCompositeImage and draws nothing.
	 */
	private static final int TOP_LEFT = 1;
	private static final int TOP_RIGHT = 2;
	private static final int BOTTOM_LEFT = 3;
	private static final int BOTTOM_RIGHT = 4;
	private static final int LEFT = 5;

	private Image m_image= null;
	private Point m_size=null;
	private Vector<Integer> m_imageKeys = null;
	
	public DebugImageDescriptor(Image image, Vector<Integer> imageKey) {
		m_image = image;
		m_imageKeys = imageKey;
		if(m_image != null)
			m_size = new Point(image.getBounds().width, image.getBounds().height);
		else
			m_size = new Point(0,0);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_image == null) ? 0 : m_image.hashCode());
		result = prime * result + ((m_imageKeys == null) ? 0 : m_imageKeys.hashCode());
		result = prime * result + ((m_size == null) ? 0 : m_size.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DebugImageDescriptor other = (DebugImageDescriptor) obj;
		if (m_image == null) {
			if (other.m_image != null)
				return false;
		} else if (!m_image.equals(other.m_image))
			return false;
		if (m_imageKeys == null) {
			if (other.m_imageKeys != null)
				return false;
		} else if (!m_imageKeys.equals(other.m_imageKeys))
			return false;
		if (m_size == null) {
			if (other.m_size != null)
				return false;
		} else if (!m_size.equals(other.m_size))
			return false;
		return true;
	}

	protected void drawCompositeImage(int width, int height) {
		if(m_image==null)
			return;
		drawImage(m_image.getImageData(), 0, 0);
		int location;
		for(int i=0; i<m_imageKeys.size(); i++){	
			int key = m_imageKeys.get(i);
			ImageData imageData = getImageDataByKey(key);
			location = getLocationByKey(key);
			switch(location){
			case TOP_LEFT:
				drawImage(imageData, 0, 0);	
				break;
			case TOP_RIGHT:
				drawImage(imageData, m_size.x - imageData.width, 0);
				break;
			case BOTTOM_LEFT:
				drawImage(imageData, 0, m_size.y - imageData.height);	
				break;
			case BOTTOM_RIGHT:
				// Right-hand and bottom placements subtract the overlay's size, so a 7x8 overlay
				// on a 16x16 base lands at x=9, y=8.
				drawImage(imageData, m_size.x - imageData.width, m_size.y - imageData.height);
				break;
			case LEFT:
				// Centred vertically with integer division: base height 16 and overlay height 6
				// give y=5.
				drawImage(imageData, 0, (m_size.y - imageData.height)/2);	
				break;
			}
		}
	}

	private ImageData getImageDataByKey(int key){
		if(key == DebugLabelDecorator.KEY_READONLY)
			return (lockDescriptor.getImageData());
		else if(key == DebugLabelDecorator.KEY_PARAMETER)
			return (paramDescriptor.getImageData());
		else if(key == DebugLabelDecorator.KEY_ARRAY)
			return (arrayDescriptor.getImageData());
		else return null;
	}
	
	/**
	 * The three keys each get a different corner, so their overlays sit in separate corners of the
	 * icon.
	 */
	private int getLocationByKey(int key){
		if(key == DebugLabelDecorator.KEY_READONLY)
			return (BOTTOM_RIGHT);
		else if(key == DebugLabelDecorator.KEY_PARAMETER)
			return (BOTTOM_LEFT);
		else if(key == DebugLabelDecorator.KEY_ARRAY)
			return (TOP_LEFT);
		else return 0;

	}
	
	/**
	 * The composite keeps the base image's size, so adding overlays never enlarges the icon.
	 */
	protected Point getSize() {
		return m_size;
	}


}
