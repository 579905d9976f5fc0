package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.actions.OpenLocalFileAction;
import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLRoutine;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;
import com.cyroro.idldt.editor.IDLEditor;
import com.cyroro.idldt.internal.ui.NonExistentProEditorInput;
import com.cyroro.idldt.internal.ui.views.IDLOutlinePage;
import com.cyroro.idldt.proeditor.actions.CodeCoverageHandler;
import com.cyroro.idldt.proeditor.actions.IndentAction;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.proeditor.utils.ProPairMatcher;
import com.cyroro.idldt.ui.IDLContextManager;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.IDLProductizer;
import com.cyroro.idldt.ui.IDLViewUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;
import com.cyroro.idldt.util.StringUtils;
import com.cyroro.idldt.util.WorkspaceUtilities;
import com.cyroro.jdml.ips.IDLVariable;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.internal.resources.Folder;
import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.ui.actions.IRunToLineTarget;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.debug.ui.actions.RunToLineHandler;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ISynchronizable;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.ITextViewerExtension8;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.CaseAction;
import org.eclipse.ui.texteditor.DefaultRangeIndicator;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.texteditor.TextEditorAction;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Besides being the editor, the instance serves as the document listener for marker and occurrence
 * upkeep, as a listener on the UI preference store (registered in init, removed in dispose), as
 * the run-to-line adapter returned by getAdapter, and as the server-ready callback for commands
 * queued before IPS was initialized.
 */
