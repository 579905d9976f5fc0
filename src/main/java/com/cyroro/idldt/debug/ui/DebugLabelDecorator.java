/*
 * Adds overlay icons to variable images: decorateImage picks keys from the variable's read-only,
 * array and parameter flags, wraps the base image and keys in a DebugImageDescriptor, and getImage
 * creates the Image once and caches it by descriptor. dispose disposes every cached image and
 * empties the cache.
 */
package com.cyroro.idldt.debug.ui;

import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class DebugLabelDecorator implements ILabelDecorator {

	/**
	 * Overlay keys; DebugImageDescriptor maps each one to its picture and its corner.
	 */
	static final int KEY_READONLY = 1;
	static final int KEY_PARAMETER = 2;
	static final int KEY_ARRAY = 3;
	
	private Map<ImageDescriptor,Image> _images;

	public DebugLabelDecorator() {
		_images = new HashMap<ImageDescriptor,Image>();
	}

	public void dispose() {
		Iterator<Image> iterator = _images.values().iterator();
		while (iterator.hasNext()) {
			Image image = iterator.next();
			image.dispose();
		}
		_images.clear();
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	/**
	 * Returns null, keeping the undecorated image, for non-variables, a null image or a variable
	 * needing no overlays; structures get no array mark and a parameter named SELF gets no
	 * parameter mark.
	 */
	public Image decorateImage(Image image, Object element) {
		if(element instanceof IDLVariable){
			if (image != null) {
				IDLVariable v = (IDLVariable)element;
				Vector<Integer> decoratorKeys = new Vector<Integer>();
				if(v.isReadOnly())
					decoratorKeys.add(new Integer(KEY_READONLY));
				if(v.isArray() && !v.isStructure())
					decoratorKeys.add(new Integer(KEY_ARRAY));
				if(v.isParam() && !"SELF".equals (v.getName())) 
					decoratorKeys.add(new Integer(KEY_PARAMETER));
				if(decoratorKeys.size() > 0){
					DebugImageDescriptor desc = new DebugImageDescriptor(image, decoratorKeys);
					return getImage(desc);
				}
			}
		}
		return null;
	}

	public String decorateText(String text, Object element) {
		return null;
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	/**
	 * An equal descriptor (same base image, same keys in the same order) reuses the cached image
	 * rather than creating another.
	 */
	public Image getImage(ImageDescriptor descriptor) {
		Image image = _images.get(descriptor);
		if (image != null)
			return image;
		image = descriptor.createImage();
		if (image != null)
			_images.put(descriptor,image);
		return image;
	}
}
