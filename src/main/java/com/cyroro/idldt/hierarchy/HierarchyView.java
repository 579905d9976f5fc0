/*
 * Shows the class hierarchy of an IDL structure in a tree, and the fields and routines of the
 * selected class in a members list beside it. Input comes from the active editor through a part
 * listener when linking is on, from double-clicks, from the search box's Enter key, and from the
 * public setInput overloads. All of these lead to setInput(IIDLStructure, boolean), which looks up
 * the graph node, wraps it under an empty root, records history, selects the node and fills the
 * members list. getClassForPath resolves the class for a file path. It also sets a special-case
 * flag and compilation unit that change how members are built and opened later. Toggle and layout
 * choices are written to the UI preference store and read back when the controls are created.
 */
package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLField;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.Orientation;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.hierarchy.actions.AlphabetizeMembersAction;
import com.cyroro.idldt.hierarchy.actions.HideFieldsAction;
import com.cyroro.idldt.hierarchy.actions.NavigationHistoryAction;
import com.cyroro.idldt.hierarchy.actions.ShowInheritedMembersAction;
import com.cyroro.idldt.hierarchy.actions.ToggleLayoutAction;
import com.cyroro.idldt.hierarchy.actions.ToggleSubSuperAction;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;
import com.cyroro.idldt.util.StringUtils;
import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ViewPart;

/**
 * Registers as a DOM listener so that a DOM rebuild can re-resolve the shown class. The
 * registration is made by the constructor's background thread, not in createPartControl.
 */
public class HierarchyView extends ViewPart implements IIDLDOMListener
{
	public static final String ID_HIERARCHY_VIEW = "com.cyroro.idldt.HierarchyView"; //$NON-NLS-1$

	/**
	 * Preference keys for the persisted choices. Each is written when the user flips the matching
	 * control and read in createPartControl. Defaults are set there for link, subclasses,
	 * inherited and layout only, so alphabetize and hide-fields start as false.
	 */
	private static final String HIERARCHY_VIEW_LINK_WITH_EDITOR    = "HIERARCHY_VIEW_LINK_WITH_EDITOR"; //$NON-NLS-1$
	private static final String HIERARCHY_VIEW_SHOW_SUBS           = "HIERARCHY_VIEW_SHOW_SUBS"; //$NON-NLS-1$
	private static final String HIERARCHY_VIEW_SHOW_INHERITED      = "HIERARCHY_VIEW_SHOW_INHERITED"; //$NON-NLS-1$	
	private static final String HIERARCHY_VIEW_LAYOUT              = "HIERARCHY_VIEW_LAYOUT"; //$NON-NLS-1$
	private static final String HIERARCHY_VIEW_ALPHABETIZE_MEMBERS = "HIERARCHY_VIEW_ALPHABETIZE_MEMBERS"; //$NON-NLS-1$
	private static final String HIERARCHY_VIEW_HIDE_FIELDS         = "HIERARCHY_VIEW_HIDE_FIELDS"; //$NON-NLS-1$
	
	/**
	 * Values stored under HIERARCHY_VIEW_LAYOUT. Horizontal and vertical map to the sash
	 * orientation; single is handled only by setViewLayout, which never stores it.
	 */
	public static final int VIEW_LAYOUT_VERTICAL   = 0;
	public static final int VIEW_LAYOUT_HORIZONTAL = 1;
	public static final int VIEW_LAYOUT_SINGLE     = 2;
	
	TreeViewer  _hierarchyViewer;
	Label       _membersModeLabel;
	ViewForm    _hierarchyViewForm;
	Action      _linkAction;
	/**
	 * When true, editor activation drives the input, and choosing a class opens its file in an
	 * editor.
	 */
	boolean     _linkingEnabled;
	/**
	 * Assigned by the constructor's polling thread, so it can still be null while the part is
	 * built; getClassForPath, addClassNameProposals and dispose check for that.
	 */
	IIDLDOMManager _domManager;
	ViewForm    _membersViewForm;
	Table       _membersTable;
	SashForm    _sashForm;
	
	MembersViewer           _membersViewer;
	Label                   _membersTitle;
	ShowInheritedMembersAction _showInheritedMembersAction;
	AlphabetizeMembersAction _alphabetizeMembersAction;
	HideFieldsAction _hideFieldsAction;
	NavigationHistoryAction _forwardNavigationAction, _backwardNavigationAction;
	
	/**
	 * Must be created before linking is first applied, because enabling linking can reach
	 * addHistoryEntry.
	 */
	NavigationHistory _navigationHistory;

	SearchText _searchText;
	
	/**
	 * Set when getClassForPath could only resolve the class from the file-name part before a
	 * double underscore (e.g. myclass__draw.pro). It alters double-click, member selection, member
	 * flags and editor reopening.
	 */
	boolean _flagForSpecialCase;

