/*
 * Runs the plug-in's startup on the display thread and listens for four named notifications from
 * the IPS proxy that drive the workbench. earlyStartup turns off dialog help at once and posts the
 * rest of the startup as one runnable. That runnable prepares the debug UI, console, preferences
 * and filter paths, and then stops early if no workbench window is active. Otherwise it installs
 * the GUI handler, adds a File menu group marker, starts the file-open listener thread and the
 * context manager, and finally registers the four listeners. Each listener handler returns 1 at
 * once and, except the profiler one, defers its workbench work to the display thread.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.IDLNotifyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.internal.ui.GUIHandler;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.profiler.ProfilerView;
import com.cyroro.jdml.ips.IDLVariable;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

public class EarlyStartup implements IStartup 
{

    /**
     * Raises the main shell and, if the first variable holds a view id, opens that view in the
     * active page; a null or empty id only raises the shell.
     */
    IDLNotifyListener idlNotifyWorkbenchFocus = new IDLNotifyListener("IDLWorkbenchFocus") {
    	public long handleIDLNotification(IDLVariable firstVar, IDLVariable secondVar)
    	{
            IWorkbench wb = PlatformUI.getWorkbench();
            wb.getDisplay().asyncExec(new Runnable() {
            	public void run() {
					Shell shell = UIPlugin.getShell();
					if (shell != null)
					{
						if ("win32".equalsIgnoreCase(Platform.getOS()))
						{
							// On Windows, minimize and restore the shell
							// to bring it to the front
							if (!shell.getMinimized())
								shell.setMinimized(true);
							shell.setMinimized(false);						
						}
						else
						{
							// Off Windows a minimized shell is only restored; on both branches
							// forceActive then asks for keyboard focus.
							if (shell.getMinimized())
								shell.setMinimized(false);
						}
						shell.forceActive();
					}
					// The variable is read inside the runnable, so its value is taken when the
					// display thread runs this, not when the notification arrives.
					String viewID = firstVar.getString();
					if ((viewID == null) || (viewID.length() == 0))
						return;
					IWorkbenchPage page = UIPlugin.getActivePage();
					if (page == null)
						return;
					try {
						page.showView(viewID);
					} catch (PartInitException e) {
						e.printStackTrace();
					}
            	}
            });
    		// The 1 is returned before the runnable runs, so it says nothing about whether
    		// showView succeeded.
    		return 1;
    	}
    };

    /**
     * Opens the native file named by the first variable; a second variable of exactly "default"
     * forces the plain text editor id, any other value lets IDLEditorUtilities choose the editor.
     */
    IDLNotifyListener idlNotifyOpenFile = new IDLNotifyListener("IDLOpenFile") {
	   	public long handleIDLNotification(final IDLVariable firstVar, final IDLVariable secondVar)
		{
	           IWorkbench wb = PlatformUI.getWorkbench();
	            wb.getDisplay().asyncExec(new Runnable() {
	            	public void run() {
	                	String fileName = firstVar.getString();
	                    // The path is passed in portable form to the open call but shown in OS
	                    // form in the error message.
	                    final IPath path = new Path(fileName);
	                    IEditorPart iep = null; 
	                    String secondString = secondVar.getString();
	                    boolean defaultEditor = "default".equals(secondString);
	                    if (defaultEditor)
	                        iep = IDLEditorUtilities.openNativeFileInEditor(path.toPortableString(), "org.eclipse.ui.DefaultTextEditor");
	                    else
	                    	iep = IDLEditorUtilities.openNativeFileInEditor(path.toPortableString());
	                    if (iep == null)
	                    {

	                        // A second asyncExec queues the error dialog behind the current
	                        // runnable rather than opening it while that runnable is still
	                        // running.
	                        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
								public void run() {
								    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								    	com.cyroro.idldt.ui.Messages.UIPlugin_ErrorOpeningFile,
								    	com.cyroro.idldt.ui.Messages.UIPlugin_ErrorOpeningFile + ": " + path.toOSString());
									}
	                       	});
	                    }
	            	}
	            });
				
				return 1;
		}
    };

    /**
     * Forces keyboard focus into the console's text widget, but only when the console view exists
     * in the active page and is already the active part; otherwise nothing happens.
     */
    IDLNotifyListener idlNotifyActivateConsole = new IDLNotifyListener("IDLActivateConsole" ) {
    	public long handleIDLNotification(IDLVariable firstVar, IDLVariable secondVar)
    	{
            IWorkbench wb = PlatformUI.getWorkbench();
            wb.getDisplay().asyncExec(new Runnable() {
            	public void run() {
            		IWorkbenchWindow window;
            		if ((window = wb.getActiveWorkbenchWindow()) != null) {
            			IWorkbenchPage page;
            			IViewPart view;
            			if ((page = window.getActivePage()) != null) {
            				if ((view = page.findView("com.cyroro.idldt.console.IDLConsoleView")) != null) {
            		            IViewSite viewSite;
            					if ((viewSite = view.getViewSite()) != null) {
            						if (page.getActivePart() == viewSite.getPart()) {
            						    StyledText text = IDLConsoleViewer.get().getTextWidget();
            				            text.forceFocus();
            						}
            					}
            				}
            			}
            		}
            	}
            });			
			
    		return 1;
    	}
    };
	
    IDLNotifyListener idlNotifyProfilerRefresh = new IDLNotifyListener("IDLProfilerRefresh" ) {
    	public long handleIDLNotification(IDLVariable firstVar, IDLVariable secondVar)
    	{
			// Unlike the other handlers, the refresh is called on the notifying thread with no
			// asyncExec.
			ProfilerView.refresh();
			
    		return 1;
    	}
    };
	
	public void earlyStartup() {
		
		IWorkbench workbench = PlatformUI.getWorkbench();
		
        workbench.getDisplay().asyncExec(new Runnable() {
        	public void run() {
               
                /* Set our private strings */
                org.eclipse.debug.internal.ui.elements.adapters.Messages.VariableColumnPresentation_3 = Messages.UIPlugin_Type;

        		/* 
        		 * Force the debug UI plug-in to start up before the rest of the UI.
        		 */
        		DebugUIPlugin.getDefault();

        		UIPlugin.getDefault().showConsole();
        		UIPlugin.getDefault().initializeDefaultPluginPreferences();

                // Initialize the filter path
                ProEditor.setFilterPath(null);
                
                UIPlugin.getDefault().hackEclipseVMSetting();
                UIPlugin.getDefault().turnOffEclipseGUI();
                
                IDLProductizer.doPostStartupWork();
                
                IWorkbenchWindow wWin = UIPlugin.getActiveWorkbenchWindow();
                // Without an active window the GUI handler, menu marker, listener thread, context
                // manager and all four notification listeners are never set up.
                if (wWin == null)
                    return;
                
                    IPS.proxy().setGUIHandler(new GUIHandler());
                    
					/*
					 * Add an "open.ext" group marker after "new.ext" in the File menu.
					 */
					WorkbenchWindow ww = (WorkbenchWindow)wWin;
					// The cast to the internal WorkbenchWindow gives access to the menu bar
					// manager, which the public window interface does not expose.
					MenuManager mm = (MenuManager)ww.getMenuBarManager();
					IMenuManager fileMenu = mm.findMenuUsingPath("file"); //$NON-NLS-1$
					if (fileMenu != null)
					{
                        // Contributions that name the "open.ext" group then appear right after the
                        // "new.ext" entries of the File menu.
                        fileMenu.insertAfter("new.ext", new GroupMarker("open.ext")); //$NON-NLS-1$ //$NON-NLS-2$
					}
									
				
                /* Start thread that listens for file open requests */
                UIPlugin.getDefault().startFileOpenListenThread();		
                
                // The context manager's constructor hooks into the active window, so it has to
                // come after the window check above.
                UIPlugin.setContextManager(new IDLContextManager());
                
                
				UIPlugin.getDefault().addInitialEditorsToDOM();
				UIPlugin.getDefault().setInitialFilterPath();
				

				// The listeners are registered last, after the GUI handler and context manager
				// they may rely on have been created.
				IPS.proxy().addIDLNotifyListener(idlNotifyWorkbenchFocus);
				IPS.proxy().addIDLNotifyListener(idlNotifyOpenFile);
				IPS.proxy().addIDLNotifyListener(idlNotifyActivateConsole);
				IPS.proxy().addIDLNotifyListener(idlNotifyProfilerRefresh);
				
        	}
        });

        // Disable dialog help
        TrayDialog.setDialogHelpAvailable(false);
	} 
	
}
