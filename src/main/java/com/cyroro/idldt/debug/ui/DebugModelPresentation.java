/*
 * Presents the IDL debug model to the debug framework: labels come from DebugLabelProvider with
 * DebugLabelDecorator's overlays applied, detail pane text comes from the value, and source
 * elements are mapped to the IDL editor and an editor input for it. Attributes set by the
 * framework are ignored.
 */
package com.cyroro.idldt.debug.ui;

import com.cyroro.idldt.core.ips.debugmodel.IDLValue;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class DebugModelPresentation extends DecoratingLabelProvider implements IDebugModelPresentation{

	public DebugModelPresentation(){
		super(new DebugLabelProvider(), new DebugLabelDecorator());
	}
	
	/**
	 * IDL values give their own detail-pane string; any other value falls back to its toString.
	 */
	public void computeDetail(IValue value, IValueDetailListener listener) {
		if(value instanceof IDLValue)
			listener.detailComputed(value, ((IDLValue)value).getDetailPaneString());
		else
			listener.detailComputed(value, value.toString());
	}

	public void setAttribute(String attribute, Object value) {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	/**
	 * Only workspace files, line breakpoints and local file storage open in the IDL source editor;
	 * anything else gets null.
	 */
	public String getEditorId(IEditorInput input, Object element) {
        if (    element instanceof IFile ||
        	    element instanceof ILineBreakpoint ||
        	    element instanceof LocalFileStorage)
        	return UIPlugin.ID_PRO_EDITOR;
        else
            return null;
    }

	public IEditorInput getEditorInput(Object element) {
        IEditorInput retVal = null;
        if(element instanceof IFile)
            retVal = new FileEditorInput((IFile)element);
        // For a line breakpoint the marker's workspace file is taken first, but an IDL breakpoint
        // with an external path replaces it with an input for that file on the local file system.
        if (element instanceof ILineBreakpoint){
            final IResource res = ((ILineBreakpoint)element).getMarker().getResource();
            if (res instanceof IFile){
                retVal = new FileEditorInput((IFile)res);
            }
            if(element instanceof IIDLBreakpoint){
            	String path = ((IIDLBreakpoint)element).getExternalPath();
            	if(path != null){
		            IFileStore file = EFS.getLocalFileSystem().getStore(new Path(path));
		        	retVal = IDLEditorUtilities.getEditorInput(file);
            	}
            }
        }
        // Local file storage is opened through its full path on the local file system.
        if (element instanceof LocalFileStorage){
        	final IPath path = ((LocalFileStorage)element).getFullPath();
        	IFileStore file = EFS.getLocalFileSystem().getStore(path);
        	retVal = IDLEditorUtilities.getEditorInput(file);
        }
        return retVal;
    }

}
