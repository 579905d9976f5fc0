package com.cyroro.idldt.ui;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.variablesview.IDLVariablesView;

import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.e4.ui.workbench.renderers.swt.HandledContributionItem;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.action.SubMenuManager;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ActionSetContributionItem;
import org.eclipse.ui.internal.IActionSetContributionItem;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.menus.CommandContributionItem;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Main class for deleting unnecessary menu items, toolbar items, preference pages
 * 
 * @see IDLProductizer.doPreStartupWork()
 * @see IDLProductizer.doPostStartupWork()
 */
public class IDLProductizer {
	
	// Singleton
	static IDLProductizer m_productizer = new IDLProductizer();
	
	// ordered list of deletions
	private static Vector<DeletionInfo> m_mainMenuDeletions;
	static Vector<DeletionInfo> m_toolbarDeletions;
	static Vector<DeletionInfo> m_contextMenuDeletions;
	
	// constructor
	private IDLProductizer() {
		// These static lists are filled by the constructor, which the static singleton initializer
		// runs. Their declarations must stay without initializers, or those would run afterwards
		// and replace the lists. Each starts at 16 slots and grows by 8 (16, 24, 32).
		m_mainMenuDeletions =    new Vector<DeletionInfo>(16,8);
		m_toolbarDeletions =     new Vector<DeletionInfo>(16,8);
		m_contextMenuDeletions = new Vector<DeletionInfo>(16, 8);
	}
	
	// delete requests from plugin that needs productizing to us
	
	

	/**
	 * Request the deletion of a view's toolbar item before the view is created
	 * @param viewId - Eclipse id for the view from whom an item should be deleted
	 * @param buttonId - Eclipse id of toolbar item
	 */
	public static void deleteViewToolbarItem(String viewId, String buttonId) {
		// Every reader and writer locks the list itself, because the workbench listeners iterate
		// over it and remove entries while holding the same lock.
		synchronized (m_toolbarDeletions) {
			// DeletionInfo is an inner class, so it needs the singleton as its enclosing instance.
			m_toolbarDeletions.add( m_productizer.new DeletionInfo(viewId, buttonId) );
		}
	}
	
	/**
	 * Request the deletion of a view's toolbar items before the view is created
	 * @param viewId - Eclipse id for the view from whom items should be deleted
	 * @param buttonIds - Array of Eclipse ids of toolbar items
	 */
	public static void deleteViewToolbarItems(String viewId, String[] buttonIds) {
		synchronized (m_toolbarDeletions) {
			// DeletionInfo clones the id array, so later changes to the caller's array have no
			// effect.
			m_toolbarDeletions.add( m_productizer.new DeletionInfo(viewId, buttonIds) );
		}
	}

	/**
	 * Request the deletion of a main menu entry before the UI Starts up
	 * @param itemId Eclipse id of top level menu entry
	 */
	public static void deleteMenuItem(String itemId) {
		synchronized (m_mainMenuDeletions) {
			m_mainMenuDeletions.add( m_productizer.new DeletionInfo(itemId) );
		}
	}
	
	/**
	 * Request the deletion of multiple main menu entries before the UI Starts up
	 * @param itemIds Array of Eclipse id of top level menu entry
	 */	
	public static void deleteMenuItems(String[] itemIds) {
		synchronized (m_mainMenuDeletions) {
			m_mainMenuDeletions.add( m_productizer.new DeletionInfo(itemIds) );
		}
	}
	
	/**
	 * Delete an id from a specific view's context menu
	 * @param viewId View to remove id from
	 * @param itemId Item to be removed
	 */
	public static void deleteViewContextMenuItem(String viewId, String itemId) {
		synchronized (m_contextMenuDeletions) {
			m_contextMenuDeletions.add( m_productizer.new DeletionInfo(viewId, itemId) );
		}		
	}

	/**
	 * Delete ids from a specific view's context menu
	 * @param viewId View to remove ids from
	 * @param itemIds Array of items to be removed
	 */
	public static void deleteViewContextMenuItems(String viewId, String[] itemIds) {
		synchronized (m_contextMenuDeletions) {
			m_contextMenuDeletions.add( m_productizer.new DeletionInfo(viewId, itemIds) );
		}		
	}

	/**
	 * Delete class members class from a specific view's context menu
	 * @param viewId View to remove variable from
	 * @param classId Class to be removed
	 */
	public static void deleteViewContextMenuItems(String viewId, Class<?> classId) {
		synchronized (m_contextMenuDeletions) {
			// Class entries are matched only by the context menu listener, through find(), against
			// the actions' classes.
			m_contextMenuDeletions.add( m_productizer.new DeletionInfo(viewId, classId) );
		}		
	}

