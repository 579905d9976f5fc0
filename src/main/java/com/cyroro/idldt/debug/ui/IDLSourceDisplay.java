/*
 * As an adapter factory, it hands itself out as the ISourceDisplay of IDL stack frames.
 * displaySource then looks up the frame's source and opens it, except for a frame whose file path
 * is empty.
 */
package com.cyroro.idldt.debug.ui;

import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.sourcelookup.ISourceDisplay;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Shows the source of an IDL stack frame, as the platform does, in the PRO editor; a frame with no
 * file (the main level's, where a command typed in the console was interrupted) has no source to
 * show, so no "source not found" editor opens for it. The adapter factory of IDL stack frames to
 * ISourceDisplay.
 */
public class IDLSourceDisplay implements ISourceDisplay, IAdapterFactory {

	public void displaySource(Object element, IWorkbenchPage page, boolean forceSourceLookup) {
		if (!(element instanceof IDLStackFrame))
			return;
		IDLStackFrame frame = (IDLStackFrame) element;
		if (frame.getFilePath().length() == 0)
			return;
		// The lookup uses the source locator of the frame's launch; forceSourceLookup is not
		// consulted.
		DebugUITools.displaySource(DebugUITools.lookupSource(frame, frame.getLaunch().getSourceLocator()), page);
	}

	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		// Any other object or adapter type gets null, which leaves those cases to other adapters.
		return adaptableObject instanceof IDLStackFrame && adapterType == ISourceDisplay.class ? adapterType.cast(this) : null;
	}

	public Class<?>[] getAdapterList() {
		return new Class<?>[] { ISourceDisplay.class };
	}
}