	/**
	 * Compilation unit of the structure found in that special case; it is given to members that
	 * have none.
	 */
	private IIDLCompilationUnit _icuForSpecialCase;
	
	
	public HierarchyView()
	{
		// Polls every 100 ms until an active DOM manager exists, then adds this view as a
		// listener. An interrupted sleep is printed and polling simply continues.
		Thread t = new Thread()
		{
			public void run()
			{
				while (true)
				{
					_domManager = IDLDOMManager.getActiveManager();
					if (_domManager != null)
						break;
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				_domManager.addListener(HierarchyView.this);
			}
		};
		t.start();
	}

	/**
	 * editorActivated ignores these calls unless linking is on and the view is visible. Editor
	 * activation and this view coming to top, opening or becoming visible all re-read the active
	 * editor.
	 */
	private IPartListener2 partListener2 = new IPartListener2()
	{
		public void partActivated(IWorkbenchPartReference ref)
		{
			if (ref.getPart(true) instanceof IEditorPart)
			{
				editorActivated(getViewSite().getPage().getActiveEditor());
			}
		}

		public void partBroughtToTop(IWorkbenchPartReference ref)
		{
			if (ref.getPart(true) == HierarchyView.this)
			{
				editorActivated(getViewSite().getPage().getActiveEditor());
			} else if (ref.getPart(true) instanceof IEditorPart)
			{
				editorActivated(getViewSite().getPage().getActiveEditor());
			}
		}

		public void partClosed(IWorkbenchPartReference ref)
		{
			// Clears the tree only when an editor closed, linking is on and no editor references
			// remain on the active page. The members list is not touched here.
			if (ref.getPart(true) instanceof IEditorPart)
			{
				final IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (ww != null)
				{
					final IWorkbenchPage wp = ww.getActivePage();
					if (wp != null)
					{
						IEditorReference[] editors = wp.getEditorReferences();
						if (_linkingEnabled && editors.length == 0)
							_hierarchyViewer.setInput(null);
					}
				}
			}
		}

		public void partDeactivated(IWorkbenchPartReference ref)
		{
		}

		public void partOpened(IWorkbenchPartReference ref)
		{
			if (ref.getPart(true) == HierarchyView.this)
			{
				editorActivated(getViewSite().getPage().getActiveEditor());
			}
		}

		public void partHidden(IWorkbenchPartReference ref)
		{

		}

		public void partVisible(IWorkbenchPartReference ref)
		{
			if (ref.getPart(true) == HierarchyView.this)
			{
				editorActivated(getViewSite().getPage().getActiveEditor());
			}
		}

		public void partInputChanged(IWorkbenchPartReference ref)
		{

		}
	};

	/**
	 * Builds the sash with the tree in one pane and the members in the other, creates toolbar and
	 * menu actions from stored preferences, then installs listeners. The content provider must be
	 * set before setViewerOrientation. The navigation history must exist before toggleLinking.
	 */
	public void createPartControl(Composite parent)
	{
		IPreferenceStore iStore = UIPreferenceManager.getPreferenceStore();

		_sashForm = new SashForm(parent, SWT.SMOOTH);
		

		
		// A stored VIEW_LAYOUT_SINGLE matches neither branch, so the sash keeps the orientation it
		// was created with.
		iStore.setDefault(HIERARCHY_VIEW_LAYOUT, VIEW_LAYOUT_VERTICAL);
		int layout = iStore.getInt(HIERARCHY_VIEW_LAYOUT);

		if (layout == VIEW_LAYOUT_HORIZONTAL)
		{
			_sashForm.setOrientation(SWT.HORIZONTAL);
		}
		else if (layout == VIEW_LAYOUT_VERTICAL)
		{
			_sashForm.setOrientation(SWT.VERTICAL);
		}

		// ==========================================
		// Class Hierarchy
		//

		IActionBars actionBars = getViewSite().getActionBars();
		
		IToolBarManager tbmanager = actionBars.getToolBarManager();
		
		// -- Search text control, added to the hierarchy toolbar below
		_searchText = new SearchText("com.cyroro.idldt.hierarchyview.searchText"); //$NON-NLS-1$
		
		// -- Link with Editor toggle
		_linkAction = new Action(Messages.ViewActionLinkWithEditor_Label, Action.AS_CHECK_BOX)
		{
			// A check-box action has already flipped its state when run is called, so isChecked is
			// the new value both to apply and to persist.
			public void run()
			{
				toggleLinking(isChecked());
				UIPreferenceManager.getPreferenceStore().setValue(HIERARCHY_VIEW_LINK_WITH_EDITOR, isChecked());
			}
		};

		_linkAction.setImageDescriptor(UIPlugin.getImageDescriptor("icons/synced.gif")); //$NON-NLS-1$
		tbmanager.add(_linkAction);
		tbmanager.update(false);

		_hierarchyViewForm = new ViewForm(_sashForm, SWT.NONE);

		// Multiple selection is allowed, but every listener below acts on the first selected
		// element only.
		_hierarchyViewer = new TreeViewer(_hierarchyViewForm, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		_hierarchyViewer.setContentProvider(new HierarchyContentProvider());
		_hierarchyViewer.setLabelProvider(new HierarchyLabelProvider());

		_hierarchyViewForm.setContent(_hierarchyViewer.getControl());

		// ===========================================
		// Members Table for selected class
		//
		_membersViewForm = new ViewForm(_sashForm, SWT.NONE);

		_membersTable = new Table(_membersViewForm, SWT.VIRTUAL);

		_membersViewer = new MembersViewer(_membersViewForm, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);

		_membersViewForm.setContent(_membersViewer.getControl());

		// title label for the selected class
		Composite c = new Composite(_membersViewForm, SWT.NONE);
		RowLayout rlayout = new RowLayout();
		rlayout.center = true;
		rlayout.marginLeft = 0;
		rlayout.spacing = 1;
		c.setLayout(rlayout);
					
		_membersTitle = new Label(c, SWT.HORIZONTAL | SWT.LEFT);
		_membersTitle.setAlignment(SWT.LEFT | SWT.BOTTOM);
		_membersViewForm.setTopLeft(c);

		// add the toggle for show/hide inherited methods

		ToolBar membersViewerToolBar = new ToolBar(_membersViewForm, SWT.FLAT);
		_membersViewForm.setTopRight(membersViewerToolBar);
		ToolBarManager memberstbmanager = new ToolBarManager(membersViewerToolBar);
		
		// Hide Fields
		_hideFieldsAction = new HideFieldsAction(this, iStore.getBoolean(HIERARCHY_VIEW_HIDE_FIELDS));
		memberstbmanager.add(_hideFieldsAction);
		
		// Alphabetize Members
		_alphabetizeMembersAction = new AlphabetizeMembersAction(this, iStore.getBoolean(HIERARCHY_VIEW_ALPHABETIZE_MEMBERS));
		memberstbmanager.add(_alphabetizeMembersAction);
		
		// Show Inherited
		iStore.setDefault(HIERARCHY_VIEW_SHOW_INHERITED, true);
		_showInheritedMembersAction = new ShowInheritedMembersAction(this, iStore.getBoolean(HIERARCHY_VIEW_SHOW_INHERITED));
		memberstbmanager.add(_showInheritedMembersAction);
		
		memberstbmanager.update(true);
		
		// Expand all branches in the hierarchy when we set an input
		_hierarchyViewer.setAutoExpandLevel(-1);

		// Both orientation actions are checked from one stored flag, so exactly one is on. The
		// content provider gets the same orientation, which getCurrentInputNode relies on to read
		// the matching list.
		ToggleSubSuperAction viewSubsAction = new ToggleSubSuperAction(this,DOMStructureGraph.Orientation.SUBCLASSES);
		iStore.setDefault(HIERARCHY_VIEW_SHOW_SUBS, true);
		boolean showSubs = iStore.getBoolean(HIERARCHY_VIEW_SHOW_SUBS);
		viewSubsAction.setChecked(showSubs);

		ToggleSubSuperAction viewSupersAction = new ToggleSubSuperAction(this,DOMStructureGraph.Orientation.SUPERCLASSES);
		viewSupersAction.setChecked(!showSubs);
		setViewerOrientation(showSubs ? DOMStructureGraph.Orientation.SUBCLASSES
				: DOMStructureGraph.Orientation.SUPERCLASSES);
		
		ToolBar hierarchyViewerToolBar = new ToolBar(_hierarchyViewForm, SWT.FLAT);
		_hierarchyViewForm.setTopLeft(hierarchyViewerToolBar);
		ToolBarManager hierarchytbmanager = new ToolBarManager(hierarchyViewerToolBar); 

		hierarchytbmanager.add(viewSubsAction);
		hierarchytbmanager.add(viewSupersAction);
		
		_forwardNavigationAction = new NavigationHistoryAction(this, true);
		_backwardNavigationAction = new NavigationHistoryAction(this, false);
		_navigationHistory = new NavigationHistory(this, _backwardNavigationAction, _forwardNavigationAction);
		// -- Apply the stored link with editor setting
		iStore.setDefault(HIERARCHY_VIEW_LINK_WITH_EDITOR, true);
		// Applied here, after the navigation history exists, because enabling linking with an
		// active editor sets an input and adds a history entry.
		toggleLinking(iStore.getBoolean(HIERARCHY_VIEW_LINK_WITH_EDITOR));
		hierarchytbmanager.add(_backwardNavigationAction);
		hierarchytbmanager.add(_forwardNavigationAction);
		
		hierarchyViewerToolBar.pack();
		hierarchytbmanager.update(true);
		// The search field is added after the first update, and the manager is updated again so
		// the contribution's control is created in the toolbar.
		hierarchytbmanager.add(_searchText);
		hierarchytbmanager.update(true);
		
		// Removed again in dispose.
		getSite().getPage().addPartListener(partListener2);

		IMenuManager viewMenu = actionBars.getMenuManager();
		
		ToggleLayoutAction horizontalLayoutAction = new ToggleLayoutAction(this, VIEW_LAYOUT_HORIZONTAL);
		ToggleLayoutAction verticalLayoutAction = new ToggleLayoutAction(this, VIEW_LAYOUT_VERTICAL);

		if (layout == VIEW_LAYOUT_HORIZONTAL)
		{
			horizontalLayoutAction.setChecked(true);
		}
		else if (layout == VIEW_LAYOUT_VERTICAL)
		{
			verticalLayoutAction.setChecked(true);
		}
		
		IMenuManager layoutSubMenu = new MenuManager(Messages.HierarchyView_layout);
		layoutSubMenu.add(horizontalLayoutAction);
		layoutSubMenu.add(verticalLayoutAction);
		
		viewMenu.add(layoutSubMenu);

		
	    // Accepts local selection transfers dropped anywhere on the view;
	    // HierarchyTransferDropAdapter handles them.
	    DropTarget dropTarget = new DropTarget(parent,DND.DROP_DEFAULT|DND.DROP_COPY|DND.DROP_MOVE|DND.DROP_LINK);
	    dropTarget.setTransfer(new Transfer[]{LocalSelectionTransfer.getTransfer()});
	    dropTarget.addDropListener(new HierarchyTransferDropAdapter(this));
	    
	    
		_hierarchyViewer.addDoubleClickListener(new IDoubleClickListener(){

			// With linking on, only the class's file is opened, and the part listener then sets
			// the input from the activated editor. Without linking, the path is resolved directly.
			// A structure whose unit has no DOM file is shown as is.
			public void doubleClick(DoubleClickEvent event) {
				TreeSelection ts = (TreeSelection)event.getSelection();
				GraphNode n = (GraphNode)ts.getFirstElement();

				// In the special case, a double-click on the shown node still goes on and opens or
				// resolves the class's own file.
				if (!_flagForSpecialCase)
				{
					// If we double-click on the current node, we don't do anything
					if (n == getCurrentInputNode())
					{
						return;
					}
				}

				IIDLStructure s = n.m_structure;
				if (s != null) 
				{
                   IIDLCompilationUnit icu = s.getCompilationUnit();
                   IDOMFile file = icu.getDOMFile();
                   if (file != null) {
                	   String fullPath = file.getCanonicalPath();

                	   if (_linkingEnabled)
                	   {
							IDLEditorUtilities.openNativeFileInEditor(fullPath);
                	   }
                	   else
                	   {
                			setInput(fullPath);
                	   }
                   }
                   else
                   {
                	   setInput(s);
                   }
				}
			}
		});

		_hierarchyViewer.addSelectionChangedListener(new ISelectionChangedListener(){

			// An empty selection clears the members list and title; otherwise the members are
			// rebuilt for the first selected node.
			public void selectionChanged(SelectionChangedEvent event) {
				TreeSelection sel = (TreeSelection)event.getSelection();
				GraphNode node = (GraphNode)sel.getFirstElement();
				if (node == null) {
					_membersViewer.setInput(null);
					_membersTitle.setText(""); //$NON-NLS-1$
					return;
				}
				setMembersInput(node);
			}
		});
		
		_membersViewer.addDoubleClickListener(new IDoubleClickListener(){

			public void doubleClick(DoubleClickEvent event) {
				StructuredSelection ss = (StructuredSelection)event.getSelection();
				openMemberInEditor(ss);
			}
		});

		
		_membersViewer.addSelectionChangedListener(new ISelectionChangedListener(){

			// Selecting a member opens it in only two cases. In the special case, it opens when
			// its file is the one in the active editor. Otherwise it opens when linking is on and
			// the member is in the shown class's compilation unit. Members from other files open
			// only on double-click.
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection ss = (StructuredSelection)event.getSelection();

				if (ss == null)
					return;
				
				Member m = (Member)ss.getFirstElement();
				if (m == null)
					return;
				
				IIDLCUMember cumem = m.getCUMember();
				IIDLStructure struct = getCurrentInputStructure();
				if (cumem != null)
				{
					boolean sameInput = struct.getCompilationUnit() == cumem.getCompilationUnit();
					if (_flagForSpecialCase)
					{
						// This is our special case class - pick up a method from the current editor if possible.
						IEditorPart iep = getViewSite().getPage().getActiveEditor();
						if (iep != null)
						{
							IPath pathOfEditor = WorkspaceUtilities.getEditorsAbsolutePath(iep.getEditorInput());
							IDOMFile df = m.getCompilationUnit().getDOMFile();
							if (df != null && pathOfEditor != null && StringUtils.equalsWindowsIgnoreCase(df.getCanonicalPath(), pathOfEditor.toOSString()))
								openMemberInEditor(ss);
						}
					}
					else if (_linkingEnabled && sameInput)
						openMemberInEditor(ss);
				}
			}
		});
	}

	/**
	 * Opens an editor at the first selected member. Members without a compilation-unit member, or
	 * whose unit has no DOM file, are ignored.
	 */
	void openMemberInEditor(StructuredSelection ss){
		if (ss == null)
			return;

		Member m = (Member)ss.getFirstElement();
		if (m == null)
			return;

		IIDLCUMember cumem = m.getCUMember();
		if (cumem != null)
		{
			IIDLCompilationUnit icu = cumem.getCompilationUnit();
			IDOMFile file = icu.getDOMFile();
			if (file != null)
			{
				ProEditorUtilities.openEditorToNode(cumem);
			}
		}
	}

	/**
	 * Builds the members list with fields first, then routines. Fields are inherited fields (when
	 * shown) plus the structure's own fields with isInherit() false, sorted among themselves.
	 * Routines are inherited ones, then routine files named after the class, then the class's
	 * unit, and are sorted separately. Sorting therefore never mixes fields with routines.
	 */
	void setMembersInput(GraphNode node)
	{
		if (node == null) return;
		IIDLStructure struct = node.m_structure;
		if (struct == null) return;
		// The structure's parent is used as its compilation unit; its routines are listed below.
		IIDLCompilationUnit icu = (IIDLCompilationUnit)struct.getParent();
		_membersTitle.setText(struct.getElementName());
		_membersTitle.getParent().layout();
		// Add the fields for the structure
		ArrayList<Member> membersList = new ArrayList<Member>();
		if (!_hideFieldsAction.isChecked()) 
		{
			if (_showInheritedMembersAction.isChecked()) {
				addInheritedFields(node, membersList);
			}
			IIDLField[] fields = struct.getFields(); 
			for (int i=0; i<fields.length; i++)
			{
				IIDLField f = fields[i];
				if (!f.isInherit())
					membersList.add(new Member(fields[i]));
			}

			// Sort the fields
			if (_alphabetizeMembersAction.isChecked()) {
				Collections.sort(membersList);
			}
		}
		
		// Add the routines
		ArrayList<Member> routinesList = new ArrayList<Member>();
		if (_showInheritedMembersAction.isChecked()) {
			addInheritedRoutines(node, routinesList);
		}
		
		// Look for routines of the form classname__foo
		addExternalRoutines(struct, icu, routinesList, false);
		
		IIDLRoutine[] routines = icu.getRoutines();
		for (int i=0; i< routines.length; i++)
		{
			// Routines of the unit named Core are kept only if they start with this class name and
			// "::"; any other unit contributes all of its routines.
			if (routines[i].getCompilationUnit().getElementName().equals("Core")) { //$NON-NLS-1$
				if (matchesPrefix(struct, routines[i])) {
					routinesList.add(new Member(routines[i]));
				}
			}
			else
			{
				routinesList.add(new Member(routines[i]));
			}
		}
		// Sort the routines
		if (_alphabetizeMembersAction.isChecked()) {
			Collections.sort(routinesList);
		}
		// Applied after sorting, so the special-case pass below covers inherited and external
		// members too.
		membersList.addAll(routinesList);
		
		// Special case - the class was found from the prefix of the file name,
		// so flip the separation flag of each member and fill in a missing compilation unit.
		if (_flagForSpecialCase)
		{
			for (Member m : membersList)
			{
				m._separate = !m._separate;
				if (m._icu == null)
					m._icu = _icuForSpecialCase;
			}
		}
		
		_membersViewer.setInput(membersList);
	}

	/**
	 * Finds routines named class::name that live in their own file called class__name. Example:
	 * struct foo, routine foo::bar in foo__bar.pro. The file name loses four characters to give
	 * foo__bar, the stripped name is bar, and foo__bar matches case-insensitively, so the routine
	 * is added.
	 */
	private void addExternalRoutines(IIDLStructure struct, 
			                         IIDLCompilationUnit icu,
			                         ArrayList<Member> members, 
			                         boolean inherited) {

		String structName = struct.getElementName();
		// These members are routines separated out of the original code. They still count as
		// members of that class, even though they are not part of the compilation unit.
		IIDLRoutine[] candidates = _domManager.findRoutines(structName + "::", //$NON-NLS-1$
				IIDLDOMManager.FIND_PROCEDURES | IIDLDOMManager.FIND_FUNCTIONS
						| IIDLDOMManager.FIND_PLAIN | IIDLDOMManager.FIND_CLASSES
						| IIDLDOMManager.FIND_IN_USER_FILES | IIDLDOMManager.FIND_IN_CATALOG
						| IIDLDOMManager.FIND_IN_LIBRARY | IIDLDOMManager.FIND_PREFIX);
		for (int i=0; i<candidates.length; i++)
		{
			IIDLRoutine candidate = candidates[i];
			String routineName = candidate.getElementName();
			IIDLCompilationUnit compu = candidate.getCompilationUnit();
			// Routines in the structure's own unit are skipped because setMembersInput lists that
			// unit itself; candidates with no unit or no file are skipped too.
			if (compu != icu && compu != null)
			{
				IDOMFile f = compu.getDOMFile();
				if (f != null)
				{
					String cp = f.getCanonicalPath();
					IPath p = new Path(cp);
					String fn = p.lastSegment();
					// Removes a four-character extension such as .pro from the file name.
					fn = fn.substring(0, fn.length() - 4);
					String strippedRoutineName = routineName.replace(structName + "::", ""); //$NON-NLS-1$ //$NON-NLS-2$
					if (fn.equalsIgnoreCase(structName + "__" + strippedRoutineName)) //$NON-NLS-1$
					{
						Member m = new Member(candidate, inherited, compu, true);
						members.add(m);
					}
				}
			}
		}   
	}

	/**
	 * Walks superclasses depth first. For each one it adds that class's routine files, then the
	 * prefixed routines from its unit, then recurses into that class's own superclasses. Unit
	 * routines are deduplicated with contains, which uses Member.equals; external routines are
	 * added without that check.
	 */
	private void addInheritedRoutines(GraphNode node, ArrayList<Member> members)
    {
		Vector<GraphNode> supers = node.m_superclasses;
		for (GraphNode graphNode : supers) {
			IIDLStructure struct = graphNode.m_structure;
			if (struct == null)
				continue;
			IIDLCompilationUnit icu = (IIDLCompilationUnit)struct.getParent();
			addExternalRoutines(struct, icu, members, true);
			IIDLRoutine[] routines = icu.getRoutines();
			for (int i=0; i< routines.length; i++)
			{
				IIDLRoutine r = routines[i];
				// A unit can hold routines of several classes, so only this superclass's prefixed
				// routines are taken.
				if (matchesPrefix(struct, r)) {
				Member m = new Member(r, true, icu);
					if ( ! members.contains(m) )
					{
						members.add(m);
					}
				}
			}
			addInheritedRoutines(graphNode, members);
		}
    }


	/**
	 * Case-insensitive prefix test on class name plus "::". Example: struct Point gives "point::",
	 * so POINT::Init matches and PointInit does not.
	 */
	private boolean matchesPrefix(IIDLStructure s, IIDLRoutine r) {
		String routinePrefix = (s.getElementName() + "::").toLowerCase(); //$NON-NLS-1$
		return  r.getElementName().toLowerCase().startsWith(routinePrefix);
	}


	/**
	 * Same depth-first walk as addInheritedRoutines, for fields with isInherit() false. The
	 * contains check keeps a field reached twice from appearing twice.
	 */
	private void addInheritedFields(GraphNode node, ArrayList<Member> members)
    {
		Vector<GraphNode> supers = node.m_superclasses;
		for (GraphNode graphNode : supers) {
			IIDLStructure struct = graphNode.m_structure;
			if (struct == null)
				continue;
			IIDLField[] fields = struct.getFields();
			for (int i=0; i< fields.length; i++)
			{
				if (!fields[i].isInherit())
				{
					Member m = new Member(fields[i], true, (IIDLCompilationUnit)struct.getParent());
					if ( ! members.contains(m) )
					{
						members.add(m);
					}
				}
			}

			addInheritedFields(graphNode, members);
		}
    }


	/**
	 * Passing the focus request to the sash form.
	 */
	public void setFocus()
	{
		_sashForm.setFocus();
	}

	/**
	 * When linking is enabled with an active editor, the view follows that editor. With no editor,
	 * the shown class's file is opened instead. Disabling linking only records the state.
	 */
	protected void toggleLinking(boolean checked)
	{
		_linkingEnabled = checked;
		_linkAction.setChecked(checked);
		if (checked)
		{
			IEditorPart editor = getSite().getPage().getActiveEditor();
			if (editor != null)
			{
				editorActivated(editor);
			}
			else
			{
				GraphNode node = getCurrentInputNode();
				if (node != null && node.m_structure != null)
				{
					IIDLCompilationUnit icu = node.m_structure.getCompilationUnit();
					if (icu != null)
					{
						IDOMFile df = icu.getDOMFile();
						if (df != null) {
							IDLEditorUtilities.openNativeFileInEditor(df.getCanonicalPath());
						}
					}
				}
			}
		}
	}

	void editorActivated(IEditorPart editor)
	{
		if (editor == null) return;
		// Ignored while the view is hidden; the part listener calls again when the view becomes
		// visible.
		if (!getViewSite().getPage().isPartVisible(this)) return;
		IEditorInput input = editor.getEditorInput();
		if (_linkingEnabled)
		{
			setInput(input);
		}
	}
	
    /**
     * Decodes the percent-escaped raw path of the file's location URI into an absolute local path.
     * Returns null when the file has no location, and setInput(String) then does nothing.
     */
    private String getFullPath(IFile file)
    {
	    URI uri = file.getLocationURI();
	    if (uri == null) return null;
	    String path = URLDecoder.decode(uri.getRawPath());
		File f = new File(path);
		return f.getAbsolutePath();
    }

	protected IIDLStructure getClassForFile(IFile f) {
    	return getClassForPath(getFullPath(f));
    }

	private IIDLStructure getClassForPath(String fullPath) {
    	// Both special-case fields are reset on each call, so a later lookup that succeeds by full
    	// path clears an earlier special case.
    	_flagForSpecialCase = false;
    	_icuForSpecialCase = null;
    	
    	if (fullPath == null || fullPath.isEmpty())
    			return null;
		IPath p = new Path(fullPath);

		if (!p.isValidPath(p.toString()))
			return null;
		
		
		// Example: /x/MyClass__define.pro gives myclass, while /x/util.pro stays util.pro.
		String classToFind = p.lastSegment().toLowerCase().replace("__define.pro", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (_domManager == null)
			return null;
		IIDLStructure[] structs = null;

		// A name still ending in .pro did not end in __define.pro, so the candidates are the
		// structures in that file's unit. Otherwise the class name is searched in user files,
		// catalog and library.
		if (classToFind.toLowerCase().endsWith(".pro")) { //$NON-NLS-1$
			File f = p.toFile();
			IIDLCompilationUnit icu = _domManager.getCompilationUnit(f);
			if (icu != null) {
				structs = icu.getStructures();
			}
		} else {
			structs = _domManager
					.findStructures(classToFind, IIDLDOMManager.FIND_PROCEDURES
							| IIDLDOMManager.FIND_FUNCTIONS | IIDLDOMManager.FIND_PLAIN
							| IIDLDOMManager.FIND_CLASSES | IIDLDOMManager.FIND_IN_USER_FILES
							| IIDLDOMManager.FIND_IN_CATALOG | IIDLDOMManager.FIND_IN_LIBRARY);

		}
		

		// Only a class whose file is this path is accepted here, or a lone Core class (see
		// getStructureForPath).
		IIDLStructure found = getStructureForPath(structs, fullPath);
		if (found != null)
			return found;


		// More work - try and find the class based on the file path
		// Check for structure name before the __ in the file name
		String fn = p.lastSegment();
		// idx > 0 needs at least one character before the double underscore; myclass__draw.pro
		// gives myclass. The first match is taken without checking its file, and the special case
		// is raised.
		int idx = fn.indexOf("__"); //$NON-NLS-1$
		if (idx > 0) {
			classToFind = fn.substring(0, idx);
			structs = _domManager
					.findStructures(classToFind, IIDLDOMManager.FIND_PROCEDURES
							| IIDLDOMManager.FIND_FUNCTIONS | IIDLDOMManager.FIND_PLAIN
							| IIDLDOMManager.FIND_CLASSES | IIDLDOMManager.FIND_IN_USER_FILES
							| IIDLDOMManager.FIND_IN_CATALOG | IIDLDOMManager.FIND_IN_LIBRARY);

			if (structs.length > 0) {
				_flagForSpecialCase = true;
				_icuForSpecialCase = structs[0].getCompilationUnit();
				return structs[0];
			}
		}
		
		// Last resort: the first structure in the file's own unit for which isClass() is true. The
		// result is null when the file has no unit or holds no class.
		IIDLCompilationUnit icu = _domManager.getCompilationUnit(p.toFile());
		
		// Still can't find it - just use the first class structure in the file.
		if (icu == null)
		{
			return null;
		}
		
		structs = icu.getStructures();
		for (int i=0; i<structs.length; i++)
		{
			if (structs[i].isClass())
				return structs[i];
		}

		return null;
    }


	
	/**
	 * Returns a class whose file's canonical path equals fullPath under
	 * StringUtils.equalsWindowsIgnoreCase. A single result that is a class in the unit named Core
	 * is returned first, whatever its path. Returns null for a null array or no match.
	 */
	private IIDLStructure getStructureForPath(IIDLStructure[] structs,
			String fullPath) 
	{
		if (structs == null)
			return null;
		
		// First pick up the ones from Core
		if (structs.length == 1) {
			IIDLStructure s = structs[0];
			if (s.isClass() && s.getCompilationUnit() != null && "Core".equals(s.getCompilationUnit().getElementName())) { //$NON-NLS-1$
				return s;
			}			
		}

		for (int i = 0; i < structs.length; i++) 
		{
			IIDLStructure s = structs[i];
			if (s.isClass() && s.getCompilationUnit()!= null)
			{
				IDOMFile df = s.getCompilationUnit().getDOMFile();
				if (df != null) {
					if (StringUtils.equalsWindowsIgnoreCase(df.getCanonicalPath(), fullPath)) {
						return s;
					}
				}
			}
		}
		return null;
	}

	public void setInput(IFile input)
	{
		// getFullPath may return null, which setInput(String) ignores.
		setInput(getFullPath(input));
	}
	
	public void setInput(DOMStructureGraph.GraphNode node, boolean addToHistory)
    {
		// Only the structure is used, and setInput looks the node up again, so a node from an
		// older graph resolves to the current one.
		setInput(node.m_structure, addToHistory);
    }
	
	public void setInput(DOMStructureGraph.GraphNode node)
    {
		setInput(node, true);
    }

	public void setInput(String fullpath)
	{		
		if (fullpath == null) return;
		
		// A null result from getClassForPath clears the tree.
		IIDLStructure struct = getClassForPath(fullpath);
		setInput(struct);
	}


    /**
     * Picks the structure from a file's unit. A lone structure is used directly. With several, the
     * one whose name equals the file name minus __define.pro is used, the last match winning. If
     * none matches, struct stays null and the tree is cleared.
     */
    void setInputFromFilePath(String fullpath) {
		IIDLCompilationUnit icu = _domManager.getCompilationUnit(new File(fullpath));
		if (icu == null) 
		{
			_hierarchyViewer.setInput(null);
			return;
		}
		IIDLStructure[] structs = icu.getStructures();
		if (structs.length > 0)
		{
			IIDLStructure struct = null;
			if (structs.length == 0)
			{
				return;
			}
			if (structs.length != 1) 
			{
				// Try to pick the structure to use based on the name of the file
				IPath p = new Path(fullpath);
				String nameToFind = p.lastSegment().toLowerCase().replace("__define.pro", ""); //$NON-NLS-1$ //$NON-NLS-2$
				for (int i=0; i<structs.length; i++)
				{
					if (structs[i].getElementName().equalsIgnoreCase(nameToFind))
						struct = structs[i];
				}
			}
			else
			{
				struct = structs[0];
			}
			setInput(struct);
		}
		else
		{
			_hierarchyViewer.setInput(null);
		}
	}

	void setInput(IIDLStructure struct)
	{
		setInput(struct, true);
	}
	
	/**
	 * Looks up the structure's graph node, shows it under a fresh root, optionally records
	 * history, syncs the editor, then selects and expands the node and fills the members list. A
	 * null structure clears the tree.
	 */
	void setInput(IIDLStructure struct, boolean addToHistory)
	{
		if (struct == null)
		{
			_hierarchyViewer.setInput(null);
			return;
		}
		
		DOMStructureGraph.GraphNode node = DOMStructureGraph.findNodeByStructure(struct);
		if (node != null)
		{
			_hierarchyViewer.setInput(wrapInvisibleRoot(node));
			if (addToHistory)
				addHistoryEntry(node);
			// The file is opened only when linking is on, the structure has a file and the active
			// editor shows a different path. It is never opened in the special case, so the
			// routine file in the active editor is not replaced.
			IDOMFile df = struct.getCompilationUnit().getDOMFile();
			
			if (df != null && _linkingEnabled)
			{
				IEditorPart iep = getViewSite().getPage().getActiveEditor();
				if (iep != null)
				{
					IPath pathOfEditor = WorkspaceUtilities.getEditorsAbsolutePath(iep.getEditorInput());

					if (pathOfEditor != null && !_flagForSpecialCase) {
						if (!StringUtils.equalsWindowsIgnoreCase(pathOfEditor.toOSString(), df.getCanonicalPath())) {
							IDLEditorUtilities.openNativeFileInEditor(df.getCanonicalPath());
						}
					}
				}
			}

			// Selects the shown node and expands the whole tree. The members list is then filled
			// for that node explicitly.
			_hierarchyViewer.setSelection(new TreeSelection(new TreePath(new Object[]{node})));
			_hierarchyViewer.refresh(true);
			_hierarchyViewer.expandToLevel(-1);
			setMembersInput(node);
		}
		else
		{
			// This goes to the String overload, which returns at once on null, so the tree keeps
			// its previous input.
			setInput((String)null);
		}
	}

	/**
	 * Creates an empty node whose only child list for the current orientation holds the target.
	 * getCurrentInputNode reads it back as element 0 of that same list.
	 */
	private GraphNode wrapInvisibleRoot(GraphNode node)
    {
		GraphNode invisibleRoot = _domManager.createEmptyGraphNode();
		Orientation current = getViewerOrientation();
		Vector<DOMStructureGraph.GraphNode> v = new Vector<DOMStructureGraph.GraphNode>();
		v.add(node);
		if (current == Orientation.SUBCLASSES)
			invisibleRoot.m_subclasses = v;
		else
			invisibleRoot.m_superclasses = v;
		return invisibleRoot;
    }

	/**
	 * Workspace files and external file-store inputs are handled; other editor inputs leave the
	 * view unchanged.
	 */
	private void setInput(IEditorInput input)
	{
		if (input instanceof FileEditorInput)
		{
			FileEditorInput fei = (FileEditorInput) input;
			setInput(fei.getFile());
		}
		else if (input instanceof FileStoreEditorInput)
		{
			FileStoreEditorInput fsei = (FileStoreEditorInput) input;
			IPathEditorInput ipei = fsei.getAdapter(IPathEditorInput.class);
			IPath path = ipei.getPath();
			setInput(path.toOSString());
		}
	}

	Orientation getViewerOrientation()
	{
		// The orientation lives in the content provider, and every reader and writer goes through
		// it.
		return ((HierarchyContentProvider)_hierarchyViewer.getContentProvider()).getOrientation();
	}

	void setViewerOrientation(Orientation o)
	{
		((HierarchyContentProvider)_hierarchyViewer.getContentProvider()).setOrientation(o);
	}

	public void setHierarchyMode(Orientation mode)
	{
		Orientation currentMode = getViewerOrientation();
		if (mode == currentMode) return;

		UIPreferenceManager.getPreferenceStore().setValue(HIERARCHY_VIEW_SHOW_SUBS, mode == DOMStructureGraph.Orientation.SUBCLASSES);

		// The current structure must be read before the orientation changes, because
		// getCurrentInputNode picks the list by orientation and would read the wrong one
		// afterwards.
		IIDLStructure currentInput = getCurrentInputStructure();
		((HierarchyContentProvider)_hierarchyViewer.getContentProvider()).setOrientation(mode);
		DOMStructureGraph.GraphNode root = (DOMStructureGraph.GraphNode) _hierarchyViewer.getInput();
		// Re-setting the input rebuilds the root with the target in the list for the new
		// orientation; with no input there is nothing to redraw.
		if (root != null) {
			setInput(currentInput);
		}
	}

	@Override
	public void dispose()
	{
		// _domManager can still be null if the polling thread has not found a manager yet.
		getSite().getPage().removePartListener(partListener2);
		if (_domManager != null)
			_domManager.removeListener(this);

		super.dispose();
	}

	/**
	 * Called on a DOM change. The UI work is posted to the display thread and skipped if the
	 * workbench is closing or the display is disposed.
	 */
	public void IDLDOMChanged(IIDLDOMManager DOMManager)
	{
		if (_hierarchyViewer == null)
			return;

		// Read before posting, so the runnable compares against the input shown when the change
		// was reported.
		final DOMStructureGraph.GraphNode prevInput = (DOMStructureGraph.GraphNode) _hierarchyViewer.getInput();
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				if (PlatformUI.getWorkbench().isClosing()
						|| PlatformUI.getWorkbench().getDisplay().isDisposed())
				{
					return;
				}
				
				// Check to see if we're pointing at the same thing
				if (prevInput == null)
				{
					// With no previous input, the class is re-derived from the active editor,
					// subject to linking and visibility.
					editorActivated(getViewSite().getPage().getActiveEditor());
				}
				else
				{
					IIDLStructure currentStructure = getCurrentInputStructure();
					DOMStructureGraph.GraphNode currentNode = getCurrentInputNode();
					// Get the node from the DOM
					DOMStructureGraph.GraphNode node = DOMStructureGraph.findNodeByStructure(currentStructure);
					// Nodes are compared by identity. When the rebuild made a new node for the
					// same structure, the input is rebuilt around it, which also adds a history
					// entry.
					if (currentNode != node) 
					{
						setInput(currentStructure);
					}
				}
				
				// Add all class names to the proposal provider
				_searchText.addClassNameProposals();
			}
		});
	}

	IIDLStructure getCurrentInputStructure()
	{
		DOMStructureGraph.GraphNode node = getCurrentInputNode();
		if (node != null)
			return node.m_structure;
		return null;
	}

	/**
	 * Returns null when there is no input. Otherwise returns element 0 of the root's list for the
	 * current orientation, which wrapInvisibleRoot filled.
	 */
	public DOMStructureGraph.GraphNode getCurrentInputNode()
	{
		DOMStructureGraph.Orientation currOrientation = getViewerOrientation();
		DOMStructureGraph.GraphNode currInput = (DOMStructureGraph.GraphNode)_hierarchyViewer.getInput();
		if (currInput == null)
			return null;
		if (currOrientation == DOMStructureGraph.Orientation.SUBCLASSES)
		{
			return currInput.m_subclasses.get(0);
		}
		return currInput.m_superclasses.get(0);
	}

	public void setViewLayout(int orientation)
    {
		if (orientation == VIEW_LAYOUT_SINGLE)
		{
			// The single layout only shows an information dialog; the stored layout and the sash
			// are left unchanged.
			MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"NYI", "Not yet implemented"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			UIPreferenceManager.getPreferenceStore().setValue(HIERARCHY_VIEW_LAYOUT, orientation);
			_sashForm.setOrientation(orientation == VIEW_LAYOUT_HORIZONTAL ? SWT.HORIZONTAL : SWT.VERTICAL);
			// Makes sure the members pane is shown after a layout switch.
			_membersViewForm.setVisible(true);
		}
		
    }
	
    private GraphNode getSelectedNode()
    {
		// Can return null when nothing is selected; setMembersInput then returns without change.
		TreeSelection ts = (TreeSelection)_hierarchyViewer.getSelection();
		GraphNode node = (GraphNode)ts.getFirstElement();
		return node;
    }

	/**
	 * Each members toggle persists its new state and rebuilds the list for the selected node; the
	 * actions' isChecked values are read during the rebuild.
	 */
	public void showInheritedMethods(boolean checked)
    {
		UIPreferenceManager.getPreferenceStore().setValue(HIERARCHY_VIEW_SHOW_INHERITED, checked);
		setMembersInput(getSelectedNode());
    }

	public void alphabetizeMembers(boolean checked)
    {
		UIPreferenceManager.getPreferenceStore().setValue(HIERARCHY_VIEW_ALPHABETIZE_MEMBERS, checked);
		setMembersInput(getSelectedNode());
    }
	
	public void hideFields(boolean checked)
    {
		UIPreferenceManager.getPreferenceStore().setValue(HIERARCHY_VIEW_HIDE_FIELDS, checked);
		setMembersInput(getSelectedNode());
    }
	private void addHistoryEntry(GraphNode entry)
    {
		_navigationHistory.addEntry(entry);
    }
	
	public NavigationHistory getNavigationHistory(){
		return _navigationHistory;
	}
	
	/**
	 * Toolbar text field that shows a grey placeholder when empty and unfocused. It proposes known
	 * class names, and on Enter shows the class whose name was typed.
	 */
	private class SearchText extends ControlContribution {

		Text _text;
		private ContentProposalAdapter _adapter;
		/**
		 * True while the placeholder text is displayed, so it is never treated as a search term.
		 */
		boolean isDefault = true;

		protected SearchText(String id) {
			super(id);
		}
		
		protected void setToDefault(boolean doDefault)
		{
			if (doDefault)
			{
				isDefault = true;

				// Display.getCurrent is used, so this must run on the UI thread, as the focus and
				// key callbacks do.
				Color gray = Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND);
				_text.setForeground(gray);
				_text.setText(Messages.HierarchyView_empty);
			}
			else
			{
				isDefault = false;
				
				_text.setForeground(null);
				_text.setText("");				 //$NON-NLS-1$
			}
		}

		@Override
		protected Control createControl(final Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.horizontalSpacing = 0;
			layout.marginBottom = 0;
			layout.marginHeight = 0;
			layout.marginLeft = 0;
			layout.marginRight = 1;
			layout.marginTop = 1;
			layout.marginWidth = 0;
			layout.verticalSpacing = 0;
			c.setLayout(layout);
			
			_text = new Text(c, SWT.BORDER);

			setToDefault(true);
			
			GridData gd = new GridData(150, SWT.DEFAULT);
			_text.setLayoutData(gd);

			// The proposal list starts empty and is filled by addClassNameProposals at the end of
			// createControl and after each DOM change. PROPOSAL_REPLACE makes an accepted proposal
			// replace the whole text.
			_adapter = new ContentProposalAdapter(_text, new TextContentAdapter(), new ClassProposalProvider(new String[0]),
					null,null);
			
			_adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);

			_text.addFocusListener(new FocusListener()
			{
				public void focusGained(FocusEvent e)
				{
					if (isDefault)
					{
						setToDefault(false);
					}
				}
				
				public void focusLost(FocusEvent e)
				{
					String text = _text.getText();
					// Restores the placeholder only if the user left the field empty.
					if (text.length() == 0)
					{
						setToDefault(true);
					}
				}
				
			});
			
			_text.addKeyListener(new KeyListener(){

				public void keyPressed(KeyEvent e) {
					
					if (isDefault)
					{
						setToDefault(false);
					}
					
					// Enter searches for the typed text. Only a single match changes the view; no
					// match or several matches leave the text as typed.
					if (e.keyCode == SWT.CR) {
						IIDLStructure[] structs = _domManager.findStructures(_text.getText(),
								IIDLDOMManager.FIND_PROCEDURES | IIDLDOMManager.FIND_FUNCTIONS
										| IIDLDOMManager.FIND_PLAIN | IIDLDOMManager.FIND_CLASSES
										| IIDLDOMManager.FIND_IN_USER_FILES | IIDLDOMManager.FIND_IN_CATALOG
										| IIDLDOMManager.FIND_IN_LIBRARY);
						if (structs.length == 1)
						{
							setInput(structs[0]);
							if (_linkingEnabled)
							{
								IIDLCompilationUnit icu = structs[0].getCompilationUnit();
								if (icu != null) {
									IDOMFile df = icu.getDOMFile();
									// When the unit has no file, the unit of the structure in its
									// graph node is tried before giving up on opening an editor.
									if (df == null) {
										// Try to get the file through the structure's graph node
										DOMStructureGraph.GraphNode node = DOMStructureGraph.findNodeByStructure(structs[0]);
										if (node != null && node.m_structure != null)
										{
											icu = node.m_structure.getCompilationUnit();
											if (icu != null) {
												df = icu.getDOMFile();
											}
										}
									}
									if (df != null) {
										IDLEditorUtilities.openNativeFileInEditor(df.getCanonicalPath());
									}
								}
								// With linking on, the field returns to the placeholder; otherwise
								// it is only emptied.
								setToDefault(true);
							}
							else
							{
								_text.setText(""); //$NON-NLS-1$
							}
						}
					}
				}

				public void keyReleased(KeyEvent e) {
				}});
			
			addClassNameProposals();

			return c;
		}

		/**
		 * Collects the names of all structures for which isClass() is true from a prefix search
		 * over user files, catalog and library. Returns quietly while the DOM manager is not yet
		 * known.
		 */
		protected void addClassNameProposals() {
			if (_domManager == null)
				return;
			IIDLStructure[] structs = _domManager.findStructures("", //$NON-NLS-1$
					IIDLDOMManager.FIND_PROCEDURES | IIDLDOMManager.FIND_FUNCTIONS
							| IIDLDOMManager.FIND_PLAIN | IIDLDOMManager.FIND_CLASSES
							| IIDLDOMManager.FIND_IN_USER_FILES | IIDLDOMManager.FIND_IN_CATALOG
							| IIDLDOMManager.FIND_IN_LIBRARY | IIDLDOMManager.FIND_PREFIX);
			ArrayList<String> classNames = new ArrayList<String>();
			for (int i=0; i<structs.length; i++)
			{
				if (structs[i].isClass())
					classNames.add(structs[i].getElementName());
			}
			((ClassProposalProvider)_adapter.getContentProposalProvider()).setProposals(classNames.toArray(new String[classNames.size()]));
		}
	}

	
}