	/**
	 * Delete class members from a specific view's context menu
	 * @param viewId View to remove variables from
	 * @param classIds Array of class objects to be removed
	 */
	public static void deleteViewContextMenuItems(String viewId, Class<?>[] classIds) {
		synchronized (m_contextMenuDeletions) {
			m_contextMenuDeletions.add( m_productizer.new DeletionInfo(viewId, classIds) );
		}		
	}

	/**
	 * Delete stuff before the startup of the UI, basically setup to delete stuff later.
	 */
	public static void doPreStartupWork() {
		// allow this to run
		if( !IDLDTCorePlugin.isIDLWorkbenchProduct()	) 
			{return;}
		// The listener sees only pages opened after this point. Toolbar deletions are applied when
		// a page opens or a view becomes visible.
		IWorkbenchWindow workbenchWindow = UIPlugin.getActiveWorkbenchWindow();
		workbenchWindow.addPageListener(m_productizer.new WorkbenchListener());
	}
	
	/**
	 * Delete anything that is there now that needs deletion. 
	 */
	public static void doPostStartupWork()
	{
		// allow this to run
		if(	!IDLDTCorePlugin.isIDLWorkbenchProduct() ) {return;}
		
		// The main menu entries, the context menu hooks and the preference changes are applied
		// once, after the workbench has started.
		m_productizer.doRemoveMainMenuItems();
		m_productizer.doRemoveContextMenuItems();
		m_productizer.doRemovePreferencePages();
		UIPlugin.removeDebugActionSet();
	}
	
	/**
	 * Class to listen for view show events
	 *
	 */
	class WorkbenchListener implements IPageListener, IPartListener2 {

        public void pageActivated(IWorkbenchPage page) {}
        public void pageClosed(IWorkbenchPage page) {}

        /* (non-Javadoc)
         * @see org.eclipse.ui.IPageListener#pageOpened(org.eclipse.ui.IWorkbenchPage)
         * 
         * when we see the first page open(there can be many...shows and closes..)
         * if there anything in the toolbar deletions we need to hook the listener
 		 * Note this function and the partVisible will be called when ever the workbench itself is restarted. This 
		 * will cause the workbench to have a listener hook which will also call doRemoveToolbarItems, which is not
		 * a problem because removing items is implicitly done. Just want to note this, so if something strange and
		 * otherworldly happens this will be part of the reason why an operations happens twice. 
 		 */
		public void pageOpened(IWorkbenchPage page) {
			
			// If there are things to delete from toolbars..setup the hooks
			synchronized (m_toolbarDeletions) {
                // The loop runs backwards so that remove(i) shifts no entry still to be visited.
                for( int i = m_toolbarDeletions.size() - 1; i >= 0; i-- ) {
                    DeletionInfo info = m_toolbarDeletions.get(i);
                    IWorkbenchPage workbenchPage = page;
                    // findView returns null for a view not yet created. That entry stays in the
                    // list for partVisible to handle.
                    IViewPart viewPart = workbenchPage.findView( info.m_viewId );
                    if ( viewPart != null ) {
                        IViewSite viewSite = viewPart.getViewSite();
                        doRemoveToolbarItems(viewSite, info.m_itemIds);
                        m_toolbarDeletions.remove(i);
                    }
                }
                // The part listener is added only while some toolbar deletions are still pending.
                if( m_toolbarDeletions.size() > 0 ) {
                    page.addPartListener(this);
                }
			}
		}

        public void partActivated(IWorkbenchPartReference partRef) {}
        public void partBroughtToTop(IWorkbenchPartReference partRef) {}
        public void partClosed(IWorkbenchPartReference partRef) {}
        public void partDeactivated(IWorkbenchPartReference partRef) {}
        public void partHidden(IWorkbenchPartReference partRef) {}
        public void partInputChanged(IWorkbenchPartReference partRef) {}
        public void partOpened(IWorkbenchPartReference partRef) {}

        /* (non-Javadoc)
       * @see org.eclipse.ui.IPartListener2#partVisible(org.eclipse.ui.IWorkbenchPartReference)
       * 
       * when a view becomes visible, this will see if the view is in the deletion list
       */
		public void partVisible(IWorkbenchPartReference partRef) {

			synchronized (m_toolbarDeletions) {
                String partId = partRef.getId();
                //Getting the deletion itemID
                for (int i = m_toolbarDeletions.size() - 1; i >= 0; i-- ) {
                    DeletionInfo info = m_toolbarDeletions.get( i );
                    // View ids are compared ignoring case. Every matching entry is applied and
                    // then dropped.
                    if( partId.compareToIgnoreCase(info.m_viewId) == 0 ) {
                        IWorkbenchPage workbenchPage = partRef.getPage();
                        IViewPart viewPart = workbenchPage.findView( info.m_viewId );
                        IViewSite viewSite = viewPart.getViewSite();
                        doRemoveToolbarItems(viewSite, info.m_itemIds);
                        m_toolbarDeletions.remove(i);
                    }
                }
			}
		}
		
