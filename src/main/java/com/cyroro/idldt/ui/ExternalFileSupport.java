package com.cyroro.idldt.ui;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.internal.views.markers.IExternalFileSupport;

/**
 * Implements the IExternalFileSupport interface that defines methods related to
 * native files in editors.
 */
public class ExternalFileSupport implements IExternalFileSupport {
	
	public ExternalFileSupport() {
		
	}
	
	@Override
	public IEditorPart openNativeFileInEditor(String fullPath) {
		// Opening is left entirely to IDLEditorUtilities; this class keeps no state of its own.
		return IDLEditorUtilities.openNativeFileInEditor(fullPath);
	}

}
