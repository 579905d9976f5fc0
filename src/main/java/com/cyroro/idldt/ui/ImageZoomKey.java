package com.cyroro.idldt.ui;

import org.eclipse.swt.graphics.Image;

/**
 * Key class for caching scaled bitmaps by zoom
 * We use hashCode for creating a lookup 
 * and equals for collision
 *
 */
class ImageZoomKey {
	Image m_image;
	double m_zoom;
	 
	public ImageZoomKey(Image image, double zoom) {
	 	m_image = image;
	 	m_zoom = zoom;
	}
	 
	boolean equals(ImageZoomKey imgZoom) {
	 	// Zooms closer than 0.01 are equal, so 1.0 and 1.005 give the same key.
	 	boolean answer = (this.m_image == imgZoom.m_image) && (Math.abs(imgZoom.m_zoom - m_zoom) < 0.01);
	 	return answer;
	}
	 
	@Override
	public boolean equals(Object obj) {
	 	return (obj instanceof ImageZoomKey) && equals((ImageZoomKey) obj);
	}
	 
	public int hashCode() {
	 	// The zoom is ignored, so one image at different zooms gives the same hash.
	 	int hash = (int)(m_image.hashCode()  + 100.0);
	 	return hash;
	}
}