public class ProEditor extends IDLEditor 
	implements IDocumentListener, IPropertyChangeListener, IRunToLineTarget, ServerReadyListener {

	/**
	 * Public access to the protected getPreferenceStore, for callers outside the editor hierarchy.
	 */
	public IPreferenceStore getPrefStore() { return this.getPreferenceStore(); }
	
	/** Folding group id. */
	public static final String GROUP_NAME_FOLDING= "Folding";
	
	/**
	 * Marker type id for code coverage warnings, exposed as a public constant.
	 */
	public static final String IDL_CODE_COVERAGE_MARKER = "com.cyroro.idldt.ui.marker.IDLCodeCoverageWarningMarker";
	
	/**
	 * Static variable to hold the directory shown in the file dialogs.
	 * It is shared by all editors.
	 */
	static String m_filterPath;
	
	/**
	 * Shared by all editors and registered at most once. createPartControl and setFilterPath
	 * create it lazily while it is null. It stays null if no workbench window existed at that
	 * moment, so a later call tries again.
	 */
	private static ISelectionListener m_ProjectExplorerListener;
	/**
	 * Created and installed in createPartControl. getAdapter consults it only after that, because
	 * it checks for null first.
	 */
	private ProjectionSupport     m_projectionSupport;
	/**
	 * Cached projection annotation model, fetched lazily by updateFoldingStructure. A successful
	 * Save As clears it, so the next folding update takes the model from the viewer again.
	 */
	private ProjectionAnnotationModel	m_annotationModel;
	/**
	 * Built on the first IContentOutlinePage adapter request. doSetInput and the
	 * IFindReplaceTarget adapter branch keep its input equal to the editor input.
	 */
	private IDLOutlinePage	  m_outlinePage;
	/**
	 * One matcher instance is used both by the bracket painter in the decoration support and by
	 * gotoMatchingBracket. Whichever runs first creates it.
	 */
	private ProPairMatcher    m_matcher;
	/**
	 * Static, and every constructor replaces it. All ProEditors therefore hand out the target
	 * created by the most recently constructed editor.
	 */
	private static ProToggleBreakpointsTarget g_toggleBreakpointService;
	private ProEditorSourceViewerConfiguration m_SourceViewerConfiguration;
	/**
	 * Set in createSourceViewer to the same ProjectionViewer that getSourceViewer returns. Several
	 * methods read the document through it directly.
	 */
	ISourceViewer             m_viewer;
	protected InformationPresenter fInformationPresenter;
	
	/** Keeps track of whether or not we've tried to parse the folding positions yet. */
	protected boolean m_getFoldingPositionsFromDOM_ranOnce = false;

	/**
	 * The last editor context menu seen by editorContextMenuAboutToShow. The menu-shown listener
	 * added in addContextMenuListener prunes this manager.
	 */
	IMenuManager m_menuManager;
	/**
	 * Set by doSetInput once the input was handed to an active DOM manager. It is never reset to
	 * false.
	 */
	private boolean m_bAddedToDOM = false;
	/**
	 * IDL "cd" command built in init. It waits here until serverReady queues it and clears it.
	 */
	private String m_changeWorkingDirCmd;
	/**
	 * Last ".COMPILE" command from compileSavedFile. serverReady sends it when it is still set at
	 * that time.
	 */
	private String m_compileFileCmd;

	/**
	 * The annotations currently showing marked occurrences. They are kept so the next update or
	 * removal can replace exactly this set.
	 */
	Annotation [] m_OccurrenceAnnotations = null;
	/**
	 * Current occurrence search. The document listener callbacks cancel it when the text changes.
	 */
	private OccurrencesFinderJob m_OccurrencesFinderJob;
	/**
	 * Adds a folding region spanning the selected lines.
	 */
	private class DefineFoldingRegionAction extends TextEditorAction {
		public DefineFoldingRegionAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
			super(bundle, prefix, editor);
		}
		/**
		 * ProEditor.getAdapter answers ProjectionAnnotationModel through the projection support.
		 * The result is null when nothing supplies such a model, and run then does nothing.
		 */
		private IAnnotationModel getAnnotationModel(ITextEditor editor) {
			return (IAnnotationModel)editor.getAdapter(ProjectionAnnotationModel.class);
		}
		public void run() {
			ITextEditor editor= getTextEditor();			
			ISelectionProvider provider= editor.getSelectionProvider();
			ISelection selection= provider.getSelection();
			if (selection instanceof ITextSelection) {
				ITextSelection textSelection= (ITextSelection)selection;
				// An empty selection defines no region. Without this return, a caret alone would
				// fold its own line.
				if (textSelection.isEmpty())
					return;
				IAnnotationModel model= getAnnotationModel(editor);
				
				if (model != null) {
					int start_line = textSelection.getStartLine(); // line numbers are zero-based
					int end_line = textSelection.getEndLine();
					try {
						IDocumentProvider provider2 = editor.getDocumentProvider();
						IDocument document = provider2.getDocument(editor.getEditorInput());
						int offset = document.getLineOffset(start_line);
						IRegion r = document.getLineInformation(end_line);
						int endOffset = r.getOffset() + r.getLength();
						Position position= new Position(offset, endOffset-offset);
						// A bad line number leaves the model unchanged and adds no annotation.
						model.addAnnotation(new ProjectionAnnotation(), position);
					} catch (BadLocationException exception) {
						
					}
				}					
			}
		}
	};
	/**
	 * Each new editor replaces the shared toggle-breakpoints target, and a default range indicator
	 * marks the highlighted range in the ruler.
	 */
	public ProEditor() {
		super();
		g_toggleBreakpointService = new ProToggleBreakpointsTarget();
		setRangeIndicator(new DefaultRangeIndicator());
	}
	/**
	 * The configuration is created here because createPartControl later calls
	 * setAutoActivationDelayOnAssistant on it, and getTabWidth and enableContentAssistAutoInsert
	 * depend on it as well.
	 */
	protected void initializeEditor() {
		super.initializeEditor();
		m_SourceViewerConfiguration = new ProEditorSourceViewerConfiguration(this);
		setSourceViewerConfiguration(m_SourceViewerConfiguration);
	}
	
	public void refresh()
	{
		if (getViewer() == null || getViewer().getDocument() == null)
			return;
		m_viewer.invalidateTextPresentation();
		updateTodoMarkers();
		if(! m_getFoldingPositionsFromDOM_ranOnce )
			updateFoldingStructure();
	}
	
	/**
	 * Registers actions under the ids that the menu methods later look up with getAction and
	 * addAction. A renamed id here must also be renamed in editorContextMenuAboutToShow and
	 * rulerContextMenuAboutToShow.
	 */
	protected void createActions() {
		super.createActions();
		ResourceBundle bundle = ProEditorServices.getResourceBundle();
		IAction a = new TextOperationAction(bundle, "ContentAssistProposal.", this, ISourceViewer.CONTENTASSIST_PROPOSALS);
		a.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		setAction("ContentAssistProposal", a);
		
		a = new DefineFoldingRegionAction(bundle, "DefineFoldingRegion.", this);
		setAction("DefineFoldingRegion", a);

		// IndentOnTab is tied to the Tab key through its activation code. It is marked state- and
		// selection-dependent, so its enablement is updated as the editor state and the selection
		// change.
		setAction("IndentOnTab", new IndentAction(bundle, "Editor.ShiftRight.", this));
		markAsStateDependentAction("IndentOnTab", true);
		markAsSelectionDependentAction("IndentOnTab", true);
	
		setActionActivationCode("IndentOnTab", '\t', -1, SWT.NONE);
		
		// To uppercase
		a = new CaseAction(bundle, "ToUppercase.", this, true);
		setAction("ToUppercase", a);

		// To lowercase
		a = new CaseAction(bundle, "ToLowercase.", this, false);
		setAction("ToLowercase", a);

		// The three folding actions fill the ruler's Code Folding submenu. Their check and
		// enablement state is set each time that menu opens.
		a = new EnableDisableFoldingAction(bundle, "EnableDisableFoldingAction.", this);
		setAction("EnableDisableFoldingAction", a);
		
		a = new CollapseAllFoldingAction(bundle, "CollapseAllFoldingAction.", this);
		setAction("CollapseAllFoldingAction", a);
		
		a = new ExpandAllFoldingAction(bundle, "ExpandAllFoldingAction.", this);
		setAction("ExpandAllFoldingAction", a);

	}

	/**
	 * Appends the editor, syntax colour and template preference pages after the inherited ones.
	 * With two inherited pages the result has five entries, and the IDL pages sit at indexes 2 to
	 * 4.
	 */
	protected String[] collectContextMenuPreferencePages() {
        String[] pages = super.collectContextMenuPreferencePages();
        String[] mypages = {"com.cyroro.idldt.ui.preferencePage.editor", "com.cyroro.idldt.ui.preferencePage.syntaxcolor",
        		"com.cyroro.idldt.ui.preferencePage.templates"};
        String[] allpages = new String[pages.length + mypages.length];
        for (int i = 0; i < pages.length; i++)
        	allpages[i] = pages[i];
        for (int i = 0; i < mypages.length; i++)
        	allpages[i + pages.length] = mypages[i];

        return allpages;
	}	
	
	/**
	 * Removes an unnamed submenu whose first item has the id viewsShowIn (compared ignoring case).
	 * Submenus that have an id of their own are left alone, and the manager is updated once at the
	 * end.
	 */
	private void removeShowInMenuItem(IMenuManager mm) {
		IContributionItem [] children = mm.getItems();
		for (int i = 0; i < children.length; i++) {
			String sId = children[i].getId();
			if (children[i] instanceof IMenuManager) {
				IMenuManager menu = (IMenuManager)(children[i]);
				sId = menu.getId();
				if (sId == null) {
					IContributionItem [] kids = menu.getItems();
					if (kids.length > 0) {
						String sId2 = kids[0].getId();
						if ("viewsShowIn".equalsIgnoreCase(sId2)) {
							mm.remove(children[i]);
						}
					}
				}
			}
		}
		mm.update();
	}
	/**
	 * Removes the contextual Debug As and Run As submenus when present, updating the manager after
	 * each removal.
	 */
	void removeUnwantedMenuItems(IMenuManager mm) {
		IContributionItem ci = IDLProductizer.find(mm, "org.eclipse.debug.ui.contextualLaunch.debug.submenu");
		if (ci != null) {
			mm.remove(ci);
			mm.update(true);
		}
		ci = IDLProductizer.find(mm, "org.eclipse.debug.ui.contextualLaunch.run.submenu");
		if (ci != null) {
			mm.remove(ci);
			mm.update(true);
		}
	}
	protected boolean isEditorInputIncludedInContextMenu() {
		return true;
	}

	/**
	 * Only runs in the IDL Workbench product. Each time the text widget's menu is shown, the
	 * listener prunes the manager remembered from editorContextMenuAboutToShow.
	 */
	private void addContextMenuListener() {
		if (!IDLDTCorePlugin.isIDLWorkbenchProduct())
			return;
		Control c = (Control)this.getAdapter(Control.class);
		Menu m = (c != null) ? c.getMenu() : null;
		if (m != null) {
			m.addMenuListener(new MenuListener() {
				public void menuShown(MenuEvent e) {
					removeUnwantedMenuItems(m_menuManager);
				}
				public void menuHidden(MenuEvent e) {
				}
			});
		}
	}
	/**
	 * Adds the case actions ahead of the inherited entries, then content assist and block
	 * selection to the additions group, then the code template submenu. Finally it drops the Show
	 * In submenu and remembers the manager for pruning.
	 */
	public void editorContextMenuAboutToShow(IMenuManager menu) {
	
		addAction(menu, "ToUppercase");
		addAction(menu, "ToLowercase");
		super.editorContextMenuAboutToShow(menu);
		addAction(menu, "additions", "BlockSelectionMode");
		addAction(menu, "additions", "ContentAssistProposal");
		ProEditorContributor.addCodeTemplateSubmenu(menu);
		removeShowInMenuItem(menu);
		m_menuManager = menu;
	}
	
	public void rulerContextMenuAboutToShow(IMenuManager menu) {
		
		// The submenu is rebuilt for every ruler menu. GROUP_NAME_FOLDING is its id.
		MenuManager subMenu = new MenuManager(Messages.ProEditor_CodeFoldingMenuItem, GROUP_NAME_FOLDING);
		addAction(subMenu, "EnableDisableFoldingAction");	
		addAction(subMenu, "CollapseAllFoldingAction");	
		addAction(subMenu, "ExpandAllFoldingAction");	
		menu.add(subMenu);
		
		// The cast depends on createSourceViewer having made a ProjectionViewer. The checkbox
		// mirrors the projection mode, and Collapse All and Expand All are enabled only while
		// folding is on.
		ProjectionViewer viewer= (ProjectionViewer) getSourceViewer();
		if(viewer.isProjectionMode())
		{
			IAction a = getAction("EnableDisableFoldingAction");
			a.setChecked(true);
			
			a = getAction("CollapseAllFoldingAction");
			a.setEnabled(true);
			
			a = getAction("ExpandAllFoldingAction");
			a.setEnabled(true);
			
		}
		else
		{
			IAction a = getAction("EnableDisableFoldingAction");
			a.setChecked(false);
			
			a = getAction("CollapseAllFoldingAction");
			a.setEnabled(false);
			
			a = getAction("ExpandAllFoldingAction");
			a.setEnabled(false);
		}
		
		super.rulerContextMenuAboutToShow(menu);
	}
	
	/**
	 * Opening and closing characters in pairs. The matcher is given this array for both painting
	 * and gotoMatchingBracket.
	 */
	private static final char[] BRACKETS = { '(', ')', '[', ']', '{', '}' };
	/**
	 * Preference keys read by the matching-bracket painter for whether it is on and for its
	 * colour.
	 */
	public static final String EDITOR_MATCHING_BRACKETS= "matchingBrackets";
	public static final String EDITOR_MATCHING_BRACKETS_COLOR= "matchingBracketsColor";
	public static final String IDL_TODO_TASK_MARKER = "com.cyroro.idldt.core.ui.marker.IDLTodoTaskMarker";
	/**
	 * Creates the matcher if needed and installs it together with the painter preference keys.
	 * gotoMatchingBracket reuses the same instance.
	 */
	protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support) {
		
		super.configureSourceViewerDecorationSupport(support);
		if (m_matcher == null)
			m_matcher = new ProPairMatcher(ProEditor.BRACKETS);
		
		support.setCharacterPairMatcher(m_matcher);
		support.setMatchingCharacterPainterPreferenceKeys(EDITOR_MATCHING_BRACKETS, EDITOR_MATCHING_BRACKETS_COLOR);
	}
	
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles)
  {
    // The annotation access and the overview ruler must exist before the viewer, because the
    // ProjectionViewer constructor takes getOverviewRuler.
    fAnnotationAccess = createAnnotationAccess();
    fOverviewRuler = createOverviewRuler(getSharedColors());
  
    ISourceViewer viewer = m_viewer = new ProjectionViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);
    // ensure decoration support has been created and configured.
    getSourceViewerDecorationSupport(viewer);
		
    return viewer;
  }
	
	/** Determines whether or not code folding is enabled in the ProEditor. 
	 * 
	 * @param bFolding true if code folding should be enabled; false if not.
	 */
	public void setCodeFolding(boolean bFolding) {
		// Toggles only when the requested state differs from the current projection mode, because
		// toggleCodeFolding flips unconditionally. For example, setCodeFolding(true) while folding
		// is already on returns at once.
		ProjectionViewer viewer= (ProjectionViewer) getSourceViewer();
		if (bFolding) {
			if (viewer.isProjectionMode())
				return;
		} else {
			if (!viewer.isProjectionMode())
				return;
		}
		toggleCodeFolding();
	}
	/** Toggles whether or not code folding is enabled in the ProEditor. */
	public void toggleCodeFolding() {
		// Flips projection mode, rebuilds folding when it has just turned on, and stores the new
		// state in IDLDT_ENABLE_CODE_FOLDING. Every ProEditor listens to that store, so the others
		// follow through handlePreferenceStoreChanged and setCodeFolding. This editor's own
		// callback does nothing, because its state already matches.
		ProjectionViewer viewer = (ProjectionViewer)getSourceViewer();
		viewer.doOperation(ProjectionViewer.TOGGLE);
		
		IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
		
		if(viewer.isProjectionMode()) {
			updateFoldingStructure();
			
			store.setValue("IDLDT_ENABLE_CODE_FOLDING", true);
		}
		else {
			store.setValue("IDLDT_ENABLE_CODE_FOLDING", false);
		}
	}
	/** Expands all of the folding regions in the ProEditor. */
	public void foldingExpandAll() {
		// Ignored unless folding is on, since the expand operation needs projection mode.
		ProjectionViewer viewer = (ProjectionViewer)getSourceViewer();
		if(viewer.isProjectionMode() ) {
			viewer.doOperation(ProjectionViewer.EXPAND_ALL);
		}
	}
	/** Collapses all of the folding regions in the ProEditor. */
	public void foldingCollapseAll() {
		// Like foldingExpandAll, this acts only in projection mode.
		ProjectionViewer viewer = (ProjectionViewer)getSourceViewer();
		if(viewer.isProjectionMode() ) {
			viewer.doOperation(ProjectionViewer.COLLAPSE_ALL);
		}
	}

	/**
	 * Tells whether full HTML support is enabled for hover tips.
	 * @return always false.
	 */
	public static boolean isFullHTMLSupported(){
        boolean fullhtml = false;

		return fullhtml;
	}
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		
		// Sets the auto-activation delay of the content assistant to 1000 through the source
		// viewer configuration created in initializeEditor.
		m_SourceViewerConfiguration.setAutoActivationDelayOnAssistant(1000);
		
		// Only the first editor to reach this point registers the static Project Explorer
		// listener.
		if (m_ProjectExplorerListener == null)	
			createProjectExplorerListener();
		
		ProjectionViewer viewer = (ProjectionViewer) getSourceViewer();

		// Hovers become enriched and take focus at once instead of waiting for a further gesture.
		viewer.setHoverEnrichMode(ITextViewerExtension8.EnrichMode.IMMEDIATELY);
		StyledText styledText = viewer.getTextWidget();
		
		// The help key (F1) opens IDL help for the token at the selection start.
		styledText.addHelpListener(new HelpListener() {
			public void helpRequested(HelpEvent event)
			{
				showHelpSelection();
			}
		});
		// The ProEditor key binding context is active only while this text widget has focus, and
		// is switched off again when focus leaves.
		styledText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e)
			{
				IDLContextManager cm = UIPlugin.getContextManager();
				if (cm != null)
					cm.activateContext("com.cyroro.idldt.ui.proEditorContext", true);
			}
			public void focusLost(FocusEvent e)
			{
				IDLContextManager cm = UIPlugin.getContextManager();
				if (cm != null)
					cm.activateContext("com.cyroro.idldt.ui.proEditorContext", false);
			}
		});
		addContextMenuListener();
		
		// Collapsed regions summarize the error and warning annotations hidden inside them.
		// install must follow super.createPartControl, because it needs the viewer that call
		// creates.
		m_projectionSupport= new ProjectionSupport(viewer,  getAnnotationAccess(), getSharedColors());
		m_projectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.error");
		m_projectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.warning");
		m_projectionSupport.install();
		
        // Connect the viewer's annotation model to the document.
        IDocument document= getDocumentProvider().getDocument(getEditorInput());
        IAnnotationModel model= viewer.getAnnotationModel();
        if( model != null )
        {
       	    model.connect(document);
        }
		// Folding starts on only if the shared preference asks for it. setCodeFolding then also
		// builds the initial folding structure through toggleCodeFolding.
		boolean enableCodeFolding = UIPreferenceManager.getPreferenceStore().getBoolean("IDLDT_ENABLE_CODE_FOLDING");
		if (enableCodeFolding)
			setCodeFolding(true);
		
		// Registers the post-selection listener that drives mark occurrences.
		installHighlighter();
	}	
	/**
	 * Help is looked up at the start offset of the selection; the selection length is not used.
	 */
	public void showHelpSelection() {
		IEditorInput editorInput = getEditorInput();
		IDocument document= getDocumentProvider().getDocument(editorInput);
        ISelection selection= getSelectionProvider().getSelection();
        if (!(selection instanceof ITextSelection))
            return;
		int offset = ((ITextSelection) selection).getOffset();
		IDLHelpUtilities.showHelp(document, offset, null);
	}
	
	/**
	 * Makes the model range visible in the projection viewer, expanding collapsed folds that hide
	 * it, instead of narrowing the visible region.
	 */
	protected void adjustHighlightRange(int offset, int length)
    {
        ISourceViewer viewer = getSourceViewer();
        if (viewer instanceof ITextViewerExtension5)
        {
            ITextViewerExtension5 extension = (ITextViewerExtension5) viewer;
            extension.exposeModelRange(new Region(offset, length));
        }
    }
	/**
	 * The order of the checks matters. The outline page is created once and follows post-selection
	 * events. The IFindReplaceTarget branch only resynchronizes the outline input and then uses
	 * the inherited adapter. Breakpoint and run-to-line requests are served here. Projection
	 * support is asked last, for any other type.
	 */
	public Object getAdapter(Class required) {
		
		if (IContentOutlinePage.class.equals(required)) {
			if (m_outlinePage == null) {
				m_outlinePage = new IDLOutlinePage(getDocumentProvider(), this);
				m_outlinePage.setInput(getEditorInput());
				ISourceViewer viewer = getSourceViewer();
				if (viewer instanceof IPostSelectionProvider) {
					IPostSelectionProvider provider= (IPostSelectionProvider) viewer;
					provider.addPostSelectionChangedListener(m_outlinePage);
				}
			}
			return m_outlinePage;
		} else if (IFindReplaceTarget.class.equals(required)) {
                if ((m_outlinePage != null) && 
                   (m_outlinePage.getInput() != getEditorInput())) {
                  m_outlinePage.setInput(getEditorInput());
                }
		} else if (IToggleBreakpointsTarget.class.equals(required)) {
			return g_toggleBreakpointService;
		} else if (IRunToLineTarget.class.equals(required)) {
			return this;
		} else if (m_projectionSupport != null) {
			Object adapter= m_projectionSupport.getAdapter(getSourceViewer(), required);
			if (adapter != null)
				return adapter;
		}

    return super.getAdapter(required);

  }
	
	public void init(IEditorSite site, IEditorInput input)	throws PartInitException {
		
		// The document provider and menu ids must be set before super.init, which uses them to
		// connect the input and create the menus.
		setDocumentProvider(new ProFileDocumentProvider());
		setEditorContextMenuId("#ProEditorContext");
		setRulerContextMenuId("#ProEditorRulerContext");
		super.init(site, input);
		updateTodoMarkers();
		// Untitled inputs skip the existence check and the working-directory handling, because
		// they have no path yet.
		if (!isUntitledProFile()) {
			IPath path = WorkspaceUtilities.getEditorsAbsolutePath(input);
			if (!IDLEditorUtilities.doesFileExist(input)) {
				throw new PartInitException(Messages.bind(Messages.FileDoesNotExist, IDLEditorUtilities.getPathAsString(path)));
			}
				
			IPreferenceStore iStore = UIPreferenceManager.getPreferenceStore();
			if (iStore.getBoolean("IDLDT_EDIT_CWD")) {
				// The IDL string literal doubles single quotes. For example, the directory C:\it's
				// gives the command cd, 'C:\it''s'.
				String dir = path.removeLastSegments(1).toOSString();
				// escape single quotes for the IDL string literal
				dir = dir.replaceAll("'", "''");
				m_changeWorkingDirCmd = "cd, '" + dir + "'";
				// Synchronizing on the editor pairs with the synchronized serverReady. Either the
				// server is already up and the command is queued now, or the listener is
				// registered and serverReady queues it later.
				synchronized(this) {
					if(IPS.proxy().isInitialized()) {
						serverReady();
					} else {
						IPS.proxy().addServerReadyListener(this); // let m_changeWorkingDirCmd run when the server is ready
					}
				}
				
				// The open and save dialogs both start in the directory of the file just opened.
				OpenLocalFileAction.setFilterPath(dir);
				setFilterPath(dir);
			}
		}
		// Routes UI preference changes to handlePreferenceStoreChanged. dispose removes it again.
		UIPreferenceManager.getPreferenceStore().addPropertyChangeListener(this);
	}
	
	/**
	 * Unregisters the file from the active DOM manager and drops the preference listener before
	 * the base dispose.
	 */
	public void dispose() 
	{
		Object f = IDLEditorUtilities.getEditorsFile(getEditorInput());
		if (f != null)
		{
			IIDLDOMManager domManager = IDLDOMManager.getActiveManager();
			if (domManager != null)
			{
				domManager.removeEditor(f);
			}
		}
		UIPreferenceManager.getPreferenceStore().removePropertyChangeListener(this);
		
		super.dispose();
	}

	private class CollapseAllFoldingAction extends TextEditorAction {
		public CollapseAllFoldingAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
			super(bundle, prefix, editor);
		}
		public void run() {
			// Each folding action casts its editor to ProEditor and calls the matching editor
			// method.
			ITextEditor editor= getTextEditor();
			((ProEditor)editor).foldingCollapseAll();
		}
	}
	private class ExpandAllFoldingAction extends TextEditorAction {
		public ExpandAllFoldingAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
			super(bundle, prefix, editor);
		}
		public void run() {
			ITextEditor editor= getTextEditor();
			((ProEditor)editor).foldingExpandAll();
		}
	}
	private class EnableDisableFoldingAction extends TextEditorAction {
		public EnableDisableFoldingAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
			// AS_CHECK_BOX lets rulerContextMenuAboutToShow show the current folding state as a
			// check mark.
			super(bundle, prefix, editor, IAction.AS_CHECK_BOX);
		}
		public void run() {
			ITextEditor editor= getTextEditor();
			((ProEditor)editor).toggleCodeFolding();
		}
	}
	
	public boolean isSaveAsAllowed() {
		return true;
	}
	/**
	 * An untitled buffer is recognized by its NonExistentProEditorInput.
	 */
	public boolean isUntitledProFile() {
		return getEditorInput() instanceof NonExistentProEditorInput;
	}
	
	/**
	 * Untitled buffers go through Save As, because they have no file. Titled ones are saved only
	 * when dirty.
	 */
	public void ensureSaved() {
		if(isUntitledProFile()) {
			doSaveAs();
		} else if(isDirty()) {
			doSave(getProgressMonitor());
		}
	}
	private String getTaskMessage(IDocument document, int [] nLocation) {
		char c;
		int charStart = nLocation[0];
		int charEnd = charStart;
		String message = null;
		try {
			int line = document.getLineOfOffset(charStart);
			IRegion region = document.getLineInformation(line);
			charEnd = region.getOffset() + region.getLength();
			for ( ; ; ) { // Skip leading whitespace characters and ';'
				c = document.getChar(charStart);
				if ( c == ' ' || c == '\t' || c == ';') {
					charStart++;
					continue;
				}
				break;
			}
		
			for ( ; ; ) {
				c = document.getChar(charEnd - 1);
				if ( (c == ' ') || (c == '\t') ) {
					charEnd--;
					continue;
				}
				break;
			}
			
			nLocation[0] = charStart;
			nLocation[1] = line + 1;
			message = document.get(charStart, charEnd - charStart);
		} catch (BadLocationException e) {		
		}
		return message;
	}
	
	/**
	 * Returns the index of the first non-null marker with the same line and message, or -1.
	 * Entries already claimed by updateTodoMarkers are null and are skipped, so two identical
	 * tasks on one line reuse two different markers.
	 */
	private int findDuplicateTask(IMarker [] markers, int line, String message) {
		if (markers == null)
			return -1;
		
		for (int i = 0, nOld = markers.length; i < nOld; i++) {
			if (markers[i] == null)
				continue;
			int markerLine = markers[i].getAttribute(IMarker.LINE_NUMBER, 0);
			if (markerLine == line) {
				String markerMessage = markers[i].getAttribute(IMarker.MESSAGE, "");
				if (message.equals(markerMessage)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Resolves the editor's file to an absolute local path for FileEditorInput and
	 * FileStoreEditorInput. Other input kinds, or a CoreException, give null.
	 */
	private String getExternalFilePath() {
		IFileStore store = null;
		try {
			if(getEditorInput() instanceof FileEditorInput) {
				store = EFS.getStore(((FileEditorInput)getEditorInput()).getURI());
			} else if(getEditorInput() instanceof FileStoreEditorInput) {
				store = EFS.getStore(((FileStoreEditorInput)getEditorInput()).getURI());
			}
			if(store == null) {
				return null;
			}
			return ((LocalFile)store).toLocalFile(EFS.NONE, null).getAbsolutePath();
		}
		catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds the marker attributes once. A task outside the workspace also records
	 * EXTERNAL_FILE_PATH and the Markers view path and name. For /data/src/a.pro these are folder
	 * /data/src and name a.pro.
	 */
	private void createMarker(final IResource file, boolean inWorkspace,  final String message, final int priority, final int line, final int charStart, final int charEnd) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(IMarker.MESSAGE, message);
		attributes.put(IMarker.PRIORITY, Integer.valueOf(priority));
		attributes.put(IMarker.USER_EDITABLE, Boolean.valueOf(false));
		attributes.put(IMarker.LINE_NUMBER, Integer.valueOf(line));
		attributes.put(IMarker.CHAR_START, Integer.valueOf(charStart));
		attributes.put(IMarker.CHAR_END, Integer.valueOf(charEnd));
		if(!inWorkspace) {
			String path = getExternalFilePath();
			if(path == null) {
				path = "";
			}
			attributes.put("EXTERNAL_FILE_PATH", path);
			IPath ipath = new Path(path);
			String folder = ipath.removeLastSegments(1).removeTrailingSeparator().toString();
			attributes.put("org.eclipse.ui.views.markers.path", folder);
			attributes.put("org.eclipse.ui.views.markers.name", ipath.lastSegment());
		}
		final Map<String, Object> finalAttributes = attributes;
		
    // The marker is created later in a WorkspaceJob under the marker scheduling rule for the
    // resource, not on the caller's thread.
    WorkspaceJob job = new WorkspaceJob("create marker") {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor)
					throws CoreException {
					IMarker marker;
					try {
						marker = file.createMarker(IDL_TODO_TASK_MARKER);
						marker.setAttributes(finalAttributes);
					} catch (CoreException e) {
						e.printStackTrace();
					}
					return Status.OK_STATUS;
			}
    };
    ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(file);
    job.setRule(rule);
    job.schedule();
	}
	
	private void updateTodoMarkers() {
		IResource file = getWorkspaceRoot();
		
		if (file == null || !file.exists()) {
			return;
		}
		IDocumentProvider provider = getDocumentProvider();
		if (provider == null) {
			return;
		}
		IDocument document = provider.getDocument(getEditorInput());
		if (document == null) {
			return;
		}
		document.addDocumentListener(this);
		IMarker [] oldMarkers = new IMarker[0];
		try {
			oldMarkers = file.findMarkers(IDL_TODO_TASK_MARKER, true, IResource.DEPTH_ONE);
		} catch (CoreException e1) {
			e1.printStackTrace();
		}

		// if we are not in the workspace
		if(file == ResourcesPlugin.getWorkspace().getRoot()) {
			ArrayList<IMarker> list = new ArrayList<IMarker>();
			for(int i = 0; i < oldMarkers.length; i++) {
				String path = oldMarkers[i].getAttribute("EXTERNAL_FILE_PATH", "");
				if(StringUtils.equalsWindowsIgnoreCase(path, getExternalFilePath())) {
					list.add(oldMarkers[i]);
				}
			}
			oldMarkers = list.toArray(new IMarker[0]);
		}
		FindReplaceDocumentAdapter findAdapter = new FindReplaceDocumentAdapter(document);
		boolean needRefresh = false;
		IRegion region;
		String taskTag = null;
		int priority = 0;
		IPreferenceStore ps= UIPreferenceManager.getPreferenceStore();
		
		// Three passes: low, normal and high priority tags. A tag that is missing or empty in the
		// preferences is skipped.
		for ( int tag = 0; tag <= 2; tag++) {
			switch (tag) {
			case 0:
				taskTag = ps.getString("IDLDT_TASK_TAG_LOW");
				priority = IMarker.PRIORITY_LOW;
				break;
			case 1:
				taskTag = ps.getString("IDLDT_TASK_TAG_NORMAL");
				priority = IMarker.PRIORITY_NORMAL;
				break;
			case 2:
				taskTag = ps.getString("IDLDT_TASK_TAG_HIGH");
				priority = IMarker.PRIORITY_HIGH;
				break;
			}
			
			if (taskTag == null || taskTag.length() == 0)
				continue;
		
			int start = 0;
			String regex = ";[ \t]*" + taskTag + "\\W";
			for (; ;) {
				try {
					region = findAdapter.find(start, regex, true, false, false, true);
				} catch (BadLocationException e) {
					break;
				}
				if (region == null)
					break;
			
				int [] nLocation = new int[2];
				nLocation[0] = region.getOffset();
				nLocation[1] = -1; // will be set to the line number in getTaskMessage()
				// A null message means the matched line could not be read, and scanning for this
				// tag stops.
				String message = getTaskMessage(document, nLocation);
				if (message == null)
					break;
				int charStart = nLocation[0];
				int line = nLocation[1];
				int charEnd = charStart + message.length();
				// The next search starts after this message, so one task line yields at most one
				// marker per pass.
				start = charEnd;
				int duplicate = findDuplicateTask(oldMarkers, line, message);
				
				if (duplicate >= 0 && oldMarkers != null) {
					// Nulling the slot keeps the matched marker out of the deletion loop below.
					oldMarkers[duplicate] = null; // reuse old marker
					continue;
				}
				boolean inWorkspace = file != ResourcesPlugin.getWorkspace().getRoot();

				createMarker(file, inWorkspace, message, priority, line, charStart, charEnd);
				needRefresh = true;
			}
		}
		// Markers still present were not found again in the text, so their tasks are gone.
		if (oldMarkers != null) {
			for (int i = 0; i < oldMarkers.length; i++) {
				if (oldMarkers[i] != null) {
					needRefresh = true;
					try {
						oldMarkers[i].delete();
					} catch (CoreException e) {
						// ignore
					}
				}
			}
		}
		// Draws attention to the Task List only when a marker was created or deleted.
		if (needRefresh) {
			IDLViewUtilities.highlightView(IPageLayout.ID_TASK_LIST, false);
		}
	}
	
	/**
	 * Markers are placed on the workspace root. Code that compares against the root depends on
	 * this method returning it.
	 */
	IResource getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
	
	/**
	 * After the base save handling: rescan tasks, compile if the preference asks for it, reparse a
	 * java.io.File input in the DOM manager, and rebuild folding.
	 */
	public void editorSaved() {
		super.editorSaved();
		updateTodoMarkers();
		boolean compileOnSave = UIPreferenceManager.getPreferenceStore().getBoolean("IDLDT_COMPILE_ON_SAVE");
		if (compileOnSave)
			compileSavedFile();
		
		IIDLDOMManager domManager = IDLDOMManager.getActiveManager();
        Object f = IDLEditorUtilities.getEditorsFile(getEditorInput());
        if (domManager != null && f instanceof File) 
        {
            File file = (File ) f;
            domManager.parseCompilationUnitNow(file);
        }
		
		updateFoldingStructure();
	}
	

	/**
	 * tries to compile the file associated with this editor
	 */	
	protected void compileSavedFile() {
		IEditorInput editorInput = getEditorInput();
		IPath path = WorkspaceUtilities.getEditorsAbsolutePath(editorInput);
		// An unresolvable or unreadable path sends no command.
		if (path == null || !path.toFile().canRead())
			return;
		// escape single quotes for the IDL string literal
		String strPath = path.toOSString().replaceAll("'", "''");
		// As with the cd command in init, single quotes are doubled inside the IDL literal. When
		// the server is not initialized yet, the command waits in the field for serverReady.
		m_compileFileCmd = ".COMPILE '" + strPath + "'";
		if (IPS.proxy().isInitialized())
			IPS.commands().queueSilentExecuteString(m_compileFileCmd);
	}
	
	/**
	 * displays the native dialog that allows one to choose a file.
	 * @return
	 * 	The newly chosen file or null if cancelled.
	 */
	private IEditorInput getFileLocationUsingNativeDialog() {
		
		// Returns a new input for the chosen file, or null when the dialog has no shell, is
		// cancelled, or the file store cannot be created.
		IEditorPart editorPart = this;

		Shell shell = getSite().getShell();

		if(shell == null) {
			return null;
		}
		
		IEditorInput input = getEditorInput();
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		String filterPath = m_filterPath;

		if(filterPath == null) {
			// With no remembered directory the dialog starts at the workspace root location.
			filterPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		}
		
		// use forward slashes in the filter path
		filterPath = filterPath.replaceAll("\\\\", "/");
		dialog.setFilterPath(filterPath);
		
		String defaultName;
		if(editorPart instanceof ProEditor) {
			defaultName = ((ProEditor)editorPart).generateAutoPopulateName(input);
		} else {
			defaultName = input.getName();
		}
		dialog.setFileName(defaultName);
		
		boolean bDone = false;
		File localFile;
		// The dialog reopens until a new file is picked or overwriting is confirmed. The confirm
		// dialog's default button is index 1, No, so only an explicit Yes (index 0) accepts an
		// existing file.
		do {
			String path = dialog.open();
			if(path == null) {
				return null;
			}
			localFile = new File(path);
			
			if(localFile.exists()) {
				String [] buttons = { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
				MessageDialog overwriteDialog = new MessageDialog(shell, Messages.SaveAction_OverwriteMsgBoxText, null, Messages.bind(Messages.SaveAction_OverwriteMsgBoxMessage, path), MessageDialog.WARNING, buttons, 1);
				int ir = overwriteDialog.open();
				if(ir == 0) {
					bDone = true;
				}
			} else {
				bDone = true;
			}
		}
		while(!bDone);

		// Remembers the chosen directory for every editor's next dialog.
		m_filterPath = getPathPartOfName(localFile.getPath());
		
        IFileStore fileStore;
        try {
            fileStore = EFS.getStore(localFile.toURI());
        }
        catch(CoreException ex) {
            String title = Messages.ProEditor_ErrorSavingTitle;
			String msg = ex.getLocalizedMessage();
			MessageDialog.openError(shell, title, msg);
            return null;
        }
        FileStoreEditorInput fsei = new FileStoreEditorInput(fileStore);
        // A location inside the workspace becomes a workspace FileEditorInput; anything else stays
        // a FileStoreEditorInput.
        return convertToFileEditorInputIfPossible(fsei);
	}
	/**
	 * Listens to the Project Explorer in the first workbench window and turns the selected
	 * project, folder or file into the shared dialog directory. The field is assigned before
	 * registration, so the setFilterPath calls inside do not create a second listener. Exceptions
	 * from the selection are ignored.
	 */
	private static void createProjectExplorerListener() 
	{
		IWorkbenchWindow []ws= PlatformUI.getWorkbench().getWorkbenchWindows();
		if (ws == null || ws.length == 0)
			return;
	       
	    ISelectionService ss = ws[0].getSelectionService(); 
	    m_ProjectExplorerListener = new ISelectionListener() {

	           public void selectionChanged(IWorkbenchPart part, ISelection selection) {
	        	
	               try {
	            	   if (selection instanceof IStructuredSelection) {
			        	   List items = ((IStructuredSelection) selection).toList();
			        	   if (items != null && items.size() > 0) {
			        		   Object item = items.get(0);
			        		   if (item instanceof Project) {
			        			   Project p = (Project)items.get(0);
			        			   // A project maps to its file system location.
			        			   ProEditor.setFilterPath(p.getProject().getLocation().toOSString());
			        		   }
			        		   else if (item instanceof Folder) {
			        			   Folder folder = (Folder) items.get(0);
			        			   String folderPath = folder.getProjectRelativePath().toOSString();
			        			   IProject project = folder.getProject();
			        			   String projectPath = (project != null) ? project.getLocation().toOSString() : "";
			        			   // A folder maps to the project location joined with the
			        			   // folder's project-relative path. When both parts are empty the
			        			   // result is "/", and the path is reset to null so the dialog
			        			   // falls back to the workspace root.
			        			   ProEditor.setFilterPath(projectPath + "/" + folderPath);
			        			   if(m_filterPath.equals("/")) {
			        				   ProEditor.setFilterPath(null);
			        			   }
		        			   }
			        		   else if (item instanceof org.eclipse.core.internal.resources.File)  {
			        			   org.eclipse.core.internal.resources.File file = (org.eclipse.core.internal.resources.File)items.get(0);
								   // A file maps to its parent folder. For example, project /ws/p
								   // with file src/util/a.pro gives /ws/p/src/util.
								   String folderPath = ProEditor.getPathPartOfName(file.getProjectRelativePath().toOSString());  
			        			   IProject project = file.getProject();
			        			   String projectPath = (project != null) ? project.getLocation().toOSString() : "";
								   ProEditor.setFilterPath(projectPath + "/" + folderPath);
			        			   if(m_filterPath.equals("/")) {
			        				   ProEditor.setFilterPath(null);
			        			   }
			        		   }
			        	   }
	        	   }
	           }
	           catch(Exception e) {}
	       }
	  };
	   ss.addSelectionListener("org.eclipse.ui.navigator.ProjectExplorer", m_ProjectExplorerListener);
	}
	/**
	 * Returns everything before the last separator, with backslashes turned into forward slashes.
	 * "C:\dir\a.pro" gives "C:/dir", and "a.pro" gives "".
	 */
	protected static String getPathPartOfName(String strName) {
		// convert all backslashes to forward slashes.
		String pathName = strName.replaceAll("\\\\", "/");
		
		int endIndex = pathName.lastIndexOf('/');
		// no separator: there is no path part
		if (endIndex == -1) {
			return "";
		}
		return pathName.substring(0, endIndex);
	}

	public boolean wasAddedToDOM() {
	 	return m_bAddedToDOM;
	}
	
	/**
	 * Before the base class switches input: it prefers a workspace input, updates the outline,
	 * moves breakpoints from the old input to the new one, and swaps the file registered with the
	 * DOM manager. The new file is added here unless UIPlugin reports that the startup flow
	 * already added it.
	 */
	protected void doSetInput(IEditorInput input) throws CoreException {
		IEditorInput newInput = input;
		
		if(input instanceof FileStoreEditorInput) {
			newInput = convertToFileEditorInputIfPossible((FileStoreEditorInput)input);
		}
		
        IEditorInput oldInput = getEditorInput();
        Object oldFile = IDLEditorUtilities.getEditorsFile(oldInput);
        Object newFile = IDLEditorUtilities.getEditorsFile(newInput);
		
			if (m_outlinePage != null) {
				m_outlinePage.setInput(newInput);
			}
		
		IIDLDOMManager manager = IDLDOMManager.getActiveManager();
		 if (manager != null)
		 {
			 ProEditorUtilities.transferBreakpoints(oldInput, newInput);
			 manager.removeEditor(oldFile);
			 // opening a pro file on start up flow
			 if( !UIPlugin.editorAddedOnStartup(newInput) ) {
			   	manager.addEditor(newFile);
			 }
			 m_bAddedToDOM = true;
		}		
 		super.doSetInput(newInput);
 	}
	
	/**
	 * Only file: URIs are mapped. The workspace must contain an existing IFile at that location,
	 * otherwise the input is returned as it was.
	 */
	private IEditorInput convertToFileEditorInputIfPossible(FileStoreEditorInput fsei) {
        // Use a workspace file input when the location is an existing workspace file.
        URI locationAsURI = fsei.getURI();
        IPath locationAsPath = null;
        if("file".equals(locationAsURI.getScheme())) {
            locationAsPath  = URIUtil.toPath(locationAsURI);
        }
        if(locationAsPath != null) {
            IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(locationAsPath);
            if(file != null && file.exists()) {
                return new FileEditorInput(file);
            }
        }
        return fsei;
	}
	/**
	 * Save As: ask for a location, write the current document there, then switch the editor to the
	 * new input. A cancelled dialog returns before the progress monitor is touched.
	 */
	protected void performSaveAs(IProgressMonitor progressMonitor)
	{
		Shell shell = getSite().getShell();
		IEditorInput input = getEditorInput();
		
		IDocumentProvider provider = getDocumentProvider();
		
		IEditorInput newInput = null;
			newInput = getFileLocationUsingNativeDialog();
			if (newInput == null)
				return;
		boolean success = false;
		
		try {
			
			// aboutToChange and changed bracket the save. changed sits in finally, so it runs even
			// when saving fails.
			provider.aboutToChange(newInput);
			provider.saveDocument(progressMonitor, newInput, provider.getDocument(input), true);
			success = true;
			
		} catch (CoreException x) {
			
			IStatus status = x.getStatus();
			// A cancelled save shows no dialog. Other failures show an information, warning or
			// error box by severity, and an error box when there is no status.
			if (status == null || status.getSeverity() != IStatus.CANCEL) {
				String title = Messages.ProEditor_ErrorSavingTitle;
				String msg = Messages.ProEditor_ErrorSavingMessage;
				if (status != null) {
					switch (status.getSeverity()) {
						case IStatus.INFO:
							MessageDialog.openInformation(shell, title, msg);
							break;
						case IStatus.WARNING:
							MessageDialog.openWarning(shell, title, msg);
							break;
						default:
							MessageDialog.openError(shell, title, msg);
					}
				}
				else
				{
					MessageDialog.openError(shell, title, msg);
				}
			}
		} finally
		{
			provider.changed(newInput);
			if (success)
				setInput(newInput);
		}
			
		if (progressMonitor != null)
			progressMonitor.setCanceled(!success);
		// The cached projection model belongs to the old input. It is cleared before editorSaved
		// rebuilds markers and folding for the new file.
		if (success) {
			m_annotationModel = null;
            editorSaved();
        }
	}
	
	protected boolean lineExists(int line_num)
	{
	   boolean exists = false;
	   IDocument doc = m_viewer.getDocument();
       try  
       {
          doc.getLineInformation(line_num);   
          exists = true;
       }
       catch (BadLocationException e)
       {
       }
       return exists;
	}
	
	/**
	 * Folds each run of at least two consecutive comment-only lines. A blank line or a code line
	 * ends a run, and a single comment line is not folded. Example: "; a\n; b\nx=1\n" yields
	 * Position(0, 8), covering both comment lines and their newlines.
	 */
	protected ArrayList<Position> getFoldingPositionsForCommentBlocks()
	{
		IEditorInput input = getEditorInput();
		
		IDocumentProvider provider = getDocumentProvider();
		
	    String contents = provider.getDocument(input).get();

		ArrayList<Position> positions = new ArrayList<Position>();
		
		// Fold blocks of comment-only lines that contain at least two lines.
		int blockOffset=0, blockLength=0;
		// i walks line starts. It becomes -1 after the last line, and the else branch then flushes
		// an open run and stops.
		for (int i = 0, numLinesInBlock = 0, bInCommentBlock = 0; i < contents.length(); )
		{
			if ( i != -1 )
			{
				boolean bCommentOnlyLine = commentOnlyLine(contents, i);
				if ( bInCommentBlock == 1 )
				{
					if ( bCommentOnlyLine )
					{
						numLinesInBlock++;
						blockLength += getEndOfLineOffset(contents, i) - i;
					}
					else
					{
						if ( numLinesInBlock > 1)
						{
							Position p = new Position(blockOffset, blockLength);
							positions.add(p);
						}
						bInCommentBlock = 0; // exit comment block mode
						blockLength = 0;
						numLinesInBlock = 0;
					}
					
				}
				else // not in a comment block
				{
					if ( bCommentOnlyLine )
					{
						blockOffset = i;
						blockLength = getEndOfLineOffset(contents, i) - i;
						bInCommentBlock = 1;
						numLinesInBlock++;
					}	
				}
				
				// getBeginningOffsetOfNextLine returns -1 when no further line starts. The loop
				// condition stays true for -1, so the flush branch runs.
				i = getBeginningOffsetOfNextLine(contents, i);
			}
			else
			{
				if ( bInCommentBlock == 1 )
				{
					if ( numLinesInBlock > 1)
					{
						Position p = new Position(blockOffset, blockLength);
						positions.add(p);
					}
					
					bInCommentBlock = 0; // exit comment block mode
					blockLength = 0;
					numLinesInBlock = 0;
				}
				
				break;
			}
			
		}

		return positions;
	}
	
	// @returns the offset just past the end of this line within the contents,
	// or the length of the contents if the last line has no new line.
	protected int getEndOfLineOffset(String contents, int start)
	{
		int i;
		for (i = start; i < contents.length(); ++i) {
			char c = contents.charAt(i);
			if (c == '\n') {
				return i + 1;
			}
		}

		return i;
	}
	
	/**
	 * True when the first non-whitespace character before the line break is ';'. "  ; x" is true,
	 * "x ; y" is false, and a blank line or whitespace up to the end of the text is false.
	 */
	protected boolean commentOnlyLine(String contents, int start)
	{
		for (int i = start; i < contents.length(); ++i) {
			char c = contents.charAt(i);
			if (c == ';') {
				return true;
			}
			else if (c == '\r' || c == '\n') {
				return false;
			}
			else if (Character.isWhitespace(c) == false) {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Gets the offset of the next line in the string, or -1 if there is none.
	 */
	protected int getBeginningOffsetOfNextLine(String contents, int start)
	{
		for (int i = start; i < contents.length(); ++i) {
			
			if (contents.charAt(i) == '\n') {
				if (i + 1 < contents.length()) {
					return i + 1;
				}
				else {
					return -1;
				}
			}		
		}
		
		return -1;
	}
	
	/**
	 * Parses the current text with a temporary parse, separate from the DOM manager's stored unit,
	 * and marks the parse as done for refresh. For each routine the fold starts at its source
	 * offset. It ends at the start of the line after the one holding the routine's end, or at the
	 * end of that line when no next line exists. Routines whose offsets fall outside the document
	 * are skipped.
	 */
	public ArrayList<Position>getFoldingPositionsFromDOM() 
	{ 
		IDocument doc = m_viewer.getDocument();

		IEditorInput input = getEditorInput();
		
		IDocumentProvider provider = getDocumentProvider();
		
		String contents = provider.getDocument(input).get();

		m_getFoldingPositionsFromDOM_ranOnce  = true;
		
		IIDLCompilationUnit cu = IDLDOMManager.temporaryParseString(contents);
		
		IIDLRoutine [] methods = cu.getRoutines();
		
		long num_methods = methods.length;
	      
      ArrayList<Position> positions = new ArrayList<Position>();
	      
		for (int i = 0; i < num_methods; i++)
		{
         ISourceCodeRange scr = methods[i].getSourceRange();
         try  
         {
		    int end_line = doc.getLineOfOffset(scr.getOffset() + scr.getLength());
			boolean useLineEnd = true;
			// Ending at the next line's start includes the last routine line and its delimiter.
			// Example: offset 10 and a next line starting at 70 gives Position(10, 60). If the end
			// line is the last one, at offset 55 with length 8, the result is Position(10, 53).
			if ( lineExists(end_line+1) ) {
				useLineEnd = false;
				++end_line;
			}
			IRegion r = doc.getLineInformation(end_line);
			
			int endOffset = r.getOffset();
			endOffset += useLineEnd ? r.getLength() : 0 ;
			Position p = new Position(scr.getOffset(), endOffset-scr.getOffset());
			positions.add(p);
			
	     }
	     catch (BadLocationException e)
         {
         }
		}

		return positions;
	}
	
	/**
	 * Merges comment and routine positions and brings the projection model up to date while
	 * touching only regions that changed, so unchanged folds keep their collapsed state. When the
	 * viewer supplies no projection model it returns without doing anything.
	 */
	protected void updateFoldingStructure() 
	{ 
		ArrayList<Position> positions = getFoldingPositionsForCommentBlocks();
		ArrayList<Position> routinePositions = getFoldingPositionsFromDOM();

		boolean bHaveRoutinePositions = (routinePositions != null && routinePositions.size() != 0);
		// Routine positions are moved one by one onto the end of the comment positions.
		if ( bHaveRoutinePositions )
		{
			if (routinePositions != null) {
				while ( routinePositions.size() > 0 ) {
					positions.add(routinePositions.remove(0));
				}
			}
		}

		if (m_annotationModel==null) 
		{
			ProjectionViewer viewer= (ProjectionViewer) getSourceViewer();
			m_annotationModel= viewer.getProjectionAnnotationModel();

				if(m_annotationModel==null) 
				{
					return;
				}
		}

		Annotation [] annotations = new Annotation[ positions.size() ];
		// Keys are Positions, compared by offset and length. Two sources giving the same range
		// therefore produce one fold, because the later put replaces the earlier one.
		final HashMap<Position, ProjectionAnnotation> positionToAnnotationMap = new HashMap<Position, ProjectionAnnotation>();
		for (int i = 0; i < positions.size(); i++)
		{
		   ProjectionAnnotation annotation = new ProjectionAnnotation();
		   positionToAnnotationMap.put(positions.get(i), annotation);
		   annotations[i] = annotation;
		}
		
		List<Annotation> annotationsToDeleteList = new java.util.ArrayList<Annotation>();
		Map<Annotation, Position> annotationsToAddMap = new java.util.HashMap<Annotation, Position>();
		computeFoldingDifferences(m_annotationModel, positionToAnnotationMap, annotationsToDeleteList, annotationsToAddMap);
		
		Annotation [] annotationsToDelete = annotationsToDeleteList.toArray(new Annotation[annotationsToDeleteList.size()]);
		// modifyAnnotations is skipped when nothing changed, which avoids a model change event on
		// every save.
		if(!annotationsToDeleteList.isEmpty() || !annotationsToAddMap.isEmpty()) {
			m_annotationModel.modifyAnnotations(annotationsToDelete, annotationsToAddMap, new Annotation[0]);
		}
	}
    
	/**
	 * Computes which folding annotations must be deleted and which must be added.
	 * @param model
	 * @param positionToAnnotationMap
	 * @param annotationsToDeleteList the list to which Annotations to be deleted should be appended
	 * @param annotationsToAddMap the map to which annotations to be added should be added to after being modified
	 */
	private void computeFoldingDifferences(
			ProjectionAnnotationModel model,
			Map<Position, ProjectionAnnotation> positionToAnnotationMap,
			List<Annotation> annotationsToDeleteList,
			Map<Annotation, Position> annotationsToAddMap) 
	{
		// Only ProjectionAnnotations are compared. Other annotation types in the model are
		// ignored. The map passed in is consumed: matched positions are removed, and what remains
		// is exactly the set to add. If two existing annotations share a position, only the first
		// is kept.
		for ( Iterator<Annotation> iter = model.getAnnotationIterator(); iter.hasNext(); )
		{
			Object annotation = iter.next();
			if (annotation instanceof ProjectionAnnotation) {
				Position position =  model.getPosition((Annotation)annotation);

				// If we have the same position for this annotation
				// then remove it so we don't have to modify
				// (i.e. delete and recreate the ProjectionAnnotation)
				if ( positionToAnnotationMap.containsKey(position) )
				{
					positionToAnnotationMap.remove(position);
				}
				// otherwise the annotation is stale, so delete it
				else 
				{
					annotationsToDeleteList.add((ProjectionAnnotation) annotation);
				}
			}
		}
		
		// Example: the model holds A(0,8) and B(20,30), and the new positions are A and C(40,10).
		// A is left in place, B is deleted, and C is added.
		for (Iterator<Position> positionIter = positionToAnnotationMap.keySet().iterator(); positionIter.hasNext(); )
		{
			Position position = positionIter.next();
			ProjectionAnnotation annotation = positionToAnnotationMap.get(position);
			annotationsToAddMap.put(annotation, position);
		}
	}
	
	/**
	 * Suggests a Save As file name from the last routine in the text, or from the editor title
	 * when there is none. Spaces and colons become underscores, the name is lower-cased, and
	 * ".pro" is added if missing. Example: routine "MyObj::Init" gives "myobj__init.pro".
	 */
	public String generateAutoPopulateName(IEditorInput input)
    {
	   String name = null;
	   IDocumentProvider provider = getDocumentProvider();
       String contents = provider.getDocument(input).get();
		
		IIDLCompilationUnit cu = IDLDOMManager.temporaryParseString(contents);
		
		IIDLRoutine [] methods = cu.getRoutines();

       if (methods != null && methods.length > 0)
          name = methods[methods.length-1].getElementName();
       
       if (name == null || name.length() == 0)
           name = this.getTitle();	       
    	   
	    name = name.replaceAll("[: ]", "_").toLowerCase();

		if( name.toLowerCase().endsWith( "." + "pro" ) == false )
		{
		  name += "."+ "pro";
        }

        return name;
    }	
	public void gotoMatchingBracket() {

		ISourceViewer sourceViewer = getSourceViewer();
		IDocument document = sourceViewer.getDocument();
		
		if (document == null)
			return;
		
		if (m_matcher == null) 
			m_matcher= new ProPairMatcher(BRACKETS);
		ISelection selection = getSelectionProvider().getSelection();
		if (!(selection instanceof ITextSelection))
			return;
		ITextSelection textSelect = (ITextSelection)selection;
		// The caret is taken as the selection end. Selections longer than one character are
		// rejected with a status message and a beep.
		int length = textSelect.getLength();
		int offset = textSelect.getOffset() + length;
        if (length > 1) {
			setStatusLineErrorMessage(Messages.GotoMatchingBracket_ErrorInvalidSelection);
			sourceViewer.getTextWidget().getDisplay().beep();
			return;
		}

		IRegion region= m_matcher.match(document, offset);
		if (region == null) {
			setStatusLineErrorMessage(Messages.GotoMatchingBracket_ErrorNoMatchingBracket);
			sourceViewer.getTextWidget().getDisplay().beep();
			return;
		}

		// The caret goes just after the region's first character, or to its end when it is already
		// there. A region at offset 10 with length 5 moves the caret to 11, or to 15 if it was at
		// 11.
		int newoffset = region.getOffset() + 1;
		if (offset == newoffset)
			newoffset += region.getLength() - 1;
		selectAndReveal(newoffset, 0);
	}
	/**
	 * Public access to the protected getSourceViewer.
	 */
	public ISourceViewer getSourceViewerWrapper() {
		return getSourceViewer();
	}
	public ITextViewer getViewer() {
		return m_viewer;
	}
	/**
	 * Asks the source viewer configuration for the tab width used by this viewer.
	 */
	public int getTabWidth() {
		return m_SourceViewerConfiguration.getTabWidth(getSourceViewer());
	}
	public void enableContentAssistAutoInsert(boolean value) {
	   m_SourceViewerConfiguration.enableContentAssistAutoInsert(value);
    }

    /**
     * The widget offset is converted to a model offset because collapsed folds make the two
     * differ. If reading the caret throws, widget offset 0 is converted instead.
     */
    public int getCaretOffset() {
		int caret;
		try {
			caret = getSourceViewer().getTextWidget().getCaretOffset();
		}
		catch (Exception e) {
			caret = 0;
		}
        return widgetOffset2ModelOffset(getSourceViewer(), caret);
	}
	
    public void documentAboutToBeChanged(DocumentEvent event) {
    	IDocumentProvider dp = getDocumentProvider();
		if (dp == null)
			return;
		if (m_OccurrencesFinderJob != null)
			m_OccurrencesFinderJob.doCancel();
		IDocument document = dp.getDocument(getEditorInput());
		int offset = event.getOffset();
		int length = event.getLength();

		IResource file = getWorkspaceRoot();
		if (file == null || !file.exists())
			return;
		
		IMarker [] problemMarkers = null;
		try {
			String fullyQualifiedFileName = WorkspaceUtilities.getEditorsAbsolutePath(getEditorInput()).toOSString();
			problemMarkers = WorkspaceUtilities.getMarkersAsArray(fullyQualifiedFileName, IMarker.MARKER);
			int firstChangedLine = document.getLineOfOffset(offset);
			int lastChangedLine  = document.getLineOfOffset(offset + length);
			boolean bNeedUpdate = false;
			for (int i = 0; i < problemMarkers.length; ++i) {
				final IMarker marker = problemMarkers[i];
				if (marker == null || marker.getAttribute(IMarker.LINE_NUMBER) == null) {
					continue;
				}
				int lineOfMarker = (Integer)marker.getAttribute(IMarker.LINE_NUMBER);
				
				if (lineOfMarker >= firstChangedLine && lineOfMarker <= lastChangedLine) {

					WorkspaceJob job = new WorkspaceJob("delete marker") {
						public  IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
							WorkspaceUtilities.deleteProblemMarker(marker);
			        		return Status.OK_STATUS;
			        	}
					};
					ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(file);
					job.setRule(rule);
					job.schedule();
					bNeedUpdate = true;
				}
			}
			if (bNeedUpdate) { 
				ProblemsLabelDecorator.update();
			}
		} catch (CoreException ce ) {
			ce.printStackTrace();
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}		
	}

	/**
	 * A finished edit also invalidates any occurrence search still in progress.
	 */
	public void documentChanged(DocumentEvent event) {
		if (getDocumentProvider() == null)
			return;
		if (m_OccurrencesFinderJob != null)
			m_OccurrencesFinderJob.doCancel();
	}
	
	/**
	 * Task tag changes trigger a marker rescan and return. A folding change applies the new state
	 * and falls through. Mark occurrences resets the selection so the post-selection listener runs
	 * again. The IDL tab settings reconfigure tabs and the spaces converter. The base editor's own
	 * spacesForTabs and tabWidth keys are swallowed, so super never applies them.
	 */
	protected void handlePreferenceStoreChanged(PropertyChangeEvent event)
	{
        String prop = event.getProperty();
        if ("IDLDT_TASK_TAG_HIGH".equals(prop) || "IDLDT_TASK_TAG_NORMAL".equals(prop) || "IDLDT_TASK_TAG_LOW".equals(prop)) {
        	updateTodoMarkers();
        	return;
        }
        if ("IDLDT_ENABLE_CODE_FOLDING".equals(prop)) {
        	IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
        	if (store != null) {
        		boolean enableCodeFolding = store.getBoolean("IDLDT_ENABLE_CODE_FOLDING");
				setCodeFolding(enableCodeFolding);
        	}
        }
        if ("IDLDT_MARK_OCCURRENCES".equals(prop)) {
            ISelection selection = doGetSelection();
            getSelectionProvider().setSelection(selection);
        }
        if ("IDLDT_SPACES_FOR_TABS".equals(prop)) {
            if (isTabsToSpacesConversionEnabled())
                installTabsToSpacesConverter();
            else
                uninstallTabsToSpacesConverter();
            return;
        } else if ("IDLDT_TAB_WIDTH".equals(prop)) {
        	IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
        	if (store != null) {
        		// Changing the tab stops reflows the text, so the top visible line is saved and
        		// restored to keep the view in place.
        		int topIndex = getSourceViewer().getTopIndex();
        		getSourceViewer().getTextWidget().setTabs(store.getInt("IDLDT_TAB_WIDTH"));
        		getSourceViewer().setTopIndex(topIndex);
        	}
            // The converter is reinstalled so that it picks up the new width.
            if (isTabsToSpacesConversionEnabled()) {
                uninstallTabsToSpacesConverter();
                installTabsToSpacesConverter();
            }
			return;
		}  else if ("spacesForTabs".equals(prop) || "tabWidth".equals(prop)) {
			return;
		}
		super.handlePreferenceStoreChanged(event);
	}

	/**
	 * Changes from the shared UI preference store go through the same handler as the editor's own
	 * store.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		handlePreferenceStoreChanged(event);

	}
	
    /*
     * @see AbstractDecoratedTextEditor#isTabsToSpacesConversionEnabled
     */
    protected boolean isTabsToSpacesConversionEnabled()
    {
    	IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
    	if (store != null)
           return store.getBoolean("IDLDT_SPACES_FOR_TABS");
    	else
    		return false;
    }

   /**
    * Run to line is offered only for a resumable IDL thread or stack frame, and only when the
    * selected line holds a statement.
    */
   public boolean canRunToLine(IWorkbenchPart part, ISelection selection, ISuspendResume target) {
	   if (! (target instanceof IDLThread) && !(target instanceof IDLStackFrame))
		   return false;
	   
	if (!target.canResume())
		return false;
	
	if (!isOnStatementLine(part, selection))
		return false;

	return true;
   }
   
   public void runToLine(IWorkbenchPart part, ISelection selection, ISuspendResume target) throws CoreException {
	   
	   ITextSelection textSelection = (ITextSelection) selection;
	   
	   // line numbers are 0-based, so we have to add one to each of them
	   int lineNumber = textSelection.getStartLine() + 1;
	   int offset = textSelection.getOffset();

	   IDLDebugTarget debugTarget = IPS.proxy().getDebugTarget();

	   IEditorInput input = getEditorInput();

	   IBreakpoint bp = null;
   		   
   		   IPath path = null;
   		   // The path comes from the input's ILocationProvider and stays null when the input has
   		   // none.
   		   ILocationProvider loc = input.getAdapter(ILocationProvider.class);
   		   if (loc != null)
   			   path = loc.getPath(input);
   	       		   
   		   bp = new IDLExternalLineBreakpoint(path, lineNumber, offset, true);
   	 
   	   // RunToLineHandler adds the temporary breakpoint, resumes the target, and removes the
   	   // breakpoint again. The cast through Object passes the IDL debug target as an IDebugTarget.
   	   RunToLineHandler runHandler = new RunToLineHandler((IDebugTarget) (Object) debugTarget, target, bp);
   	   runHandler.run(getProgressMonitor());
	      
   }
   
   /**
    * A line counts as a statement when, after trimming, it is not empty and does not start with
    * ';' or '@'. Unreadable lines and non-text selections do not count.
    */
   private boolean isOnStatementLine(IWorkbenchPart part, ISelection selection) {
	   
	   if (part instanceof IEditorPart && selection instanceof ITextSelection) {
		   int n = ((ITextSelection)selection).getStartLine();
		   String s = ProEditorUtilities.getLineAsString((IEditorPart)part, n);
		   if (s == null) 
			   return false; 
		   s = s.trim();
		   if (s.length() == 0)
			   return false;
		   char c = s.charAt(0);
		   return ((c != ';') && (c != '@'));
	   }
	   
	   return false;
   }
	/**
	 * Synchronized with the registration in init. Each pending command is queued once and then
	 * cleared, so a repeated notification sends nothing again.
	 */
	public synchronized void serverReady() {
		if (m_changeWorkingDirCmd != null) {
			IPS.commands().queueSilentExecuteString(m_changeWorkingDirCmd);
			m_changeWorkingDirCmd = null;
		}
		if (m_compileFileCmd != null) {
			IPS.commands().queueSilentExecuteString(m_compileFileCmd);
			m_compileFileCmd = null;
		}
	}
    /**
     * A post-selection listener fires once the selection settles, instead of on every caret step.
     * createPartControl calls this once per editor.
     */
    void installHighlighter() {
    	ISourceViewer viewer = getSourceViewer();
    	EditorSelectionChangedListener findOccurSelChangedListener =
    		new EditorSelectionChangedListener();
        if (viewer instanceof IPostSelectionProvider) {
            IPostSelectionProvider ps = (IPostSelectionProvider) viewer;
            ps.addPostSelectionChangedListener(findOccurSelChangedListener);
        }
    }
    
    // Listens for selection changes in the viewer to mark occurrences of the selected identifier.
    class EditorSelectionChangedListener implements ISelectionChangedListener 
    {
		/**
		 * Updates the occurrence annotations for the new selection.
		 */
    	public void selectionChanged(SelectionChangedEvent event) {
    		// The cast assumes the viewer's post selection is a TextSelection.
    		updateOccurrenceAnnotations((TextSelection)event.getSelection());
    	}
	}
    
    /**
     * Removes the last occurrence set in one replaceAnnotations call, under the model's lock. It
     * needs a model that implements IAnnotationModelExtension, and it forgets the set afterwards.
     */
    public void removeOccurrenceAnnotations() {
		IDocumentProvider documentProvider= getDocumentProvider();
		if (documentProvider == null) {
			return;
		}
		
		IAnnotationModel annotationModel= documentProvider.getAnnotationModel(getEditorInput());
		if (annotationModel != null && m_OccurrenceAnnotations != null) {
			synchronized (getLockObject(annotationModel)) {
				((IAnnotationModelExtension)annotationModel).replaceAnnotations(m_OccurrenceAnnotations, null);
				m_OccurrenceAnnotations= null;
			}
		}
    }

    /**
     * Old marks are removed first, so they also disappear when the new selection is null or
     * marking is turned off.
     */
    void updateOccurrenceAnnotations(TextSelection selection) {
		removeOccurrenceAnnotations();

		IAnnotationModel annotationModel= getDocumentProvider().getAnnotationModel(getEditorInput());
		if (annotationModel == null)
			return;

		if (selection == null)
			return;

		boolean bMarkOccurrences = UIPreferenceManager.getPreferenceStore().getBoolean("IDLDT_MARK_OCCURRENCES");
		if (!bMarkOccurrences)
			return;

        if (m_OccurrencesFinderJob != null)
            m_OccurrencesFinderJob.cancel();

        // The job object gives cancellation through doCancel and the monitor. It runs
        // synchronously here on the caller's thread.
        m_OccurrencesFinderJob = new OccurrencesFinderJob(annotationModel, selection);
        // The job is run directly on the calling thread rather than scheduled.
		m_OccurrencesFinderJob.run(new NullProgressMonitor());
    }
    
    /**
     * Finds the word at the selection and marks all whole-word, case-insensitive matches in the
     * document. doCancel sets a flag that isCanceled checks between matches, in addition to the
     * monitor's cancel state.
     */
    private class OccurrencesFinderJob extends Job {

        private IAnnotationModel fannotationModel;
        private TextSelection fSelection;
        private boolean fCanceled= false;
		private IProgressMonitor fProgressMonitor;
        
        public OccurrencesFinderJob(IAnnotationModel annotationModel, TextSelection selection) {
            super(Messages.ProEditor_FindOccurrencesJob);
            fannotationModel= annotationModel;
            fSelection= selection;
        }
        
        void doCancel() {
        	fCanceled= true;
        	cancel();
        }

        private boolean isCanceled() {
            // fProgressMonitor is assigned at the start of run, so this is meant to be called from
            // run.
            return fCanceled || fProgressMonitor.isCanceled();
        }
        
        protected String getSelectedWord() {
        	char ch;
        	String sSelection = "";
        	try {
        		// A selection longer than one character is used verbatim. Otherwise the word
        		// around the offset is collected, where a word is made of letters, digits and '_'.
        		if (fSelection.getLength() > 1) {
        			sSelection = m_viewer.getDocument().get(fSelection.getOffset(),fSelection.getLength());
        		} else {
        			IDocument document = m_viewer.getDocument();
        			int offset = fSelection.getOffset();
        			
        			// A whitespace character at the offset gives "". Any other character starts a
        			// scan backwards from the previous character, so with "abc(" and the offset on
        			// '(' the result is "abc". An offset at the very end of the document gives ""
        			// through the exception.
        			ch = document.getChar(offset);
        			if(!Character.isWhitespace(ch)) {
        				// back up to begin of word
        				// then go forward and append
        				int i = offset-1;
        				for(; i>=0; i--) {
        					ch = document.getChar(i);
        					if(!Character.isLetterOrDigit(ch) && ch != '_') {
        						break;
        					}
        				}
        				for(i=i+1; i<document.getLength(); i++) {
        					ch = document.getChar(i);
        					if(!Character.isLetterOrDigit(ch) && ch != '_') {
        						break;
        					}
        					sSelection += ch;
        				}
        			}
        		}
        	} catch (BadLocationException ble) {
        		
        	}
        	return sSelection;
        }
        
        /**
         * Searches forward from the document start, whole words only, ignoring case and not as a
         * regular expression. Each match becomes an occurrences annotation carrying the matched
         * text, and the next search starts at that match's end. The search stops on no match, on
         * cancellation, or on an exception, keeping the matches found so far.
         */
        public HashMap<Annotation,Position> buildOccurrenceAnnotationMap(String wordOfInterest) {
        	String	 findString		= wordOfInterest;
        	int      startOffset    = 0; // start from the beginning of the line.

    		int endOffset = 0;
    		
    		boolean forwardSearch = true;
    		boolean caseSensitive = false;
    		boolean wholeWord = true;
    		boolean regExSearch = false;

    		IDocument doc = m_viewer.getDocument();
    		HashMap<Annotation,Position> annotationMap = new HashMap<Annotation,Position>();

    		if (findString==null || findString.length() == 0)
    			return annotationMap;

			try {
//    			Find everything from the beginning of the entire document.
				FindReplaceDocumentAdapter adapter = new FindReplaceDocumentAdapter(doc);
				
				int start_line_num=0;
    			IRegion line_info = doc.getLineInformation(start_line_num);
    			startOffset = line_info.getOffset();
				
    			for (IRegion r = adapter.find(startOffset, findString,
    					forwardSearch, caseSensitive, wholeWord, regExSearch);
    					r != null && !isCanceled(); 
    					r = adapter.find(endOffset, findString, 
    							forwardSearch, caseSensitive, wholeWord, regExSearch)
    			)
    			{
    				int line_num = doc.getLineOfOffset(r.getOffset());
    				line_info = doc.getLineInformation(line_num);
    				String word = doc.get(r.getOffset(), r.getLength());
    				Position position = new Position(r.getOffset(), r.getLength());
    				annotationMap.put(new Annotation("com.cyroro.idldt.ui.occurrences", false, word), position);
    				if(forwardSearch) {
    					endOffset = r.getOffset()+r.getLength();
    				} else {
    					endOffset = r.getOffset()-1;
    				}
    			}
    		} catch (BadLocationException outEx) {
    		} catch (IndexOutOfBoundsException e) {
    		} catch (PatternSyntaxException e) {
    			
    		}
    		return annotationMap;
        }
        
		/**
		 * Finds the occurrences of the selected word and annotates them.
		 * @param progressMonitor the monitor used to check for cancellation.
		 */
        @Override
        public IStatus run(IProgressMonitor progressMonitor) {
        	fProgressMonitor = progressMonitor;
            if (isCanceled())
            	return Status.CANCEL_STATUS;

            if (fannotationModel == null)
            	return Status.CANCEL_STATUS;
            
            // The model's lock is held for the whole search and replace, so
            // removeOccurrenceAnnotations cannot interleave with it.
            synchronized (getLockObject(fannotationModel)) {

            	String word = getSelectedWord();
            	if (word == null || word.length() == 0)
            		return Status.OK_STATUS;
            	
            	// Skip short numeric literals.
            	if (word.length() <= 3 && word.matches("[0-9\\.]*"))
            		return Status.OK_STATUS;
            	HashMap<Annotation, Position> annotationMap = buildOccurrenceAnnotationMap(word);

            	if (isCanceled())
            		return Status.CANCEL_STATUS;
            	if (annotationMap == null) {
            		return Status.OK_STATUS;
            	}
        		//annotationMap.size() == 1 when it only finds the word you are on.
        		if (annotationMap.size() == 1) 
        		{
              		return Status.OK_STATUS;
        		}
        		// Models without the extension get the annotations added one by one. Otherwise the
        		// previous set is replaced with the new one in a single call.
        		if (!(fannotationModel instanceof IAnnotationModelExtension)) {
        			Iterator <Map.Entry<Annotation, Position>> iter = annotationMap.entrySet().iterator();
        			while (iter.hasNext()) {
        				Map.Entry<Annotation, Position> mapEntry = iter.next();
        				fannotationModel.addAnnotation(mapEntry.getKey(), mapEntry.getValue());
        			}
        		} else { 
        			((IAnnotationModelExtension) fannotationModel)
        				.replaceAnnotations(m_OccurrenceAnnotations, annotationMap);
        		}
        		// Remembered so that the next update or removeOccurrenceAnnotations can take these
        		// annotations out again.
        		m_OccurrenceAnnotations = annotationMap.keySet().toArray(new Annotation[annotationMap.keySet().size()]);
			}
            return Status.OK_STATUS;
        }
        
    }

    /**
     * Prefers the model's own lock object, so edits here share a lock with other users of the same
     * model, and falls back to the model itself.
     */
    Object getLockObject(IAnnotationModel annotationModel) {
		if (annotationModel instanceof ISynchronizable) {
			Object lock= ((ISynchronizable)annotationModel).getLockObject();
			if (lock != null)
				return lock;
		}
		return annotationModel;
	}
	/**
	 * Sends "procedureName, selection" to the IDL console command line. A line separator is added
	 * when the selection does not end in '\n'. Example: "PRINT" with "x" selected sends "PRINT, x"
	 * plus the separator. An empty or unreadable selection sends nothing, and console failures are
	 * ignored.
	 */
	public void performIDLProcedureOnSelectedText(String procedureName) {
	      Point sel = m_viewer.getSelectedRange();
	      if (sel == null)
	    	  return;
	      
	      IEditorInput editorInput = getEditorInput();
	      IDocument document= getDocumentProvider().getDocument(editorInput);
	      String selectedText;
	      try 
	      {
	    	  // sel.x is the offset
	    	  // sel.y is the length
	          selectedText = document.get(sel.x, sel.y);
	      }
          catch (BadLocationException e)
          {
        	  return;
          }

	      if (selectedText == null || selectedText.length() == 0)
	    	  return;
	      
	      int iEnd = selectedText.length() - 1;
	      if (selectedText.charAt(iEnd) != '\n')
	      {
	    	    String newline = System.getProperty("line.separator");
	    	    selectedText += newline;
	      }
	      
	      try {
	    	  IDLConsoleViewer.get().doDropTextIntoCommandLine(-1, procedureName + ", " + selectedText, false);
	      }
	      catch(Exception e)
	      {
	      }
   }

	/**
	 * Like performIDLProcedureOnSelectedText, but sends the selection as it is, with no procedure
	 * name in front.
	 */
	public void runSelectedText() {
	      Point sel = m_viewer.getSelectedRange();
	      if (sel == null)
	    	  return;
	      
	      IEditorInput editorInput = getEditorInput();
	      IDocument document= getDocumentProvider().getDocument(editorInput);
	      String selectedText;
	      try 
	      {
	    	  // sel.x is the offset
	    	  // sel.y is the length
	          selectedText = document.get(sel.x, sel.y);
	      }
          catch (BadLocationException e)
          {
        	  return;
          }

	      if (selectedText == null || selectedText.length() == 0)
	    	  return;
	      
	      int iEnd = selectedText.length() - 1;
	      if (selectedText.charAt(iEnd) != '\n')
	      {
	    	    String newline = System.getProperty("line.separator");
	    	    selectedText += newline;
	      }
	      
	      try {
	    	  IDLConsoleViewer.get().doDropTextIntoCommandLine(-1, selectedText, false);
	      }
	      catch(Exception e)
	      {
	      }
		
	}

	/**
	 * Sets the directory shown by the file dialogs.
	 * 
	 * @param newDir The directory name in which the file resides.
	 */
	
	public static void setFilterPath(String newDir) {
		// Also makes sure the Project Explorer listener exists, and copies the path to the
		// open-file action so both dialogs start in the same place.
		m_filterPath = newDir;
		if (m_ProjectExplorerListener == null)
			createProjectExplorerListener();
		OpenLocalFileAction.setFilterPath(newDir);
	}
	/**
	 * Builds one annotation per reported line from IDL code coverage for each routine, plus
	 * "$MAIN$" when the unit has a main program. The IDL command stores the result as a string in
	 * !IDLDT_TEMPDIR, and the editor reads that back. Routines with no name, no result, or no ':'
	 * in the result are skipped.
	 */
	HashMap<Annotation, Position> buildCodeCoverageAnnotationMap() {
		
		HashMap<Annotation,Position> annotationMap = new HashMap<Annotation,Position>();
		IEditorInput input = getEditorInput();

		IIDLCompilationUnit cu = IDLEditorUtilities.getEditorsCompilationUnit(input);

		if (cu == null)
			return annotationMap;

		ArrayList <IDOMNode> list = cu.getChildrenOfType(IDOMNode.ROUTINE);
		if (cu.hasMainProg())
			list.add(new IDLRoutine(null, "$MAIN$", false, 0, 0, 0, 0));
		IIDLRoutine [] routines = new IIDLRoutine[list.size()];
		routines = list.toArray(routines);

		IDocument doc = m_viewer.getDocument();
		for (IIDLRoutine routine : routines) {
			String routineName = routine.getElementName();
			String functionKeyword = routine.isFunction() ? ",/FUNCTION" : "";
			if (routineName.length() == 0)
				continue;
			// ",/FUNCTION" is added for functions, so coverage is asked for the right kind of
			// routine.
			String cmd = "DEFSYSV, '!IDLDT_TEMPDIR', Code_Coverage('" + routineName + "'" + functionKeyword + ",/QUIET,/STRING)";
			IPS_Access.get().IPS_ExecuteString(cmd, true, false, true);
			IDLVariable var = IPS.commands().getIDLVariable("!IDLDT_TEMPDIR");
			if (var == null)
				continue;
			String varStr = var.getString();
			if (varStr == null || varStr.length() == 0)
				continue;
			// The part before ':' lists lines not run and the part after it lists lines run. A
			// line in both lists counts as partly run. Example: "3,5,7:5,9" gives not run {3,7},
			// run {9} and partly run {5}.
			String [] varSplit = varStr.split(":");
			if (varSplit.length < 2)
				continue;
			String [] strNotRun = varSplit[0].split(",");
			String [] strRun = varSplit[1].split(",");
			HashSet <String> setNotRun = new HashSet <String>(Arrays.asList(strNotRun));
			HashSet <String> setRun = new HashSet <String>(Arrays.asList(strRun));
			HashSet <String> setPartRun = new HashSet <String>();
			for (String s : setNotRun) {
				if (setRun.contains(s)) {
					setPartRun.add(s);
				}
			}
			for (String s : setPartRun) {
				setNotRun.remove(s);
				setRun.remove(s);
			}
			try {
				for (String strLine : setNotRun) {
					int line = Integer.valueOf(strLine);
					if (line <= 0)
						continue;
					// Reported lines are 1-based, hence line-1. Lines at 0 or below are skipped,
					// and a line past the document end stops the annotation of the rest of this
					// routine.
					IRegion line_info = doc.getLineInformation(line-1);
					Position position = new Position(line_info.getOffset(), line_info.getLength());
					String word = doc.get(line_info.getOffset(), line_info.getLength());
					Annotation a = new Annotation("com.cyroro.idldt.ui.codecoveragenotrun", false, word);
					annotationMap.put(a, position);
				}
				for (String strLine : setRun) {
					int line = Integer.valueOf(strLine);
					if (line <= 0)
						continue;
					IRegion line_info = doc.getLineInformation(line-1);
					Position position = new Position(line_info.getOffset(), line_info.getLength());
					String word = doc.get(line_info.getOffset(), line_info.getLength());
					Annotation a = new Annotation("com.cyroro.idldt.ui.codecoveragerun", false, word);
					annotationMap.put(a, position);
				}
				for (String strLine : setPartRun) {
					int line = Integer.valueOf(strLine);
					if (line <= 0)
						continue;
					IRegion line_info = doc.getLineInformation(line-1);
					Position position = new Position(line_info.getOffset(), line_info.getLength());
					String word = doc.get(line_info.getOffset(), line_info.getLength());
					Annotation a = new Annotation("com.cyroro.idldt.ui.codecoveragepartrun", false, word);
					annotationMap.put(a, position);
				}
			} catch (BadLocationException e) {
				continue;
			}
		}
		return annotationMap;
	}
	/**
	 * Removes the current coverage marks when coverage is off. When it is on, it rebuilds the
	 * marks later on the UI thread and replaces the previous set in one call. A result of exactly
	 * one annotation is discarded, as in the occurrence search. The model must implement
	 * IAnnotationModelExtension.
	 */
	public void updateCodeCoverage() {
		if (!CodeCoverageHandler.showCodeCoverage)
			removeCodeCoverage();
		IDocumentProvider documentProvider= getDocumentProvider();
		if (documentProvider == null) {
			return;
		}
		final IAnnotationModel annotationModel = documentProvider.getAnnotationModel(getEditorInput());
		if (annotationModel == null)
			return;

		if (!CodeCoverageHandler.showCodeCoverage)
			return;

		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
    			public void run() {
					HashMap<Annotation, Position> annotationMap = buildCodeCoverageAnnotationMap();
					if (annotationMap == null) {
						return;
					}
					if (annotationMap.size() == 1)  {
						return;
					}
					synchronized (getLockObject(annotationModel)) {
						((IAnnotationModelExtension) annotationModel)
							.replaceAnnotations(m_CodeCoverageAnnotations, annotationMap);
						m_CodeCoverageAnnotations = annotationMap.keySet().toArray(new Annotation[annotationMap.keySet().size()]);
					}
    			}
		});
	}
	/**
	 * The coverage annotations currently shown, kept so they can be replaced or removed as a set.
	 */
	Annotation[] m_CodeCoverageAnnotations = null;
	/**
	 * Removes the current coverage set under the model's lock, then forgets it.
	 */
	private void removeCodeCoverage() {
		IDocumentProvider documentProvider= getDocumentProvider();
		if (documentProvider == null) {
			return;
		}
		
		IAnnotationModel annotationModel= documentProvider.getAnnotationModel(getEditorInput());
		if (annotationModel != null && m_CodeCoverageAnnotations != null) {
			synchronized (getLockObject(annotationModel)) {
				((IAnnotationModelExtension)annotationModel).replaceAnnotations(m_CodeCoverageAnnotations, null);
				m_CodeCoverageAnnotations= null;
			}
		}
    }
	
	/**
	 * Each call returns a new ProblemsLabelDecorator instance.
	 */
	protected ILabelDecorator getLabelDecorator() {
		return new ProblemsLabelDecorator();
	}
 }
