package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.actions.OpenLocalFileAction;
import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IGUIHandler;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.interpreter.ICompilerError;
import com.cyroro.idldt.core.utils.CoreUtilities;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProblemsLabelDecorator;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.profiler.ProfilerStartAction;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.IDLViewUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.util.StringUtils;
import com.cyroro.idldt.util.WorkspaceUtilities;
import com.cyroro.idldt.variablesview.IDLVariableEditor;
import com.cyroro.jdml.ips.CompileErrorContext;
import com.cyroro.jdml.ips.IModalDialogInfo;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.views.markers.MarkersTreeViewer;

/**
 * This class handles calls made by the IPS telling us to do GUI things.
 */
public class GUIHandler implements IGUIHandler {
	/**
	 * Confirms a reset of the IDL process.
	 * @return always true.
	 */
	public boolean handleResetConfirm()
	{
		return true;
	}

	/**
	 * Shows a modal dialog on the workbench display thread and returns the user's answer.
	 */
	public boolean handleModalResponse(IModalDialogInfo modalInfo)
	{
		ModalResponseRunnable runnable = new ModalResponseRunnable(modalInfo);
		// syncExec blocks the calling thread until the dialog is closed, so the answer is set
		// before it is read.
		PlatformUI.getWorkbench().getDisplay().syncExec(runnable);
		return runnable.getAnswer();
	}

