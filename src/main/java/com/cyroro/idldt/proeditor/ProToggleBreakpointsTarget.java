/*
 * Decides whether a line breakpoint can be set or removed in an editor for this language, and
 * carries out the toggle. canToggleLineBreakpoints accepts a text selection in an editor when the
 * selected line already has a breakpoint, or when it holds non-blank text that doesn't start with
 * ';' or '@'. toggleLineBreakpoints deletes a matching breakpoint, or else registers a new
 * external line breakpoint with the platform breakpoint manager. Editor selection lines count from
 * zero and breakpoints from one, so both methods add one before comparing. Watchpoints are never
 * offered, so the generic toggle entry points always fall through to line breakpoints.
 */
package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.AbstractIDLBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IDLBreakpointManager;
import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.util.WorkspaceUtilities;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTargetExtension;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class ProToggleBreakpointsTarget implements IToggleBreakpointsTargetExtension {
	
	public boolean canToggleLineBreakpoints(IWorkbenchPart part,
			ISelection selection) {
		
		// The selection has to be text selection and we also need a editor
		if (!(part instanceof IEditorPart)) {
			return false;
		}
			
		if (!(selection instanceof ITextSelection)) {
			return false;
		}
		
		// We can also break if this line is a breakpoint
		int line = ((ITextSelection)selection).getStartLine();
		IEditorPart editorPart = (IEditorPart)part;
		IEditorInput editorInput = editorPart.getEditorInput();
		IPath path = 
			WorkspaceUtilities.getEditorsAbsolutePath(editorInput);
		String fileName = path.toOSString();
		IBreakpoint[] breakpoints = IDLBreakpointManager.getIDLBreakpoints();
		for (int i=0; i<breakpoints.length; i++) {
			IIDLBreakpoint bp = (IIDLBreakpoint)breakpoints[i];
			if (bp.getLine() == line + 1) {
				// Paths are compared ignoring case, so two spellings of the same file that differ
				// only in letter case still match.
				if (bp.getFilePath().compareToIgnoreCase(fileName) == 0) {
					return true;
				}
			}
		}
		
		// Get the text at this line
		String lineText = ProEditorUtilities.getLineAsString((IEditorPart) part, line);
		if (lineText == null) {
			return false;
		}
		lineText = lineText.trim();
		if (lineText.length() == 0) {
			return false;
		}
		
		// The first character cannot be a comment (';') (can we break if
		// we are in the middle of the line comment?)
		char firstChar = lineText.charAt(0);
		// The check runs on the trimmed text, so an indented comment such as "  ; note" trims to
		// "; note" and is rejected.
		if ( (firstChar == ';') ||
			 (firstChar == '@') )
		{
			return false;
		}
		
		// Things look clear
		return true;
	}

	protected ITextEditor getTextEditor(IWorkbenchPart part) {
		if (part instanceof ITextEditor) {
			return (ITextEditor) part;
		}
		// The adapter may yield null, and then toggleLineBreakpoints does nothing.
		return part.getAdapter(ITextEditor.class);
	}

	public void toggleLineBreakpoints(IWorkbenchPart part,
			ISelection selection) throws CoreException {
		ITextEditor textEditor = getTextEditor(part);
		if (textEditor != null) {
			// The cast relies on the caller passing a text selection, which
			// canToggleLineBreakpoints requires before offering the action.
			ITextSelection textSelection = (ITextSelection) selection;
			int lineNumber = textSelection.getStartLine();
			int offset = textSelection.getOffset();
			IEditorInput input = textEditor.getEditorInput();
			IPath path = null;
			String osFilePath = null;
			// Without a location provider, path and osFilePath stay null and are passed on as they
			// are to matches and to the new breakpoint.
			ILocationProvider loc = input.getAdapter(ILocationProvider.class);
			if (loc != null) {
				path = loc.getPath(input);
				osFilePath = path.toOSString();
			}
			
			// Do we have this breakpoint already and should just "toggle" it?
			IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("idl.debugModel");
			for (int i=0; i<breakpoints.length; i++) {
				if (breakpoints[i] instanceof AbstractIDLBreakpoint) {
					AbstractIDLBreakpoint breakpoint = (AbstractIDLBreakpoint) breakpoints[i];
					if (breakpoint.matches(osFilePath, lineNumber + 1)) {
						breakpoint.delete();
						return;
					}
				}
			}
			
			// If not toggle existing then do we allow external 
			// breakpoint markers to be created

			IDLExternalLineBreakpoint breakpoint = new IDLExternalLineBreakpoint(path, lineNumber + 1, offset);
			// The flag is set when there are unsaved edits, or when the saved file is newer than
			// its last compile; a stamp of 2000 against a compile time of 1500 sets it, and equal
			// values do not.
			boolean doOnRecompile = false;
			if (textEditor.isDirty()) {
				doOnRecompile = true;
			}else {
				// Get the modification time on the source file
				IDocumentProvider docProvider = textEditor.getDocumentProvider();
				long modificationTime = docProvider.getModificationStamp(input);
				long compileTime = IPS.proxy().getCompileTime(osFilePath);
				doOnRecompile = (modificationTime > compileTime);
			}
			if (doOnRecompile) {
				((IIDLBreakpoint) breakpoint).setOnRecompile(true);
			}
			DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(breakpoint);
		}
	}


	public boolean canToggleMethodBreakpoints(IWorkbenchPart part,
			ISelection selection) {
		return false;
	}

	public void toggleMethodBreakpoints(IWorkbenchPart part,
			ISelection selection) throws CoreException {
	}

	public boolean canToggleWatchpoints(IWorkbenchPart part,
			ISelection selection) {
		return false;
	}

	public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
	}

	public void toggleBreakpoints(IWorkbenchPart part, ISelection selection)
			throws CoreException {
		// canToggleWatchpoints always returns false, so this always toggles a line breakpoint.
		if (canToggleWatchpoints(part, selection)) {
			toggleWatchpoints(part, selection);
		} else {
			toggleLineBreakpoints(part, selection);
		}
	}

	public boolean canToggleBreakpoints(IWorkbenchPart part,
			ISelection selection) {
		if (canToggleLineBreakpoints(part, selection) || canToggleWatchpoints(part, selection)) {
			return true;
		}
		return false;
	}
	
}
