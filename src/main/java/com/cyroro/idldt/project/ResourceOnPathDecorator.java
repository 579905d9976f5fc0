/*
 * Lightweight decorator that puts a top-left overlay on projects and folders that the IDL project
 * manager reports as being on the IDL path. When the IDL proxy or its project manager is
 * unavailable, the element is simply left undecorated. It registers no listeners, so the overlay
 * changes only when the platform decorates the element again.
 */
package com.cyroro.idldt.project;

import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;

/**
 * Decorator that displays a small image to indicate whether or not a folder is on the IDL path
 * 
 */
public class ResourceOnPathDecorator implements ILightweightLabelDecorator {

  private final ImageDescriptor overlay = UIPlugin.getImageDescriptor("icons/on_path_overlay.gif");
  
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
    // Files and non-resource elements are never decorated, so the cast below only ever sees a
    // project or a folder.
    if (!(element instanceof IProject) && !(element instanceof IFolder))
      return;
    
    final IIPSProxy idl = IPS.proxy();
    // Returns quietly, without an overlay, when the proxy or manager is missing, instead of
    // failing during label rendering.
    if (idl == null)
      return;

    final IIDLProjectManager projectManager = idl.getProjectManager();
    if (projectManager == null)
      return;

    if (projectManager.isOnPath((IResource) element))
      decoration.addOverlay(overlay, IDecoration.TOP_LEFT);
  	}
}