	/**
	 * Shared toggle: a missing file gets one retry through IDL with a lowercased name. The next
	 * call, whether or not the file exists, opens the editor and resets the flag.
	 */
	private boolean triedLowerCaseName = false;
	public void handleOpenFile(String nativeFilePath)
	{
		final String fullPath = nativeFilePath;
		IFileStore fs = EFS.getLocalFileSystem().getStore(new Path(fullPath));
		IFileInfo info = fs.fetchInfo();
		if(!info.exists() && !triedLowerCaseName) {
			// The file does not exist and we haven't tried to lowercase it yet,
			// so ask IDL to edit the lowercased name instead.
			triedLowerCaseName = true;
			// Only the lowercased file name is sent, without its directory.
			String fileName = info.getName().toLowerCase();
			String cmd = ".EDIT " +  fileName;
			IPS.commands().queueSilentExecuteString(cmd);
		} else {
			// Turn off tried lowercase flag so that next time a missing
			// file will be tried once.
			triedLowerCaseName = false;
			// The editor must be opened on the UI thread; asyncExec does not block the caller.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
				public void run()
				{
					IDLEditorUtilities.openNativeFileInEditor(nativeFilePath);
				}
			});
		}
	}

	/**
	 * Adds a marker for the compiler error and shows the Problems view.
	 * @param error
	 */
	public void handleCompileError(final ICompilerError error)
	{
		final CompileErrorContext ctx = error.getContext();
		
		final String nfp = ctx.getNativeFilePath(); 
		Map<String, Object> attributes = new HashMap<String, Object>();	
		IResource root = ResourcesPlugin.getWorkspace().getRoot();		
		// alertCompileFile finds this marker again by EXTERNAL_FILE_PATH.
		attributes.put("EXTERNAL_FILE_PATH",nfp);
		IPath path = new Path(nfp);
		String folder = path.removeLastSegments(1).removeTrailingSeparator().toString();
		// Folder and file name are given explicitly for display in the Problems view.
		attributes.put("org.eclipse.ui.views.markers.path", folder);
		attributes.put("org.eclipse.ui.views.markers.name", path.lastSegment() );
		attributes.put(IMarker.MESSAGE, error.getErrorMessage());
		attributes.put(IMarker.SEVERITY, new Integer(IMarker.SEVERITY_ERROR));
		attributes.put(IMarker.PRIORITY, new Integer(IMarker.PRIORITY_HIGH));
		
		int line = ctx.getLineNumber();
		// A line of 0 or less means the position is unknown; the marker then has no line or
		// character range.
		if(line > 0) {
			attributes.put(IMarker.LINE_NUMBER, new Integer(line));
			
			int charStart = ctx.getCharNumber();
			if (charStart >= 0 )
			{
				// This converts the error column to a document offset: column 5 on a line starting
				// at offset 40 gives 44.
				int offset = CoreUtilities.getOffsetAtLine( nfp, line - 1 );
				charStart = charStart + offset - 1;
				
				int count = ProEditorUtilities.getCharCount( nfp );
				// The marker covers two characters (44 to 46), clamped to the document length; if
				// the clamp leaves nothing, one character before the end is marked.
				int charEnd = charStart+2;
				if ( charEnd > count )
				{
					// If you are at the end of the file adjust it. This gets settings that are way 
					// off and adjusts back into range.
					charEnd = count;
				}
				if (charStart >= charEnd)
				{
					// This is for the situation where you are all the way at the end of line (The last
					// non-whitespace char on the line. Note that we have already corrected for the case
					// where you are at the end of the document.
					charStart = charEnd-1;
				}
				
				attributes.put(IMarker.CHAR_START, new Integer(charStart));
				attributes.put(IMarker.CHAR_END, new Integer(charEnd));
			}
		}


		WorkspaceJob job = new WorkspaceJob("Add compile error marker"){
			public IStatus runInWorkspace(IProgressMonitor monitor)
			throws CoreException
			{
				// A file in the workspace gets the marker itself, so its editors show the error too;
				// another file's marker goes on the workspace root.
				IFile file = WorkspaceUtilities.getWorkspaceFileByOSPath(nfp);
				IMarker marker = file != null ? file.createMarker("com.cyroro.idldt.core.ui.marker.IDLCompileErrorMarker")
						: WorkspaceUtilities.createProblemMarker(nfp, "com.cyroro.idldt.core.ui.marker.IDLCompileErrorMarker");
				if (file != null) {
					// the Problems view names a workspace file itself
					attributes.remove("org.eclipse.ui.views.markers.path");
					attributes.remove("org.eclipse.ui.views.markers.name");
				}
				marker.setAttributes(attributes);				
				updateProblemsView();							
				return Status.OK_STATUS;

			}			
		};
		// The marker rule on the workspace root orders this job with other marker changes. As a
		// system job it does not appear in progress UI.
		ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(root);
		job.setSystem(true);
		job.setRule(rule);
		job.schedule();
		
		// Show the Problems view
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				IDLViewUtilities.highlightView("org.eclipse.ui.views.ProblemView",true);
			}
		});
		
		updateProblemMarkers();
	}

	/**
	 * Tells the Problems view that it needs to be refreshed.
	 */
	public static void updateProblemsView()
	{
		
		final IWorkbench wb = PlatformUI.getWorkbench();		
		// Called from a workspace job, so the widget work is posted to the UI thread.
		wb.getDisplay().asyncExec( new Runnable(){
			public void run()
			{				
				IWorkbenchWindow window;
				IWorkbenchPage page;
				IViewPart view;
				IViewSite viewSite;
				
				if (
						(window = wb.getActiveWorkbenchWindow()) != null && 
						(page = window.getActivePage()) != null && 
						(view = page.findView("org.eclipse.ui.views.ProblemView")) != null &&
						(viewSite = view.getViewSite()) != null) { 					                    
					// Assumes the Problems view's selection provider is the internal
					// MarkersTreeViewer.
					MarkersTreeViewer tv = (MarkersTreeViewer) viewSite.getSelectionProvider();                    
					tv.getTree().update();
					tv.getTree().setRedraw(true);  
				}				
			}
		});
						
	}


	/**
	 * Updates the problem decorations for the current compile errors.
	 */
	public void updateProblemMarkers()
	{
		ProblemsLabelDecorator.update();
	}


	private IDLVariableEditor _variableEditor = new IDLVariableEditor();
	
	@Override
	public IDLVariableEditor getVariableEditor(){
		return _variableEditor;
	}

	/**
	 * Removes the compile error markers of a file that has just been compiled.
	 * @param nativeFilePath filename using either forward or backslash path separators
	 */
	public void alertCompileFile(String nativeFilePath)
	{		
		// Returns null for files outside the workspace; only the root-marker pass below applies
		// then.
		IFile f = WorkspaceUtilities.getWorkspaceFileByOSPath(nativeFilePath);
		if(f != null) {
			try {
				f.deleteMarkers("com.cyroro.idldt.core.ui.marker.IDLCompileErrorMarker",true,IResource.DEPTH_ZERO);
			} catch(CoreException e) {
				// Can't do it.
			}
			WorkspaceUtilities.clearProblemMarkerCache( nativeFilePath );
		}

		final String filePath = nativeFilePath;
		
		final IResource root = ResourcesPlugin.getWorkspace().getRoot();
		if ( root != null )
		{						
			WorkspaceJob job = new WorkspaceJob("Delete errors for newly compiled file"){
				public IStatus runInWorkspace(IProgressMonitor monitor)
				throws CoreException
				{
					// Only markers of exactly this type that sit on the root itself are searched,
					// not those on files.
					IMarker []errors = root.findMarkers("com.cyroro.idldt.core.ui.marker.IDLCompileErrorMarker",
							false,IResource.DEPTH_ZERO);
					boolean hadError = false;
					for(int i=0;i<errors.length;++i) {
						IMarker curr = errors[i];
						String path = curr.getAttribute("EXTERNAL_FILE_PATH","");
						// Markers are matched by the EXTERNAL_FILE_PATH attribute, compared with
						// StringUtils.equalsWindowsIgnoreCase.
						if(StringUtils.equalsWindowsIgnoreCase(path, filePath)) {
							WorkspaceUtilities.deleteProblemMarker(curr);
							hadError = true;
						}
					}
					// Update the current file
					if (hadError)
						ProblemsLabelDecorator.update();										
					return Status.OK_STATUS;

				}			
			};
			ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(root);
			job.setSystem(true);
			job.setRule(rule);
			job.schedule();
					
		}						
	}
	
	/**
	 * Called before the process actually goes away.  Exits the IDE.
	 */
	public void handleDeathHint() {
		IDLDTCorePlugin.performIDEExit(0);
	}
	
	/**
	 * Called when IPS detects that the IDL process has gone away.
	 * Unless suppressed, an error dialog is shown; the IDE is then exited.
	 */
	public void handleIDLProcessGone()
	{
		if(!UIPlugin.isSuppressFatalDialogSet()) {
			IModalDialogInfo info = new IModalDialogInfo(){
	
				public String getMessage()
				{
					return Messages.IDLProcessGoneText;
				}
	
				public String getTitle()
				{
					return Messages.IDLProcessGoneTitle;
				}
	
				public int getSeverity()
				{
					return 2;
				}
	
				public boolean isQuestion() {
					return false;
				}
				
				public boolean hasCancel() {
					return false;
				}
				
			};
			ModalResponseRunnable runnable = new ModalResponseRunnable(info);
			// Blocks until the dialog is dismissed, so the IDE exits only afterwards.
			PlatformUI.getWorkbench().getDisplay().syncExec(runnable);
		}
		IDLDTCorePlugin.performIDEExit(0);
	}
	
	public void handleHelpTopic(final String topic)
	{
		// Posted asynchronously so the calling thread is not held while help opens.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			public void run()
			{
				IDLHelpUtilities.helpTopic(topic);			
			}				
		});		
	}

	/**
	 * Called when the working directory changes.  Updates the filter paths for
	 * opening local files and for the editor, and the status bar.
	 * @param workingDir New working directory.
	 */
	public void handleWorkingDirChanged(String workingDir)
	{
		OpenLocalFileAction.setFilterPath(workingDir);
		ProEditor.setFilterPath(workingDir);
		IDLConsoleViewer.updateStatusBarWorkingDirectory(workingDir);
	}
	
	/**
	 * Called when the IDL process has been reset; notifies the profiler.
	 */
	public void handleReset()
	{
		ProfilerStartAction.handleReset();		
	}
}