		/**
		 * Each id is removed from the view's toolbar manager. updateActionBars then refreshes the
		 * toolbar that is already shown.
		 */
		private void doRemoveToolbarItems(IViewSite viewSite, String[] id) {
			IActionBars actionBars = viewSite.getActionBars();
			IToolBarManager toolBarManager = actionBars.getToolBarManager();
			for (int i=0; i<id.length; i++)
				toolBarManager.remove( id[i] );
			actionBars.updateActionBars();
		}
	}
	
	/**
	 * Remove the items in the list
	 */
	void doRemoveMainMenuItems() {
		synchronized (m_mainMenuDeletions) {
			// With no active window this returns without clearing, so the requests are kept.
			IWorkbenchWindow workbenchWindow = UIPlugin.getActiveWorkbenchWindow();
			if (workbenchWindow == null) 
	            return;
			// The cast to the internal WorkbenchWindow is what gives access to the menu bar
			// manager.
			WorkbenchWindow applicationWindow = (WorkbenchWindow) workbenchWindow;
			MenuManager menuManager = (MenuManager)applicationWindow.getMenuBarManager();			
			for (int i = 0; i < m_mainMenuDeletions.size(); i++) {
				DeletionInfo info = m_mainMenuDeletions.get(i);
				seekAndDestroy(menuManager, info.m_itemIds);
			}
			// Requests are applied once and then discarded. Anything added after this call is not
			// applied here.
			m_mainMenuDeletions.clear();
		}
	}
	
	/**
	 * Hook each view's context menu so items can be deleted when it is shown.
	 */
	void doRemoveContextMenuItems() {
		
		synchronized( m_contextMenuDeletions ) {
			IWorkbenchPage page = UIPlugin.getActivePage();
			if( page == null ) 
				return;
			
			// add a list of views we have already added a listener to, so we don't double add
			Vector<String> processedViews = new Vector<String>(4);
			
			// Loop through all the deletion entries and add the listeners
			for (int i = 0; i < m_contextMenuDeletions.size(); i++) {
				DeletionInfo info = m_contextMenuDeletions.get(i);
				if( processedViews.contains(info.m_viewId) ) {
					continue;
				}
				IViewPart view = page.findView( info.m_viewId );
				
				// special case, variable view and AbstractDebugView..get the context menu, add a menu listener
				if( view instanceof IDLVariablesView) {
					
					IDLVariablesView vv = (IDLVariablesView) view;
					
	                IActionBars actionBars = vv.getViewSite().getActionBars();
	                IMenuManager viewMenu = actionBars.getMenuManager();
	                IContributionItem[] ci = viewMenu.getItems();
	                for( int j = 0; j < ci.length; j++ ) {
	                	if(ci[j] instanceof MenuManager) {
	                		IMenuManager mm = (IMenuManager)ci[j];
	                		// Listeners keyed to the variable view id remove nothing, because
	                		// menuAboutToShow skips entries with that id.
	                		mm.addMenuListener(m_productizer.new IDLProductizerMenuListener("org.eclipse.debug.ui.VariableView"));
	                	}                		                	
	                }
					viewMenu.addMenuListener(m_productizer.new 
											IDLProductizerMenuListener("org.eclipse.debug.ui.VariableView"));

					// Now setup the menu listener
	                // From the super class setupView method 
					List<?> vvContextMenuManagers = vv.getContextMenuManagers();
					// This assumes the view has at least one context menu manager; get(0) throws
					// on an empty list.
					IMenuManager vvContextMenu = (IMenuManager) vvContextMenuManagers.get(0);
					vvContextMenu.addMenuListener( m_productizer.new IDLProductizerMenuListener(info.m_viewId) );
				}
				else if( view instanceof AbstractDebugView ) {
					AbstractDebugView adv = (AbstractDebugView)view;				
					List<?> menuManagers = adv.getContextMenuManagers();
			        IMenuManager menuManager = (IMenuManager)menuManagers.get(0);
			        menuManager.addMenuListener( m_productizer.new IDLProductizerMenuListener(info.m_viewId) );
				}
				// A view that is not open is still marked as processed, so it is not looked up
				// again in this pass.
				processedViews.add(info.m_viewId);
			}
		}
	}
		
