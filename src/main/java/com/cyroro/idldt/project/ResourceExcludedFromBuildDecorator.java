/*
 * Lightweight decorator that adds a bottom-right overlay to existing files whose persistent
 * property EXCLUDE_FROM_BUILD, with an empty qualifier, equals "true" ignoring case. It registers
 * no listeners and reports that no property change affects the decoration, so the overlay changes
 * only when the platform decorates the element again.
 */
package com.cyroro.idldt.project;

import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;

/**
 * Decorator for project source files that shows if they are excluded from the build
 * 
 */
public class ResourceExcludedFromBuildDecorator implements ILightweightLabelDecorator {

  private final ImageDescriptor overlay = UIPlugin.getImageDescriptor("icons/exclude_from_build_overlay.gif");

  public static final String ID_BUILD_EXCLUDE_DECORATOR = "com.cyroro.idldt.core.ui.excludedFromBuildDecorator";

  public void addListener(ILabelProviderListener listener) {
  }

  public void dispose() {
  }

  public boolean isLabelProperty(Object element, String property) {
    return false;
  }

  public void removeListener(ILabelProviderListener listener) {
  }

  public void decorate(Object element, IDecoration decoration) {
	  // Folders, projects and non-resource elements are never decorated.
	  if (!(element instanceof IFile))
	      return;
		 
		IFile file = (IFile) element;
		// Reading a persistent property of a missing resource throws a CoreException, so such
		// files are skipped.
		if(!file.exists())
			return;

		try {
			
				QualifiedName key = new QualifiedName("", "EXCLUDE_FROM_BUILD");
				String exclude = file.getPersistentProperty(key);
				   
				// A missing property or any value other than "true" in some letter case leaves the
				// label unchanged; a read failure is printed, and the file stays undecorated.
				if(exclude != null && exclude.equalsIgnoreCase("true"))
				{
					decoration.addOverlay(overlay, IDecoration.BOTTOM_RIGHT);
				}
		} catch (CoreException e) {  e.printStackTrace();  }
  }

}
