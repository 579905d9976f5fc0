/*
 * Eclipse plug-in activator for an IDL development environment that adapts the stock workbench and
 * reacts to the IDL session. At start it registers a workspace listener that deletes markers of
 * moved or deleted .pro files and refreshes a problems label decorator after builds. It then calls
 * serverReady at once, or registers so the IDL server calls it once ready; serverReady creates a
 * default project, publishes the IDL version as system properties and sets up macros. Other
 * members strip Eclipse menus, toolbars, action sets, views' items and property pages, some
 * through listeners that repeat the removals whenever a menu opens. Static accessors share the
 * instance, the first window, its page and shell, and static fields share the active part and the
 * editors added to the DOM at startup.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.idldt.core.projects.IIDLProjectManager;
import com.cyroro.idldt.macros.MacrosManager;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.util.PlatformSupport;
import com.cyroro.idldt.util.WorkspaceUtilities;
import com.cyroro.jdml.ips.IDLVariable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.internal.ui.actions.EditLaunchConfigurationAction;
import org.eclipse.debug.internal.ui.sourcelookup.EditSourceLookupPathAction;
import org.eclipse.debug.internal.ui.sourcelookup.LookupSourceAction;
import org.eclipse.debug.internal.ui.views.launch.LaunchView;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.internal.provisional.action.IToolBarContributionItem;
import org.eclipse.jface.internal.provisional.action.IToolBarManager2;
import org.eclipse.jface.internal.provisional.action.ToolBarContributionItem2;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.CBanner;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IPluginContribution;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.internal.ActionSetContributionItem;
import org.eclipse.ui.internal.ActionSetMenuManager;
import org.eclipse.ui.internal.CoolBarToTrimManager;
import org.eclipse.ui.internal.PluginActionContributionItem;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.actions.HelpContentsAction;
import org.eclipse.ui.internal.dialogs.PropertyPageContributorManager;
import org.eclipse.ui.internal.dialogs.RegistryPageContributor;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.internal.registry.ViewDescriptor;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.ui.views.IViewDescriptor;
import org.eclipse.ui.views.IViewRegistry;
import org.osgi.framework.BundleContext;

public class UIPlugin extends AbstractUIPlugin implements ServerReadyListener {

	protected static final String COM_RSI_IDLDT_UI_TOOLBAR_DEBUG_TOOLS = "com.cyroro.idldt.ui.toolbar.debugTools";
	/**
	 * Base of the local file-open port; startFileOpenListenThread adds a per-user number below
	 * 1000, so for example uid 299 listens on 51299.
	 */
	final int BEGIN_LISTEN_PORT = 51000;
	protected CoolBarImageMgr m_coolBarImageMgr;
	/**
	 * Set by the part listener in hookPartListenersToPartService on every activation; null until a
	 * part has been activated after that hook is installed.
	 */
	static IWorkbenchPart m_activePart;	
	/**
	 * System property that hackEclipseVMSetting fills with the Java binary location when it is
	 * empty or absent.
	 */
	public static final String PROP_ECLIPSE_VM = "eclipse.vm"; //$NON-NLS-1$

	// Plug-in ID
	public static final String ID_PLUGIN = "com.cyroro.idldt.core.ui";

	// Perspectives
	public static final String ID_IDL_PERSPECTIVE = "com.cyroro.idldt.ui.IDLPerspective";

	// Views
	public static final String ID_COMMANDHISTORY_VIEW = "com.cyroro.idldt.ui.views.CommandHistoryView";
	public static final String ID_IDL_CONSOLE_VIEW = "com.cyroro.idldt.console.IDLConsoleView";
	public static String ID_PRO_EDITOR = "com.cyroro.idldt.proeditor.ProEditor";
	public static final String ID_PROFILER_VIEW = "com.cyroro.idldt.ui.views.ProfilerView";
	
	public static final String TOGGLE_COMMENT_ACTION = "com.cyroro.idldt.ui.commands.Coding.ToggleComment";
	
	public static final String ID_NEW_UNTITLED_PRO_WIZARD = "com.cyroro.idldt.core.ui.newUntitledProWizard";
	public static final String ID_NEW_PROJECT_WIZARD = "com.cyroro.idldt.core.ui.newProjectWizard";

	public static final String ID_RUN_CONTEXT = "com.cyroro.idldt.ui.runContext";
	public static final String ID_COMMAND_LINE_CONTEXT = "com.cyroro.idldt.ui.cmdLineContext";
	public static final String ID_COMMAND_LINE_SUSPEND_CONTEXT = "com.cyroro.idldt.ui.cmdLineSuspend";
	public static final String ID_PRO_EDITOR_CONTEXT = "com.cyroro.idldt.ui.proEditorContext";
	
	public static final String ID_IDL_PART_PREFIX = "com.cyroro.idldt";

	private static UIPlugin plugin;		// The shared instance

	/**
	 * Stores the context manager in the static field read by getContextManager; it stays null
	 * until this is called.
	 */
	public static void setContextManager(IDLContextManager contextManager) {
		m_contextManager = contextManager;
	}
	
	// Empties the debug action set toolbar and removes the debug run menu items.
	public static void removeDebugActionSet() {
		IDLContextManager.ensureDebugView();
		// Coolbar and menu widgets are touched on the UI thread, so the work is posted with
		// asyncExec instead of being done on the caller's thread.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				CoolBarToTrimManager coolBarManager = (CoolBarToTrimManager)UIPlugin.getCoolBarManager();
				if (coolBarManager == null)
					return;
				// Each lookup below returns early when its piece is missing, so the method does
				// nothing before the debug action set's toolbar exists.
				IContributionItem cbItem = coolBarManager.find("org.eclipse.debug.ui.debugActionSet");
				if (cbItem == null)
					return;
				ToolBarContributionItem ti = (ToolBarContributionItem)cbItem;
				ToolBarManager tbm = (ToolBarManager)ti.getToolBarManager();
				if (tbm == null)
					return;
				// Empties the toolbar but keeps its coolbar entry; update(true) forces the widget
				// to redraw without the removed items.
				tbm.removeAll();
				tbm.update(true);
				IWorkbenchWindow wWin = UIPlugin.getActiveWorkbenchWindow();
				WorkbenchWindow ww = (WorkbenchWindow)wWin;
				IMenuManager mm = ww.getMenuBarManager();
				if (mm != null)
					UIPlugin.removeRunMenuItems(mm);
			}
		});
	}

	public static final String ID_SHIFT_LEFT_ACTION = "com.cyroro.idldt.ui.actions.Coding.ShiftLeft";
	public static final String ID_SHIFT_RIGHT_ACTION = "com.cyroro.idldt.ui.actions.Coding.ShiftRight";

	public static final String SHOW_TEXT_ON_TOOLBAR = "IdlDTPlugin-Show-Text-On-Toolbar";
	public static final String SMALL_ICONS_ON_TOOLBAR = "IdlDTPlugin-Small-Icons-On-Toolbar";
	public static final String PROP_COOLBAR_VISIBLE = "IdlDTPlugin-Coolbar-Visible";

	/**
	 * Stays null until serverReady creates the detector, so callers of the getter must handle null
	 * before the IDL server is ready.
	 */
	private static IDLPathCollisionDetector m_pathCollisionDetector = null;
	public static IDLPathCollisionDetector getPathCollisionDetector() {
		return m_pathCollisionDetector;
	}
	
	/**
	 * The constructor.
	 */
	public UIPlugin() {
		super();
		// Records the instance that getDefault returns; stop resets it to null, so static helpers
		// that use it work only while the bundle is active.
		plugin = this;
	}

	private IResourceChangeListener _workspaceResourceChangeListener;
	/**
	 * Workspace the change listener is attached to; its root is also the scope of the marker
	 * scheduling rule used by the deletion jobs.
	 */
	Workspace _workspace;

	/**
	 * Enabled when the com.cyroro.idldt.core.ui/debug option equals "true", ignoring case.
	 */
	public static final boolean IS_DEBUGGING = "true" //$NON-NLS-1$
	.equalsIgnoreCase(Platform.getDebugOption("com.cyroro.idldt.core.ui/debug")); //$NON-NLS-1$
	
	/**
	 * Editor inputs whose files were added to the DOM at startup without an instantiated editor;
	 * created lazily, and each entry is consumed by editorAddedOnStartup.
	 */
	static Vector<IEditorInput> m_AddedToDOM;
	/**
	 * Shared context manager set through setContextManager and read through getContextManager.
	 */
	static IDLContextManager m_contextManager;

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public synchronized void start(BundleContext context) throws Exception {
		super.start(context);
		
		// The internal Workspace type is needed here only because the field is typed that way; the
		// listener below uses its root.
		_workspace = (Workspace) ResourcesPlugin.getWorkspace();
		_workspaceResourceChangeListener = new IResourceChangeListener() {

			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				IResourceDelta delta = event.getDelta();
				if (null != delta) {
					// Only a root delta of kind CHANGED is walked; other kinds skip the visitor
					// but still reach the POST_BUILD check below.
					switch (delta.getKind()) {
					case IResourceDelta.CHANGED:
						IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {
							@Override
							public boolean visit(IResourceDelta d) {
								IResource resource = d.getResource();
								if (resource instanceof IFile) {
									IPath p = resource.getFullPath();

									if (!WorkspaceUtilities.endsWithPro(p.lastSegment())) {
										return false;
									}

									// A non-null moved-to path means the file left this location,
									// so markers stored under its old absolute path are deleted.
									IPath movedToPath = d.getMovedToPath();
									if (null != movedToPath) {
										URI uri = resource.getLocationURI();
										if (null != uri) {
											// The location URI is decoded to a file-system path so
											// it matches the path string WorkspaceUtilities uses
											// as the marker key; for example a space encoded as
											// %20 becomes a space again.
											String path = URLDecoder.decode(uri.getRawPath());
											File f = new File(path);
											String fullFromPath = f.getAbsolutePath();
											
											Collection<IMarker> markersToUpdate = WorkspaceUtilities.getMarkersAsCollection(fullFromPath, IMarker.MARKER);
											if (markersToUpdate.size() > 0) {
												// Markers are deleted in a separate workspace job,
												// because the workspace is locked against changes
												// while resource change listeners run.
												WorkspaceJob job = new WorkspaceJob("Remove markers for moved file") { //$NON-NLS-1$

													@Override
													public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
														Iterator<IMarker> iter = markersToUpdate.iterator();
														while (iter.hasNext()){
															IMarker marker = iter.next();
															WorkspaceUtilities.deleteProblemMarker(marker);
														}
														return Status.OK_STATUS;
													}
												};
												
												// The marker rule on the workspace root keeps the
												// job from running while other marker changes in the
												// workspace hold conflicting rules; setSystem hides
												// the job from the progress UI.
												ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(_workspace.getRoot());
												job.setSystem(true);
												job.setRule(rule);
												job.schedule();												
											}
										}
									} else if (d.getKind() == IResourceDelta.REMOVED && (d.getFlags() & IResourceDelta.MOVED_TO) == 0) {
										URI uri = resource.getLocationURI();
										if (null != uri) {
											File f = new File(URLDecoder.decode(uri.getPath()));
											String fullPath = f.getAbsolutePath();
											Collection<IMarker> markersToRemove = WorkspaceUtilities.getMarkersAsCollection(fullPath, IMarker.MARKER);
											final Collection<IMarker> finalMarkersToRemove = markersToRemove;
											if (finalMarkersToRemove.size() > 0) {
												WorkspaceJob job = new WorkspaceJob("Delete markers") { //$NON-NLS-1$

													@Override
													public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
														Iterator<IMarker> iter = finalMarkersToRemove.iterator();
														while (iter.hasNext()){
															IMarker marker = iter.next();
															WorkspaceUtilities.deleteProblemMarker(marker);
														}
														return Status.OK_STATUS;
													}
												};
												
												ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(_workspace.getRoot());
												job.setSystem(true);
												job.setRule(rule);
												job.schedule();
											}
										}
									}
								}
								return true;
							}							
						};

						try {
							delta.accept(visitor);
						} catch (CoreException e) {
							e.printStackTrace();
						}						
						break;
					}
				}

				// After a build the problems label decorator is refreshed on the UI thread, since
				// this listener can run on a background thread; a disposed display skips the
				// refresh.
				if (event.getType() == IResourceChangeEvent.POST_BUILD) {
					Display display= PlatformUI.getWorkbench().getDisplay();
					if (null != display && !display.isDisposed()) {
						display.asyncExec(new Runnable() {
							public void run() {
								PlatformUI.getWorkbench().getDecoratorManager().update("com.cyroro.idldt.ui.problemsLabelDecorator");
							}
						});						
					}					
				}
			}
		};
		// The listener receives pre-delete, post-build and post-change events; only the post-build
		// type and CHANGED deltas lead to any work.
		_workspace.addResourceChangeListener(_workspaceResourceChangeListener, IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.POST_BUILD | IResourceChangeEvent.POST_CHANGE);		
	
		synchronized(this) {
			// The check and the registration run under the plugin's lock, which serverReady also
			// takes, so serverReady runs now when the server is already initialized or later
			// through the listener.
			if( IPS.proxy().isInitialized()) {
				serverReady();
			}
			else
				IPS.proxy().addServerReadyListener(this);
		}
	}

	public static IWorkbenchPart getActiveWorkbenchPart() {
		// Returns the part last recorded by the part listener; may be null or refer to a part that
		// has since closed.
		return m_activePart;
	}
	
	/**
	 * Sets the eclipse vm property to the Java binary location when it has
	 * not been set, so that launch configurations can be created.
	 */
	void hackEclipseVMSetting() {
		// Applies only in the IDL workbench product, and an empty property string is treated the
		// same as an unset one.
		if( IDLDTCorePlugin.isIDLWorkbenchProduct()) {
			String vmProp = System.getProperty( PROP_ECLIPSE_VM );
			if( vmProp == null || vmProp.equals("")) {
				String javaBin = PlatformSupport.getJavaBinLocation();
				System.setProperty(PROP_ECLIPSE_VM, javaBin);
			}
		}
	}
	
	private static boolean m_isPerspectiveBarOn = true;
	public synchronized static void turnOffPerspectiveBar() {
		
		// The flag makes the method a one-shot; the early returns below leave it set to true, so a
		// call made before a window exists can be retried.
		if( !m_isPerspectiveBarOn)
			return;
		
		IWorkbench wb = plugin.getWorkbench();
		if( wb == null )
			return;
		
		if( wb.getWorkbenchWindows() == null )
			return;
		
		if( wb.getWorkbenchWindows().length == 0 )
			return;
		
		// Only the first workbench window is changed, through its shell's CBanner children.
		WorkbenchWindow wbw = (WorkbenchWindow) wb.getWorkbenchWindows()[0];
		Shell shell = wbw.getShell();
		Control[] kids = shell.getChildren();
		for( Control c : kids ) {
			
			if (c instanceof CBanner) {
				CBanner banner = (CBanner)c;
				Control []kids2 = banner.getChildren();
				// The banner's second child is hidden, and the banner is made simple with a zero
				// right width so no space is left for it; a banner with one child only gets the
				// size changes.
				if( kids2.length > 1 ) {
					Control c2 = kids2[1];
					c2.setVisible(false);
				}
				banner.setSimple(true);
				banner.setRightMinimumSize(new Point(0, 0));
				banner.setRightWidth(0);
			}
		}
		m_isPerspectiveBarOn = false;
	}

	/**
	 * This routine gets the IDL version, and the IDL build date, and uses
	 * the values to form system properties.
	 */
	void setIDLVersion() {

		String varname = "_idlidetempvar_";
		// Builds an IDL statement that stores release and build date joined by ';' in a temporary
		// variable, for example a release of 8.0 gives a value starting with "8.0;".
		String cmd = varname + "=!version.release+';'+!version.build_date";
		IPS_Access.get().IPS_ExecuteString( cmd, true, false, true );
		IDLVariable var = IPS.commands().getIDLVariable(varname);
		// When the variable cannot be read the fallback " ; " splits into two single spaces, so
		// both properties are set to a space.
		String varResult = (var != null) ? var.getString(): " ; ";
		// the temporary variable is not the user's, so it leaves the session (and the variables view)
		IPS.commands().queueSilentExecuteString("delvar, " + varname, false, true);
		// The value must contain a ';' so that split yields the two elements read below.
		String[] s = varResult.split(";");
		// Strip a trailing ".0" from the release
		if( s[0].endsWith(".0")) {
			// Removes the last two characters, so a release "8.0" becomes "8"; a release such as
			// "8.1" is left as is.
			s[0] = s[0].substring(0, s[0].length() - 2);
		}
		// Set these as system properties so that the help system and such can have access to the IDL version.
		System.setProperty("IDL_VERSION", s[0]);
		System.setProperty("IDL_BUILD", s[1]);
	}
	
	void turnOffEclipseGUI() {
		
		// Outside the IDL workbench product the stock GUI is left untouched.
		if( !IDLDTCorePlugin.isIDLWorkbenchProduct() )
			return;
		
		// Coolbar changes are made first; everything after depends on the menu bar, and a missing
		// File menu stops the method before any menu change.
		coolBarCustomizations();

		IWorkbenchWindow wWin = UIPlugin.getActiveWorkbenchWindow();
		WorkbenchWindow ww = null;
		if( wWin instanceof WorkbenchWindow ) {
			ww = (WorkbenchWindow)wWin;
		}
		if( ww == null )
			return;

	    IMenuManager mm = ww.getMenuBarManager();
		
		if (mm != null) {
			
			IMenuManager fileMenu = mm.findMenuUsingPath("file");
			if( fileMenu == null )
				return;
			hookToFileMenuAboutToShow( mm );
			hookToHelpMenuAboutToShow( mm );

			// Now it's time to remove several expendable actionset groups
			String []actionSetIds = { "org.eclipse.debug.ui.launchActionSet",
					"org.eclipse.ui.externaltools.ExternalToolsSet",					  
					"org.eclipse.debug.ui.profileActionSet",
					"org.eclipse.debug.ui.launchActionSet" };
			// The action sets are removed from the registry, so later windows and perspective
			// switches do not bring them back.
			removeActionSets(actionSetIds);

			hookPartListenersToPartService();
			
			IMenuManager projMenu = mm.findMenuUsingPath("project");
			projMenu.remove( "buildClean" );
			projMenu.remove( "buildAutomatically" );

			// Find all the internal MenuManagers and handle them individually
			IContributionItem[] items = projMenu.getItems();
			// Walks a snapshot array of the Project menu, so removing action-set submenus during
			// the loop does not disturb the iteration.
			for (int i=0; i<items.length; i++){
				if ( items[i] instanceof ActionSetMenuManager ) {
					ActionSetMenuManager mmgr = (ActionSetMenuManager)items[i];
					projMenu.remove(mmgr);
				}
			}

			IMenuManager editMenu = mm.findMenuUsingPath("edit");
			editMenuCustomizations(editMenu);

			IMenuManager winMenu = mm.findMenuUsingPath("window");
			windowMenuCustomizations(winMenu);
			
			IMenuManager helpMenu = mm.findMenuUsingPath("help");
			helpMenuCustomizations(helpMenu);
			
			// The Run menu is reached through its action-set wrapper, whose inner item is the
			// actual menu manager passed to runMenuCustomizations.
			IContributionItem runMenuActionSet = mm.find( "org.eclipse.ui.run" );
			ActionSetContributionItem asci = (ActionSetContributionItem)runMenuActionSet;
			IMenuManager runMenu = (IMenuManager)asci.getInnerItem();
			runMenuCustomizations(runMenu);
			
			// The ids below are handed to IDLProductizer, which takes them out of the workbench
			// menus.
			IDLProductizer.deleteMenuItems( new String[] {
					"org.eclipse.debug.ui.actions.ToggleMethodBreakpoint",
					"org.eclipse.debug.ui.actions.ToggleLineBreakpoint",
					"org.eclipse.debug.ui.actions.ToggleWatchpoint",
					"org.eclipse.debug.ui.actions.SkipAllBreakpoints",
					"org.eclipse.debug.ui.actions.OpenDebugConfigurations",				
					"org.eclipse.debug.internal.ui.actions.DebugWithConfigurationAction",
					"org.eclipse.debug.internal.ui.actions.DebugHistoryMenuAction",
					"org.eclipse.debug.ui.actions.OpenRunConfigurations",
					"org.eclipse.debug.internal.ui.actions.RunWithConfigurationAction",
					"org.eclipse.debug.internal.ui.actions.RunHistoryMenuAction",										
					"org.eclipse.debug.ui.actions.DebugLast",
					"org.eclipse.debug.ui.actions.RunLast",
					"org.eclipse.debug.ui.actions.ToggleStepFilters",
					"org.eclipse.ui.externaltools.ExternalToolMenuDelegateMenu",
					"org.eclipse.ui.edit.text.openLocalFile",
		    } );
		
			// remove the search command that is added to the search dialog, but not in the menu
			IDLProductizer.deleteMenuItem( "org.eclipse.search.OpenFileSearchPage" );
			
			IDLProductizer.deleteViewToolbarItems( "org.eclipse.debug.ui.DebugView",
					new String[]{ "org.eclipse.debug.ui.debugview.toolbar.removeAllTerminated",
								  "org.eclipse.debug.ui.debugview.toolbar.disconnect",
								  "org.eclipse.debug.ui.debugview.toolbar.dropToFrame",
								  "org.eclipse.debug.ui.actions.ToggleStepFilters" } );
			
			IDLProductizer.deleteViewContextMenuItems( "org.eclipse.debug.ui.VariableView",
					new String[]{ "org.eclipse.debug.ui.ConfigureColumnsAction",
								  "org.eclipse.jdt.debug.ui.actions.WatchAction" } );
			
			IDLProductizer.deleteViewToolbarItems( "org.eclipse.debug.ui.VariableView",
					new String[]{ "org.eclipse.debug.ui.ToggleObjectBrowsersAction",
								  "org.eclipse.debug.ui.ShowTypesAction" } );

			IDLProductizer.deleteViewToolbarItems( "org.eclipse.debug.ui.BreakpointView",
					new String[]{ "org.eclipse.debug.ui.ShowSupportedBreakpointsAction" } );
			
			// Runs after all menu, toolbar and view changes above have been requested.
			IDLProductizer.doPreStartupWork();
		}
	}

	void coolBarCustomizations() {
		// Returns silently when the window is not the internal WorkbenchWindow type, since the
		// coolbar manager is only reachable through it.
		ICoolBarManager coolBarManager = UIPlugin.getCoolBarManager();
		if (coolBarManager == null)
			return;
		
		coolBarRemoveUnwantedButtons( coolBarManager );
		coolBarRemoveBuildAllAndKeepOff( coolBarManager );
		ToolBarContributionItem2 tbci = (ToolBarContributionItem2)coolBarManager.find("org.eclipse.ui.workbench.file");
		ToolBarManager tbm = (ToolBarManager) tbci.getToolBarManager();
		// does not make sense for idl
		tbm.remove("print");
		tbm.update(true);
	}

	protected IContributionItem[] m_originalItems;
	
	/**
	 * This is available for those who would really like to restore the general eclipse look.  For an easy
	 * way to access it either create some kind of command to call the routine, and/or attach the command
	 * to some button or menu item.
	 */
	@SuppressWarnings("deprecation")
	protected void restoreCoolBarOriginalOrder() {
		CoolBarToTrimManager cbm = (CoolBarToTrimManager) UIPlugin.getCoolBarManager();
		// Puts back the item array held in m_originalItems and then lets ToolBarImageMgr resize
		// the coolbar.
		cbm.setItems(m_originalItems);
		ToolBarImageMgr.finalCoolbarResize();
	}
	
	public static final String COOL_ORDER = "coolItemsOrder";
	public static final String COOL_WRAP_INDICES = "coolWrapIndices";	
		
	@SuppressWarnings("deprecation")
	protected void restoreCoolBarOrderFromPreferences() {
		try {
			
			CoolBarToTrimManager cbm = (CoolBarToTrimManager) UIPlugin.getCoolBarManager();
			
			Preferences prefs = getDefault().getPluginPreferences();
			String order = prefs.getString(COOL_ORDER);
			// The order preference is a colon-separated list of coolbar ids, for example "a:b:c"
			// gives three ids; ids that the coolbar does not know are skipped.
			String []ids = order.split(":");
			
			ArrayList<IContributionItem> items = new ArrayList<IContributionItem>();
			for( String id : ids ) {
				IContributionItem item = cbm.find( id );
				if( item != null ) items.add(item);
			}
			
			// add in the wrapping.
			String wrap = prefs.getString(COOL_WRAP_INDICES);
			// With no wrap preference the method returns after collecting the items.
			if( wrap == null || wrap.equals("") )
				return;
			String []wi = wrap.split(":");
			
			if( wi.length > 0 ) {
				int []indices = new int[ wi.length ];
				int i = 0;
				for( String s : wi ) {
					// Each colon-separated entry must be an integer, for example "0:2" gives 0 and
					// 2; a non-numeric entry raises NumberFormatException, which is printed by the
					// catch below.
					indices[i++] = Integer.parseInt(s);
				}
				cbm.refresh();
				return;
			}
				
		}
		catch( NumberFormatException nfe ) {
			nfe.printStackTrace();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

	}
	
	public static ICoolBarManager getCoolBarManager() {
		IWorkbenchWindow wWin = UIPlugin.getActiveWorkbenchWindow();
		// A null window or a window of another type gives null, so every caller must check the
		// result.
		if( !(wWin instanceof WorkbenchWindow) )
			return null;

		WorkbenchWindow ww = (WorkbenchWindow)wWin;
		ICoolBarManager coolBarManager = ww.getCoolBarManager2();
		return coolBarManager;
	}

	
	private void coolBarRemoveUnwantedButtons(
			ICoolBarManager coolBarManager) {
		// Each id is removed only when present, through coolBarRemoveId, which also empties its
		// toolbar first.
		coolBarRemoveId(coolBarManager, "org.eclipse.search.searchActionSet"); //Search
		coolBarRemoveId(coolBarManager, "org.eclipse.debug.ui.launch.toolbar"); //Launch
		coolBarRemoveId(coolBarManager, "org.eclipse.debug.ui.main.toolbar"); //debug_toolbar 
		
		//Navigate and remove
		IContributionItem cbItem = coolBarManager.find("org.eclipse.ui.workbench.file");
		IToolBarContributionItem toolBarItem = (IToolBarContributionItem)cbItem;
		IToolBarManager toolBarManager = toolBarItem.getToolBarManager();
		
		// find may return null; removeItem then does nothing.
		IContributionItem ci = toolBarManager.find("newWizardDropDown");
		// An id the stock platform does not put on the tool bar is skipped.
		removeItem(toolBarManager, ci);
		ci = toolBarManager.find("com.cyroro.idldt.ui.actions.run.runProject");
		removeItem(toolBarManager, ci);
		// update(true) applies the removals to the widget; without it the buttons would stay
		// visible until the next refresh.
		toolBarManager.update(true);
				
		cbItem = coolBarManager.find("org.eclipse.ui.workbench.navigate");
		toolBarItem = (ToolBarContributionItem)cbItem;
		toolBarManager = toolBarItem.getToolBarManager();
		ci = toolBarManager.find("org.eclipse.ui.edit.text.gotoNextAnnotation");
		removeItem(toolBarManager, ci);
		ci = toolBarManager.find("org.eclipse.ui.edit.text.gotoPreviousAnnotation");
		removeItem(toolBarManager, ci);
		ci = toolBarManager.find("org.eclipse.ui.edit.text.gotoLastEditPosition");
		removeItem(toolBarManager, ci);
		ci = toolBarManager.find("org.eclipse.ui.window.pinEditor");
		removeItem(toolBarManager, ci);
		toolBarManager.update(true);
	}

	/** Removes and disposes the item, where the tool bar holds it. */
	private static void removeItem(IContributionManager manager, IContributionItem ci) {
		// The item returned by remove is disposed so its widget and resources go away with it.
		if (ci != null)
			manager.remove(ci).dispose();
	}

	protected void helpMenuCustomizations(IMenuManager helpMenu) {
		// remove "dynamic help" from help menu
		helpMenu.remove("dynamicHelp");
		
		// replace Help Contents with one that opens the IDL help contents
		IContributionItem[] items = helpMenu.getItems();
		// Loops over a snapshot array, so items can be removed while iterating.
		for (IContributionItem item : items) {
		    String winMenuItemId = item.getId();
            if (winMenuItemId != null && winMenuItemId.equalsIgnoreCase("helpContents")) {
                // The replacement keeps the stock action's class and the id "helpContents", but
                // its run opens the IDL help contents topic instead.
                HelpContentsAction helpContentsAction = new HelpContentsAction() {
                    public void run() {
                        IDLHelpUtilities.helpTopic("HELP_CONTENTS");
                    }
                };
                helpContentsAction.setId("helpContents");
                helpMenu.remove(item);
                // helpSearch is the anchor for this insertion, which is why helpSearch is removed
                // only after the loop.
                helpMenu.insertBefore("helpSearch", helpContentsAction);
            } else if (winMenuItemId != null && winMenuItemId.equalsIgnoreCase("org.eclipse.update.ui.updateMenu")) {
            	helpMenu.remove(item);
            } 
		}
		helpMenu.remove("helpSearch");
		// These three items are removed only when found, so a workbench without them is not
		// affected.
		IContributionItem tipsAndTricksItem = helpMenu.findUsingPath("tipsAndTricks");
		if (null != tipsAndTricksItem) {
		    helpMenu.remove(tipsAndTricksItem);
		}
		IContributionItem cheatItem = helpMenu.findUsingPath("org.eclipse.ui.cheatsheets.actions.CheatSheetHelpMenuAction");
		if (null != cheatItem) {
		    helpMenu.remove(cheatItem);
		}
		IContributionItem checkForUpdates = helpMenu.findUsingPath("org.eclipse.equinox.p2.ui.sdk.update");
		if (null != checkForUpdates) {
		    helpMenu.remove(checkForUpdates);
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void editMenuCustomizations(IMenuManager editMenu) {
		editMenu.remove("bookmark");
		editMenu.remove("addTask");

		IWorkbenchWindow ww = UIPlugin.getActiveWorkbenchWindow();
		if( !(ww instanceof WorkbenchWindow) )
			ww = null;

		if( ww != null ) {
			WorkbenchWindow wbw = (WorkbenchWindow)ww;
			IMenuManager mm = wbw.getMenuBarManager();
			IContributionItem []items = mm.getItems();
			for( IContributionItem item2 : items ) {
				// Remove the search menu from the menu bar,
				// move "Search" to the end of the edit menu
				// and change the image for it.
				if( item2 instanceof ActionSetContributionItem) {
					ActionSetContributionItem asci = (ActionSetContributionItem)item2;
					IContributionItem inner_item = asci.getInnerItem();
					if( "org.eclipse.search.searchActionSet".equalsIgnoreCase(asci.getActionSetId())) {
						IContributionItem search = null;
						if( inner_item instanceof MenuManager ) {
							MenuManager mm2 = (MenuManager)inner_item;
							search = mm2.remove( "org.eclipse.search.OpenSearchDialog");
						}
						if( inner_item instanceof ActionSetMenuManager ) {
							ActionSetMenuManager actionSetMgr = (ActionSetMenuManager)inner_item;
							search = actionSetMgr.remove( "org.eclipse.search.OpenSearchDialog");
						}
						mm.remove( item2 );
						if( search != null ) {
							// The removed item is an action-set wrapper around an
							// ActionContributionItem, whose action receives the IDL search image
							// for normal and hover state and a derived disabled image.
							ActionSetContributionItem asci1 = (ActionSetContributionItem)search;
							ActionContributionItem aci = (ActionContributionItem)asci1.getInnerItem();
							Image image = ToolBarImageMgr.getImageForActionId("com.cyroro.idldt.ui.actions.search", true);
							Image disabledImage = ToolBarImageMgr.getDisabledImage(image);
							aci.getAction().setImageDescriptor( ImageDescriptor.createFromImage(image));
							aci.getAction().setHoverImageDescriptor( ImageDescriptor.createFromImage(image));
							aci.getAction().setDisabledImageDescriptor(ImageDescriptor.createFromImage(disabledImage));
							// The search item joins the Edit menu's find.ext group.
							editMenu.appendToGroup( "find.ext", search );
						}
					}
				}
				// If Navigate menu is still present, add Forward/Backward
				// to Edit menu
				else if( "navigate".equalsIgnoreCase(item2.getId()) ) {
					IMenuManager mm2 = (IMenuManager)item2;
					// The history actions are wrapped in new ActionContributionItem objects,
					// because the items just removed from Navigate are not reused; the same
					// IAction instances keep working.
					IContributionItem back = mm2.remove("backardHistory");
					ActionContributionItem back_aci = (ActionContributionItem) back;
					ActionContributionItem back_copy = new ActionContributionItem(back_aci.getAction());
					editMenu.appendToGroup( IWorkbenchActionConstants.MB_ADDITIONS, back_copy );
					IContributionItem forward = mm2.remove("forwardHistory");
					ActionContributionItem forward_aci = (ActionContributionItem) forward;
					ActionContributionItem forward_copy = new ActionContributionItem(forward_aci.getAction());
					editMenu.appendToGroup( IWorkbenchActionConstants.MB_ADDITIONS, forward_copy );						
				}
			}
		}
		
		// A second pass over a fresh item array, taken after the changes above, removes the
		// Navigate menu and the quick search action set.
		if( ww != null ) {
			WorkbenchWindow wbw = (WorkbenchWindow)ww;
			IMenuManager mm = wbw.getMenuBarManager();
			IContributionItem []items = mm.getItems();
			for( IContributionItem item2 : items ) {
				// Now we just removed navigate menu because it does nothing for IDL.
				if( "navigate".equalsIgnoreCase(item2.getId()) ) {
					IMenuManager mm2 = (IMenuManager)item2;
					mm.remove(mm2);
					mm.update(true);
				}

				// finally remove the quick search action set
				if( item2 instanceof ActionSetContributionItem ) {
					ActionSetContributionItem tempActSetContItem = (ActionSetContributionItem)item2;
					if ( "org.eclipse.text.quicksearch.actionSet".equalsIgnoreCase(
							tempActSetContItem.getActionSetId()) ) {
						ActionSetContributionItem mm2 = (ActionSetContributionItem)item2;
						mm.remove(mm2);
						mm.update(true);
						// The loop stops after the quick search action set is removed, so any item
						// after it is not checked for Navigate.
						break;
					}
				}
			}
		}
	}
	
	protected void windowMenuCustomizations( IMenuManager winMenu ) {
		// Stock Window menu entries that open windows, editors or manage perspectives and action
		// sets are removed by id.
		winMenu.remove("newEditor");
		winMenu.remove("openNewWindow");
		winMenu.remove("savePerspective");
		winMenu.remove("closePerspective");
		winMenu.remove("closeAllPerspectives");
		winMenu.remove("shortcuts");
		winMenu.remove("editActionSets");
		
		
		// put in all of our own views in this order
		IViewRegistry reg = WorkbenchPlugin.getDefault().getViewRegistry();

		// Each entry becomes a Show View command item; inserting each before "perspective" in turn
		// keeps them in the order listed here.
		String []viewIDs = new String[] {
			"org.eclipse.debug.ui.BreakpointView"
			,"com.cyroro.idldt.HierarchyView"
			,ID_COMMANDHISTORY_VIEW
			,ID_IDL_CONSOLE_VIEW
			,"org.eclipse.ui.views.ContentOutline"
			,ID_PROFILER_VIEW
			,"org.eclipse.ui.navigator.ProjectExplorer"
			,"org.eclipse.debug.ui.VariableView"
		};

		for( int i = 0; i < viewIDs.length; i++) {
			String viewId = viewIDs[i];
			IViewDescriptor desc = reg.find(viewId);
			String label = desc.getLabel();
			// ViewCCIP carries the view's plugin and local ids so the item can be treated as a
			// plug-in contribution, such as by activity filtering.
			ViewCCIP parms = new ViewCCIP( desc, UIPlugin.getActiveWorkbenchWindow(),
					viewId,
					IWorkbenchCommandConstants.VIEWS_SHOW_VIEW, CommandContributionItem.STYLE_PUSH );
			parms.label = label;
			parms.icon = desc.getImageDescriptor();
			parms.parameters = new HashMap<String, String>();
			// The command parameter names the view to open, the same id that the item uses as its
			// own id.
			parms.parameters.put( IWorkbenchCommandConstants.VIEWS_SHOW_VIEW_PARM_ID, 
									viewId ); 
			CommandContributionItem item = new CommandContributionItem(parms);

			winMenu.insertBefore( "perspective", item );
		}
	}	

	
	@SuppressWarnings("deprecation")
	protected void runMenuCustomizations( IMenuManager runMenu ) {
		IContributionItem[] allRunMenuItems = runMenu.getItems();
		for (IContributionItem item : allRunMenuItems) {
	       String runMenuItemId = item.getId();
	       // Only the Toggle Breakpoint item gets a new image, loaded from icons/breakpoint.png in
	       // this bundle.
	       if (runMenuItemId != null && runMenuItemId.equals("org.eclipse.debug.ui.actions.ToggleBreakpoint")) {
                ActionSetContributionItem asci = (ActionSetContributionItem)item;
                ActionContributionItem aci = (ActionContributionItem)asci.getInnerItem();
                URL url = FileLocator.find(UIPlugin.getDefault().getBundle(), new Path("icons/breakpoint.png"), null);
                // An SWT Image is created from the file and then wrapped in a descriptor for the
                // action.
                Image image = ImageDescriptor.createFromURL(url).createImage();
                aci.getAction().setImageDescriptor( ImageDescriptor.createFromImage(image));
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The superclass stops first; then the listener added in start is removed and preferences
		// are saved before the shared instance is cleared.
		super.stop(context);
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.removeResourceChangeListener(_workspaceResourceChangeListener);
		
		plugin.savePluginPreferences();
		plugin = null;
	}
	
	protected void initializeDefaultPluginPreferences() {
		Preferences prefs = plugin.getPluginPreferences();
		// Defaults: text shown on the toolbar, large icons, and the coolbar visible.
		prefs.setDefault(SHOW_TEXT_ON_TOOLBAR, true);
		prefs.setDefault(SMALL_ICONS_ON_TOOLBAR, false);
		prefs.setDefault(PROP_COOLBAR_VISIBLE, true);
	}

	/**
	 * Returns the shared instance.
	 */
	public static UIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
	    // Optional.get throws NoSuchElementException when the bundle has no image at the path, so
	    // callers must pass a path that exists.
	    Optional<ImageDescriptor> id = ResourceLocator.imageDescriptorFromBundle("com.cyroro.idldt.core.ui", path);
		return id.get();
	}

	/**
	 * Returns the workbench's first workbench window
	 *
	 * @return the workbench window
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
			IWorkbenchWindow window= null;
			try {
				// The first window is returned, not necessarily the focused one; any exception,
				// such as a null getDefault after stop, is printed and gives null.
				IWorkbenchWindow[] windows= getDefault().getWorkbench().getWorkbenchWindows();
				if (windows != null && windows.length > 0) {
					window= windows[0];
				}
			} catch (Exception e) {
				e.printStackTrace();
				window= null;
			}	
		return window;
	}	

	/**
	 * Returns the active page of the workbench window
	 *
	 * @return the active page
	 */
	
	public static IWorkbenchPage getActivePage() {
		IWorkbenchPage page= null;
				
		try {
			IWorkbenchWindow window= getActiveWorkbenchWindow();
			if (window != null) {
				// The page comes from the first window; a missing window or an exception gives
				// null.
				page= window.getActivePage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			page= null;
		}

		return page;
	}
	
	public static Shell getShell() {
		Shell shell= null;
				
		try {
			// A missing window causes a NullPointerException here, which is caught, so the result
			// is null.
			shell= getActiveWorkbenchWindow().getShell();
		} catch (Exception e) {
			e.printStackTrace();
			shell= null;
		}
		
		return shell;
	}
	

	/*
	 * utilitiy routine - get the status line manager for the current page
	 */
	public static IStatusLineManager getStatusLineManager() {
		IStatusLineManager statusLineManager = null;

		IWorkbenchPage activePage = getActivePage();
		if (activePage != null) {
			IWorkbenchPart activePart = activePage.getActivePart();
			// The manager comes from the active part's site; with no page, or a part that is
			// neither a view nor an editor, null is returned.
			if (activePart instanceof IViewPart) {
				statusLineManager = ((IViewPart) activePart).getViewSite().getActionBars().getStatusLineManager();
			} 
			else if (activePart instanceof IEditorPart) {
				statusLineManager = ((IEditorPart) activePart).getEditorSite().getActionBars().getStatusLineManager();
			}
		}
		return statusLineManager;
	}


	public static IDLContextManager getContextManager() {
		return m_contextManager;
	}


	void addInitialEditorsToDOM() { 
		// The window is read on the UI thread; the DOM work then runs on its own thread so waiting
		// for the page and server does not block the UI.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchWindow workbenchWindow = getActiveWorkbenchWindow();
				new EditorDOMAdder( workbenchWindow ).start();
			}
		} );
	}
	
	private class EditorDOMAdder extends Thread {
		
		private IWorkbenchWindow m_workbenchWindow;

		public EditorDOMAdder( IWorkbenchWindow window ) {
			m_workbenchWindow = window;
		}
		
		public void run() {
			
			if( m_workbenchWindow == null )
				return;
			
	  		IWorkbenchPage page = m_workbenchWindow.getActivePage();
	  		IIPSProxy idl = IPS.proxy();
	  		// Polls every 100 ms until both the page and the IPS proxy are available; an interrupt
	  		// is printed and the polling continues.
	  		while( page == null || idl == null ) {
	  			try { Thread.sleep(100); } catch ( InterruptedException e ) { e.printStackTrace(); }
	  			page = m_workbenchWindow.getActivePage();
	  			idl = IPS.proxy();
	  		}
	  
	  		addEditorsToDOM(page, idl);
		}

		private void addEditorsToDOM(IWorkbenchPage page, IIPSProxy idl) {
			IIDLProjectManager projectManager = idl.getProjectManager();
			// Without a project manager no editors are added and the method returns.
			if (projectManager == null) {
				return;
			}
			
			IIDLDOMManager domManager = projectManager.getDOMManager();	
			IEditorReference[] editorRefs = page.getEditorReferences();
	
			for (int i = 0; i < editorRefs.length; i++) {
				try {
					IEditorInput ei = editorRefs[i].getEditorInput();
					if( IDLEditorUtilities.doesFileExist(ei)) {
						// getEditor(false) does not restore the editor, so it is null for editors
						// not yet created; only ProEditors report wasAddedToDOM.
						IEditorPart e = editorRefs[i].getEditor(false);
						ProEditor editor = (e instanceof ProEditor)?(ProEditor)e: null;
						// A file is added when no editor instance exists or the ProEditor has not
						// been added yet; files that do not exist are skipped.
						if (editor == null || !editor.wasAddedToDOM()) {
							Object f = IDLEditorUtilities.getEditorsFile(ei); 
							domManager.addEditor(f);
							if( editor == null ) {
								if( m_AddedToDOM == null )
									m_AddedToDOM = new Vector<IEditorInput>();
								// Inputs added without an editor instance are recorded so the
								// editor, once created, can learn through editorAddedOnStartup
								// that its file is already in the DOM.
								m_AddedToDOM.add(ei);
							}
						}
					}
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			}
		}
	}

	void setInitialFilterPath() {
		IWorkspace wk = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = wk.getRoot();
		// With no projects nothing is set; otherwise the first project's file-system location
		// becomes the editor's filter path.
		IProject[] projects = root.getProjects();
		if( projects == null || projects.length == 0 )
			return;
		
		IProject proj = projects[0];
		
		ProEditor.setFilterPath( proj.getLocation().toOSString());
	}
	
	@SuppressWarnings("unchecked")
	protected void removeUnwantedProjectPropertyPages() {
		IWorkspace wk = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = wk.getRoot();
		IProject[] projects = root.getProjects();
		if( projects == null || projects.length == 0 )
			return;
		
		IProject proj = projects[0];
		PropertyPageContributorManager m = PropertyPageContributorManager.getManager();
	    // Contributors are looked up for the first project only and then unregistered for
	    // java.lang.Object, so the three pages leave every object's property dialog.
	    Collection<?> c = m.getApplicableContributors(proj);
	    Iterator<?> iterator = c.iterator();
	    while( iterator.hasNext() ) {
	    	RegistryPageContributor contributor = (RegistryPageContributor) iterator.next();
	    	String pageId = contributor.getPageId();
	    	if( pageId.equals("org.eclipse.debug.ui.properties.defaultLaunchConfigurations") ||
	    		pageId.equals("org.eclipse.ltk.ui.refactoring.property.page") ||
	    		pageId.equals("org.eclipse.ui.externaltools.propertypages.BuilderPropertyPage")) {
	    			m.unregisterContributor(contributor, "java.lang.Object");
	    	}
	    }
	}

	protected void hookToFileMenuAboutToShow( IMenuManager mm) {
		IMenuManager fileMenu = mm.findMenuUsingPath("file");

	    // The listener runs every time the File menu is about to open, so the two ids are removed
	    // again if they reappear.
	    fileMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				String []ids = { "org.eclipse.ui.openLocalFile", "move" };
				IDLProductizer.seekAndDestroy(manager, ids);
			}
		});

		// now get rid of some commands
		IContributionItem [] items = fileMenu.getItems();
		for( IContributionItem item : items ) {
			// The New submenu and the line delimiter item are removed from the current items; a
			// snapshot array allows removal during the loop.
			if( item instanceof ActionSetMenuManager && "New".equalsIgnoreCase(item.getId())) {
				fileMenu.remove(item);
			}
			else if( item instanceof ActionSetContributionItem && "converstLineDelimitersTo".equalsIgnoreCase(item.getId())) {
				fileMenu.remove(item);
			}
		}
		fileMenu.remove("org.eclipse.e4.ui.importer.openDirectory.menu");
		fileMenu.remove("save");
		fileMenu.remove("move");
		fileMenu.remove("revert");
	}
	
	protected static void removeRunMenuItems( IMenuManager mm) {
		// Debug control item ids from the Run menu, handed to IDLProductizer.seekAndDestroy on the
		// given menu manager.
		String []ids = new String[] {
			"org.eclipse.debug.ui.actions.Terminate",
			"org.eclipse.debug.ui.actions.Suspend",
			"org.eclipse.debug.ui.actions.Resume",
			"org.eclipse.debug.ui.actions.StepInto",
			"org.eclipse.debug.ui.actions.ToggleStepFilters",
			"org.eclipse.debug.ui.actions.DropToFrame",
			"org.eclipse.debug.ui.actions.StepReturn",
			"org.eclipse.debug.ui.actions.StepOver",
			"org.eclipse.debug.ui.actions.toolbar.Disconnect",
			"org.eclipse.debug.ui.actions.Suspend",
			"org.eclipse.debug.ui.actions.Resume"
		};
		IDLProductizer.seekAndDestroy(mm, ids);
	}
	
	protected void hookToHelpMenuAboutToShow( IMenuManager mm) {
		IMenuManager helpMenu = mm.findMenuUsingPath("help");

	    // Runs at each opening of the Help menu, passing the captured Help menu with the id to
	    // seekAndDestroy.
	    helpMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				String []ids = { "org.eclipse.team.svn.ui.menu.help" };
				IDLProductizer.seekAndDestroy(helpMenu, ids);
			}
		});

	}
	
	protected void addKeyboardAcceleratorForProjectBuild( Menu menu ) {
		/* Finds the "Build Project" menu item and, if present, gives it the
		 * Ctrl+B accelerator and the matching accelerator text.
		 */
		MenuItem [] items = menu.getItems();		
		// Searches from the last item backwards and stops at the first match, so only one item is
		// changed.
		for( int i = items.length - 1; i >= 0; i-- ) {
			String itemId = items[i].getText();
			// The match is on the visible text, so after the first change the text ends with a tab
			// and the accelerator, for example "&Build Project\tCtrl+B", and later calls no longer
			// match it.
			if( "&Build Project".equalsIgnoreCase(itemId) ) {
				// the keyboard accelerator is given
				int keyCode = org.eclipse.jface.action.LegacyActionTools.convertAccelerator("Ctrl+B"); //$NON-NLS-1$
				items[i].setAccelerator(keyCode);
				String accelText = org.eclipse.jface.action.LegacyActionTools.convertAccelerator(keyCode);
				items[i].setText( itemId + "\t" + accelText ); //$NON-NLS-1$
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	protected static void removeActionSets( String[] actionSetIds ) {
		
		ActionSetRegistry reg = WorkbenchPlugin.getDefault().getActionSetRegistry();
		IActionSetDescriptor[] actionSets = reg.getActionSets();
		// Each registered action set is compared with every given id; a match is hidden, its
		// extension removed from the registry, and the inner loop ends.
		for( int i = 0; i < actionSets.length; i++ ) {
			for( int j = 0; j < actionSetIds.length; j++ ) {
				if( actionSets[i].getId().equals(actionSetIds[j]) ) {
					IExtension ext = actionSets[i].getConfigurationElement().getDeclaringExtension();
					actionSets[i].setInitiallyVisible(false);
					reg.removeExtension(ext, new Object [] {actionSets[i]});
					break;
				}
			}
		}
	}

	
	/**
	 * Hooks to the launch view context menu: adds the skip action to the step return
	 * group and removes unwanted debug view items.
	 */
	protected void hookToLaunchViewContextMenuAboutToShow() {
		IWorkbenchPage page = getActivePage();
		if (page == null)
			return;
		IViewPart view = page.findView("org.eclipse.debug.ui.DebugView");
		// The debug view is cast to LaunchView; when the view is not open the method returns.
		LaunchView lview = (LaunchView) view;
		
		if( lview == null )
			return;

		List<?> mm_list = lview.getContextMenuManagers();
		// Only the first context menu manager of the view is hooked.
		IMenuManager lvContextMenu = (IMenuManager)mm_list.get(0);

		// The field remembers the menu already hooked, so activating the view again does not add a
		// second listener to the same menu.
		if( m_hookedToLaunchViewContextMenu == lvContextMenu )
			return;
		
		m_hookedToLaunchViewContextMenu = lvContextMenu;
		
		lvContextMenu.addMenuListener( new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				IWorkbenchWindow workbenchWindow = getActiveWorkbenchWindow();
				WorkbenchWindow applicationWindow = (WorkbenchWindow)workbenchWindow;
			    IMenuManager menuManager = applicationWindow.getMenuBarManager();
			    // The listener needs the Run menu action set; without it no item is added or
			    // removed.
			    IContributionItem ci = menuManager.findUsingPath("org.eclipse.ui.run");
			    if( ci != null ) {
				    ActionSetContributionItem asci = (ActionSetContributionItem)ci;
			    	ActionSetMenuManager asmm = (ActionSetMenuManager)asci.getInnerItem();
			    	IContributionItem[] sb = asmm.getItems();
			    	for( int i = 0; i < sb.length; ++i ) {
			    		// The Skip action from the Run menu is appended to the view's step return
			    		// group, so the same action appears in both menus.
			    		if (sb[i].getId().equals("com.cyroro.idldt.ui.actions.run.skip")) {
			    			ActionSetContributionItem ascii = (ActionSetContributionItem)sb[i];
			    			PluginActionContributionItem paci = (PluginActionContributionItem) ascii.getInnerItem();
			    			IAction action = paci.getAction();
			    			manager.appendToGroup("stepReturnGroup", action);
			    			break;
			    		}
			    	}

			    	String []ids = {
						"org.eclipse.debug.ui.debugview.toolbar.dropToFrame",
						"org.eclipse.debug.ui.actions.ToggleStepFilters",
						"org.eclipse.debug.ui.debugview.toolbar.disconnect",
						"org.eclipse.debug.ui.debugview.popupMenu.removeAllTerminated",
						"org.eclipse.debug.ui.debugview.popupMenu.relaunch",
						"org.eclipse.debug.ui.debugview.popupMenu.terminateAndRemove",
						"org.eclipse.debug.ui.debugview.popupMenu.terminateAll",	
						"org.eclipse.debug.ui.debugview.popupMenu.terminateAndRelaunch",
			    	};
			    	IDLProductizer.seekAndDestroy(manager, ids);
						    	
					// Items found by their action class are removed as well, in addition to the
					// ids removed just above.
					IContributionItem ici = IDLProductizer.find(manager,LookupSourceAction.class);
					manager.remove(ici);

					ici = IDLProductizer.find(manager,EditLaunchConfigurationAction.class);
					manager.remove(ici);
					
					ici = IDLProductizer.find(manager,EditSourceLookupPathAction.class);
					manager.remove(ici);
			    }
			}
		});
	}
	
	protected IMenuManager m_hookedToLaunchViewContextMenu = null;
	
	protected void hookPartListenersToPartService() {
		PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
			public void run() {

				// Posted to the UI thread; when the workbench or its active window is missing, no
				// listener is added.
				if( PlatformUI.getWorkbench() == null ||
						PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null ) {
					return;
				}
					
				IPartService partService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService();
				
				if( partService != null ) {
					partService.addPartListener(new IPartListener() {
	
						// Every activation updates m_activePart; activating the debug view or a
						// common navigator also installs their context menu hooks.
						public void partActivated(IWorkbenchPart part) {
							m_activePart = part;
							if( part instanceof LaunchView ) {
								hookToLaunchViewContextMenuAboutToShow();
							}
							else if (part instanceof CommonNavigator) {
								hookToProjectPropertiesAboutToShow();
							}
						}
	
						public void partBroughtToTop(IWorkbenchPart part) {
						}
	
						public void partClosed(IWorkbenchPart part) {
						}
	
						public void partDeactivated(IWorkbenchPart part) {
						}
	
						public void partOpened(IWorkbenchPart part) {
						}
					});
				}
			}
		});
	}
	
	protected void hookToProjectPropertiesAboutToShow() {
		IWorkbenchPage page = getActivePage();
		if (page == null)
			return;
		IViewPart view = page.findView("org.eclipse.ui.navigator.ProjectExplorer");
		// When the Project Explorer is open, a listener on its tree menu runs at each display of
		// that menu.
		CommonNavigator cn = (CommonNavigator)view;
		if( cn != null ) {
			CommonViewer cv = cn.getCommonViewer();
			Menu menu = cv.getTree().getMenu();
			menu.addMenuListener(new MenuListener() {
				public void menuHidden(MenuEvent e) {
				}
				public void menuShown(MenuEvent e) {
					// Each time the menu is shown the unwanted property pages are unregistered and
					// the build accelerator is applied.
					removeUnwantedProjectPropertyPages();
					addKeyboardAcceleratorForProjectBuild( menu );
				}
			} );
		}
	}

	

	private void coolBarRemoveBuildAllAndKeepOff(
		ICoolBarManager coolBarManager) {
		// The following handles the problem of removing "build all" and keeping it off the toolbar
		
		//Remove Build All from the coolbar
		IContributionItem cbItem = coolBarManager.find("org.eclipse.ui.workbench.file");
		IToolBarContributionItem toolBarItem = (IToolBarContributionItem)cbItem;
		IToolBarManager2 toolBarManager = (IToolBarManager2)toolBarItem.getToolBarManager();

		// The id is captured by the listener below, which removes the build item whenever the
		// toolbar fires a property change.
		String buildId = "build";
		IContributionItem ci = toolBarManager.find(buildId);
		if( ci != null ) {
			toolBarManager.remove(ci).dispose();
			toolBarManager.update(true);
		}

		// Add a change listener to the ToolBarManager, so when it changes, if "Build All" is back, blow it away.
		toolBarManager.addPropertyChangeListener( new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				// The event source is the toolbar manager the listener was added to; the item is
				// removed and disposed each time it appears again.
				IToolBarManager2 tbm2 = (IToolBarManager2)event.getSource();
				IContributionItem cii = tbm2.find(buildId);
				if( cii != null ) {
					tbm2.remove(cii).dispose();
					tbm2.update(true);
				}
			}
		} );
	}

	static void coolBarRemoveId( ICoolBarManager coolBarManager, String id ) {
		IContributionItem ci = coolBarManager.find(id);
		if( ci != null ) {
			IToolBarContributionItem tbci = (IToolBarContributionItem)ci;
			IToolBarManager toolBarManager = tbci.getToolBarManager();
			// The inner toolbar is emptied before its coolbar entry is removed and disposed. Its items
			// keep it as parent (stock JFace forgets it on removal): an action set's item from another
			// set's toolbar, such as Skip All Breakpoints, has its parent updated at each perspective switch.
			IContributionItem[] items = toolBarManager.getItems();
			toolBarManager.removeAll();
			for (IContributionItem item : items)
				item.setParent(toolBarManager);
			coolBarManager.remove(ci).dispose();
			coolBarManager.update(true);
		}
	}

	private class FileOpenConnectionHandler implements Runnable {	
		ServerSocket m_serverSocket;
		
		public FileOpenConnectionHandler( ServerSocket ss ) {
			m_serverSocket = ss;
		}
		
		public void run() {

			// Accepts connections in a loop until the thread is interrupted; an exception from one
			// connection is printed and the loop continues.
			while( !Thread.interrupted() ) {
				
				try {
					Socket clientSocket = m_serverSocket.accept();
					
					// only accept connections from the local host
					InetAddress inetAddress = clientSocket.getInetAddress();
					byte []address = inetAddress.getAddress();
					if( address.length == 4 &&
							address[0] == 127 && 
							address[1] == 0 &&
							address[2] == 0 &&
							address[3] == 1 ) {

						BufferedReader in = new BufferedReader( 
								new InputStreamReader( clientSocket.getInputStream() ) );
						String inputLine;
						while ((inputLine = in.readLine()) != null) {
							// Every received line is a file name; double quotes are removed, so
							// "C:\a b.pro" with quotes becomes C:\a b.pro, and the file is opened
							// in an editor on the UI thread.
							final String filename = inputLine.replaceAll("\"", "");
							PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
								public void run() {
							        IDLEditorUtilities.openNativeFileInEditor( filename );
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected int getUID() {
		
		int uid = 0;
		// On Windows the number is a hash of the user name: for "ab" the bytes 97 and 98 give 97,
		// then 97*33+98 = 3299.
		if( PlatformSupport.isWindows() ) {
			// derive a number from the user name
			String strUser = System.getProperty("user.name");
			if( strUser != null && strUser.length() > 0 ) {
				byte []bytes = strUser.getBytes();
				for( int i = 0; i < bytes.length; ++i ) {
					// The int can overflow and bytes can be negative, so uid may end up negative,
					// and the remainder below then lies between -999 and 0.
					uid = 33 * uid + bytes[i];
				}
			}
		}
		else {
			// Run "id -u" to get the numeric user id
			try {
				String [] cmd = new String[2];
				cmd[0] = "id";
				cmd[1] = "-u";
				// On other systems the output of id -u, for example "1001", is read to the end of
				// the stream and parsed; a parse or I/O failure leaves uid at 0.
				Process process = Runtime.getRuntime().exec(cmd);
				InputStream in = process.getInputStream();
				StringBuffer sb = new StringBuffer(512);
				int ch;
				while ( (ch = in.read()) != -1 )
					sb.append((char)ch);
				String sUID = sb.toString().trim();
				uid = Integer.parseInt(sUID);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Provide for a sufficiently large "user id" range
		uid = uid % 1000;
		return uid;
	}
	
	protected void startFileOpenListenThread() {

		// Runs only on Windows and Mac.
		if( !( PlatformSupport.isWindows() || PlatformSupport.isMac() ) )
			return;
		
		try {

			int userId = getUID();
			int listen_port = BEGIN_LISTEN_PORT + userId;
			
			// If the port is already bound, for example by another instance for the same user, the
			// exception is ignored and no listener starts.
			ServerSocket ss = new ServerSocket( listen_port );
			FileOpenConnectionHandler handler = new FileOpenConnectionHandler( ss );
			Thread listenThread = new Thread( handler );
			listenThread.start();
		} catch (Exception e) {
			// failures are ignored
		}
		
	}

	public static boolean editorAddedOnStartup( IEditorInput ei ) {
		if( m_AddedToDOM == null )
			return false;
		// Returns true at most once per recorded input, because a match is removed from the
		// vector.
		if( m_AddedToDOM.contains( ei ) ) {
			m_AddedToDOM.remove(ei);
			return true;
		}
		return false;
	}

	private static final String SUPPRESS_FATAL_ERROR_DIALOG = "suppressFatalErrorDialog";
	
	public static boolean isSuppressFatalDialogSet() {
		// Any value of the system property, including an empty string, turns the suppression on.
		if( System.getProperty(SUPPRESS_FATAL_ERROR_DIALOG) != null )
			return true;
		return false;
	}

	
	public void selectProjExplorerProjectIfNecessary() {
		// Posted to the UI thread because it can be called from the default project job.
		PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
			public void run() {
				
				IWorkbenchPage page = getActivePage();
				if (page == null)
					return;
				IViewPart view = page.findView("org.eclipse.ui.navigator.ProjectExplorer");
				CommonNavigator cn = (CommonNavigator)view;
				if( cn != null ) {
					CommonViewer cv = cn.getCommonViewer();
					Tree tree = cv.getTree();
					// When the Project Explorer has tree items, the first item's data is selected
					// and revealed.
					if( tree.getItemCount() > 0 ) {
						TreeItem ti = tree.getItem(0);
						Object o = ti.getData();
						cv.setSelection( new StructuredSelection(o), true );
					}
				}

			}
		});
	}

	
	public synchronized void serverReady() {
		// put the check on the creation of the project in a job
		Job job = new Job("Creating Default Project") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				IDLProjectNature.createDefaultProjectIfNecessary();
				selectProjExplorerProjectIfNecessary();
				return Status.OK_STATUS;
			}
		};
		job.setPriority(Job.SHORT);
		job.setSystem(true);
		job.schedule();

		// The IDL version properties are set and the path collision detector created before macros
		// are initialized.
		setIDLVersion();
		m_pathCollisionDetector = new IDLPathCollisionDetector();
        // init the macros manager
        IPS.commands().queueSilentExecuteString("_$tmpfile=(App_User_Dir_Query('','pref',/restrict_idl,/restrict_family))[0]", false, true);
        IDLVariable idlVar = IPS.commands().getIDLVariable("_$tmpfile");
        // Without the variable the macros manager is not initialized.
        if (idlVar != null) {
            String result = idlVar.getString() + MacrosManager.FILE_SEP + "macros.ini";
            IPS.commands().queueSilentExecuteString("delvar, _$tmpfile", false, true);
            final String pathToIniFile = result; 
            // The !DIR system variable is read along with the ini path and both are passed to the
            // macros manager on the UI thread.
            final String bangDir = IPS.commands().getIDLVariable("!DIR").getString();
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					MacrosManager.get().init(pathToIniFile, bangDir);
					MacrosManager.get().addAll();
				}
			});
        }
	}
	
	class ViewCCIP extends CommandContributionItemParameter
		implements IPluginContribution {

		private String localId;

		private String pluginId;

		public ViewCCIP(IViewDescriptor v, IServiceLocator aServiceLocator,
				String aId, String commandId, int style) {
			super(aServiceLocator, aId, commandId, style);
			// The descriptor is cast to the internal ViewDescriptor to read its local and plugin
			// ids.
			localId = ((ViewDescriptor)v).getLocalId();
			pluginId = ((ViewDescriptor)v).getPluginId();
		}
		
		public String getLocalId() {
			return localId;
		}

		public String getPluginId() {
			return pluginId;
		}
	}
	
	public void showConsole() {
		try {
			// With no active page the NullPointerException is caught, so the call does nothing, as
			// it also does when the view fails to open.
			getActivePage().showView(ID_IDL_CONSOLE_VIEW);
		} catch (PartInitException e) {
			// do nothing
		} catch (NullPointerException e) {
			// do nothing
		}
	}

	
	public static void setImageDescriptors(Action action, String relPath) {
		// Looks up icons/<relPath>.gif for the normal and hover images and icons/<relPath>_d.gif
		// for the disabled image; for example "run" uses icons/run.gif and icons/run_d.gif.
		URL url = FileLocator.find(UIPlugin.getDefault().getBundle(), new Path("icons/" + relPath + ".gif"), null);
		ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
		
		action.setHoverImageDescriptor(descriptor);
		action.setImageDescriptor(descriptor);
		
		url = FileLocator.find(UIPlugin.getDefault().getBundle(), new Path("icons/" + relPath + "_d.gif"), null);
		descriptor = ImageDescriptor.createFromURL(url);
		action.setDisabledImageDescriptor(descriptor);
	}

}