	/**
	 * Remove specific preferences pages
	 */
	private void doRemovePreferencePages() {
		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
        // This removes the page at that path in the preference tree, if it exists.
        pm.remove("org.eclipse.equinox.internal.p2.ui.sdk.ProvisioningPreferencePage");
        
        IEclipsePreferences editorPreferences = InstanceScope.INSTANCE.getNode("org.eclipse.ui.editors");
        // Spelling is turned off in instance scope. flush persists it; if flush fails, the trace
        // is printed and the value stays only in memory.
        editorPreferences.put("spellingEnabled", "false");
        
        try {
			editorPreferences.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}

        // Each level of the page tree may be missing, so every lookup is checked before the next
        // one.
        IPreferenceNode workbenchPref = pm.find("org.eclipse.ui.preferencePages.Workbench");
        		
        if(workbenchPref != null) {
        	IPreferenceNode editorsPref = workbenchPref.findSubNode("org.eclipse.ui.preferencePages.Editors");
        	if(editorsPref != null) {
        		IPreferenceNode gtEditorPref = editorsPref.findSubNode("org.eclipse.ui.preferencePages.GeneralTextEditor");
        		if(gtEditorPref != null) {
        			gtEditorPref.remove("org.eclipse.ui.editors.preferencePages.Spelling");
        		}       		
        	}
        }
    }

	// Inner class for a deletion coordinate
	private class DeletionInfo {
		/**
		 * m_viewId is null for main menu entries. Except for the Class[] constructor, the arrays
		 * are never null; unused kinds are empty arrays.
		 */
		public String m_viewId;
		public String[] m_itemIds;
		public Class<?>[] m_classIds;
		
		public DeletionInfo(String itemId) { this(null, itemId); }
		public DeletionInfo(String[] itemIds) { this(null, itemIds); }
		public DeletionInfo(String viewId, String itemId) {
			m_viewId = viewId;
			m_itemIds = new String[] {itemId};
			m_classIds = new Class[] {};
		}
		public DeletionInfo(String viewId, String[] itemIds) {
			m_viewId = viewId;
			m_itemIds = itemIds.clone();
			m_classIds = new Class[] {};
		}
		
		public DeletionInfo(String viewId, Class<?> classId) {
			m_viewId = viewId;
			m_itemIds = new String [] {};
			m_classIds = new Class[] {classId};
		}

		public DeletionInfo(String viewId, Class<?>[] classIds) {
			m_viewId = viewId;
			m_itemIds = new String [] {};
			// The caller's array is stored as given, unlike the String[] constructor, which
			// clones.
			m_classIds = classIds;
		}
	}

	
	//   Inner class to listen for menu items that need to be delete.
	private class IDLProductizerMenuListener implements IMenuListener {

		private String m_viewId;
		
		public IDLProductizerMenuListener(String viewId) {
			m_viewId = viewId;
		}
		
		/**
		 * Entries are never removed from the list here, so the matching items are removed again
		 * every time the menu shows.
		 */
		public void menuAboutToShow(IMenuManager manager) {
			synchronized( m_contextMenuDeletions ) {

				int n = m_contextMenuDeletions.size();
				for (int i = 0; i < n; i++) {
					DeletionInfo info = m_contextMenuDeletions.get(i);
					if( info.m_viewId.compareToIgnoreCase(m_viewId) == 0 ) {
						
						// Entries for the variable view id are never applied by this listener.
						if( info.m_viewId.compareToIgnoreCase("org.eclipse.debug.ui.VariableView") != 0 ) {
							for( int j = 0; j < info.m_itemIds.length; j++ ) {
								manager.remove( info.m_itemIds[j] );
							}
							for( int j = 0; j < info.m_classIds.length; j++ ) {
								// find returns the direct child of the manager whose subtree holds
								// the match, so a whole submenu can be removed.
								IContributionItem ci = IDLProductizer.find(manager, (Object)info.m_classIds[j]);
								if( ci != null ) {
									manager.remove(ci);
								}
							}
						}
					}
				}
			}
		}
	}
	

	/**
	 * Recursively walks through menu items looking for an action matching the id
	 * @param ci contribution item to start from
	 * @param id item id string or action class to match
	 */	
	public static IContributionItem find(IContributionItem ci, Object id)
	{
		// A container is returned when any of its children match. Scanning from the end returns
		// the last matching child.
		if(ci instanceof IContributionManager ) {
			IContributionManager cm = (IContributionManager)ci;
			IContributionItem[] items = cm.getItems();
            for( int i = items.length - 1; i >= 0; i-- ) {
            	if( find(items[i], id) != null ) {
            		return items[i];
            	}
            }
            return null;
		}
		else if (ci instanceof SubContributionItem) {
			SubContributionItem sci = (SubContributionItem)ci;
			IContributionItem ii = sci.getInnerItem();
			return find(ii, id);
		}
		else if( ci instanceof SubMenuManager ) {
			SubMenuManager smm = (SubMenuManager)ci;
			IMenuManager mm = (IMenuManager)smm.getParent();
			// A SubMenuManager is searched through its parent manager's full contents.
			return find(mm, id);
		}
		else if( (ci instanceof ActionContributionItem) && matches(ci, id)== true){
			return ci;
		}

		return null;
	}
	
	/**
	 * String ids match item ids ignoring case. Class ids match when the action is an instance of
	 * the class, subclasses included.
	 */
	private static boolean matches(IContributionItem ci, Object id) {
		if( id instanceof String ) {
			String ciid = ci.getId();
			if( ciid != null && ciid.equalsIgnoreCase((String)id) )
				return true;
		}
		else {
			if( ci instanceof ActionContributionItem ) {
				ActionContributionItem aci = (ActionContributionItem)ci;
				IAction action = aci.getAction();
				Class<?> idClass = (Class<?>)id;
				return idClass.isInstance(action);
			}
		}
		
		return false;
	}

	/**
	 * Returns true when ci itself should be removed. A container removes its matching children
	 * itself and then returns false. For example, menu File holding item "x" with id {"x"}: File
	 * stays and "x" is removed.
	 */
	public static boolean seekAndDestroy(IContributionItem ci, String[] id) {
	
		if( ci instanceof IContributionManager) {
			IContributionManager cm = (IContributionManager)ci;
			IContributionItem[] items = cm.getItems();
            for( int i = items.length - 1; i >= 0; i-- ) {
				if( seekAndDestroy(items[i], id) ) {
					cm.remove(items[i]);					
				}
			}
		}
		else if( ci instanceof IActionSetContributionItem ) {
			IActionSetContributionItem iasci = (IActionSetContributionItem)ci;
			// An action set item matches on its action set id. Failing that, an
			// ActionSetContributionItem is checked through its inner item.
			String itemId = iasci.getActionSetId();

			if( itemId != null ) {
				for( int i = 0; i < id.length; i++ ) {
					if( itemId.equalsIgnoreCase(id[i]) ) 
						return true;
				}
			}
			if( ci instanceof ActionSetContributionItem ) {
				ActionSetContributionItem asci = (ActionSetContributionItem)ci;
				return seekAndDestroy( asci.getInnerItem(), id );
			}							
		}
		else if (ci instanceof SubContributionItem) {
			SubContributionItem sci = (SubContributionItem)ci;
			IContributionItem ii = sci.getInnerItem();
			return seekAndDestroy(ii, id);
		}
		else if( ci instanceof SubMenuManager ) {
			SubMenuManager smm = (SubMenuManager)ci;
			IMenuManager mm = (IMenuManager)smm.getParent();
			return seekAndDestroy(mm, id);
		}
		else if ( ci instanceof HandledContributionItem ) {
			HandledContributionItem hci = (HandledContributionItem)ci;
			String itemId = hci.getId();
			if( itemId == null )
				return false;
			for( int i = 0; i < id.length; i++ ) {
				if( itemId.equalsIgnoreCase(id[i]) ) 
					return true;
			}
			return false;
		}
		else if( ci instanceof ActionContributionItem || ci instanceof CommandContributionItem) {
			String itemId = ci.getId();
			if( itemId != null ) {
				for( int i = 0; i < id.length; i++ ) {
					if( itemId.equalsIgnoreCase(id[i]) ) 
						return true;
				}
				return false;
			}

			// if null it may be an ActionContributionItem
			if( ci instanceof ActionContributionItem) {
				ActionContributionItem act = (ActionContributionItem)ci;
				String actionItemId = act.getAction().getActionDefinitionId();
				if( actionItemId != null ) {
					for( int i = 0; i < id.length; i++) {
						if( actionItemId.equalsIgnoreCase(id[i]) ) {
							return true;
						}									
					}
				}
			}								
			if( ci instanceof CommandContributionItem) {
				CommandContributionItem cci = (CommandContributionItem)ci;
				String commandId = cci.getCommand().getId();
				if( commandId != null ) {
					for( int i = 0; i < id.length; i++ ) {
						if( commandId.equalsIgnoreCase(id[i]) ) 
							return true;
					}
					return false;
				}
			}
		}	
		return false;		
	}	
}
