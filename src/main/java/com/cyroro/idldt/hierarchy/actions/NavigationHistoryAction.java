/*
 * Back or forward button for the HierarchyView's NavigationHistory, with a drop-down listing the
 * entries in that direction. The direction flag picks the text and the workbench icons, and the
 * action starts disabled. update enables it from canForward or canBackward and builds the tooltip
 * from the first entry. run moves the history one step. Both update and run set recreateMenu, so
 * the listener added by initMenu rebuilds the menu items the next time the menu is shown.
 */
package com.cyroro.idldt.hierarchy.actions;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph;
import com.cyroro.idldt.hierarchy.HierarchyView;
import com.cyroro.idldt.hierarchy.NavigationHistory;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class NavigationHistoryAction extends Action {

	private HierarchyView _view;
	/**
	 * Set by run and update when the history may have changed, and cleared by fillMenu once the
	 * items match the current entries.
	 */
	boolean recreateMenu;
	boolean _forward;
	Menu historyMenu;
	/**
	 * fillMenu's loop bound is inclusive, so indices 0 through 12 can be listed, which is up to 13
	 * items.
	 */
	private int MAX_HISTORY_LENGTH = 12;
	/**
	 * Icon for every history item; it is created once per action and disposed only through
	 * MenuCreator.dispose.
	 */
	Image _classImg;
	
	public NavigationHistoryAction(HierarchyView view, boolean forward) {
		_classImg = UIPlugin.getImageDescriptor("icons/class_procedure.gif").createImage(); //$NON-NLS-1$
		_view = view;
		final ISharedImages sharedImages= PlatformUI.getWorkbench().getSharedImages();
		if (forward) {
			setText(Messages.NavigationHistoryAction_forward_text);
			setToolTipText(Messages.NavigationHistoryAction_forward_text);
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD_DISABLED));
		} else {
			setText(Messages.NavigationHistoryAction_backward_text);
			setToolTipText(Messages.NavigationHistoryAction_backward_text);
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_BACK));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_BACK_DISABLED));
		}
		setEnabled(false); // dynamically updated
		
		_forward = forward;

		setMenuCreator(new MenuCreator());
	}

	void setMenu(Menu menu) {
		historyMenu = menu;
	}

	/**
	 * Needs historyMenu to be set first. On each show, if recreateMenu is true, every existing
	 * item is disposed and the menu is refilled from the current history.
	 */
	void initMenu() {
		historyMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				if (recreateMenu) {
					Menu m = (Menu) e.widget;
					MenuItem[] items = m.getItems();
					for (int i = 0; i < items.length; i++) {
						items[i].dispose();
					}
					fillMenu(m);
				}
			}
		});
	}

	void fillMenu(Menu menu) {
		final NavigationHistory history = _view.getNavigationHistory();
		final DOMStructureGraph.GraphNode[] entries;
		if (_forward) {
			entries = history.getForwardEntries();
		} else {
			entries = history.getBackwardEntries();
		}
		int[] entriesCount = new int[entries.length];
		
		for(int i=0;i<entriesCount.length;i++) {
			entriesCount[i] = 1;
		}
		
		// Entries whose structure has no element name are skipped, so the menu can hold fewer
		// items than there are entries.
		for (int i = 0; i < entries.length
		&& i <= MAX_HISTORY_LENGTH; i++) { 
			String text = entries[i].m_structure.getElementName();

			if (text != null) {
				MenuItem item = new MenuItem(menu, SWT.NONE);
				// The node is attached as item data. The selection listener reads it back from the
				// event widget and makes it the current history entry.
				item.setData(entries[i]);
				item.setText(text);
				item.setImage(_classImg);
				item.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						DOMStructureGraph.GraphNode entry = (DOMStructureGraph.GraphNode)e.widget.getData();
						history.shiftCurrentEntry(entry);
					}
				});
			}
		}
		recreateMenu = false;
	}

	public void dispose() {
		if (historyMenu != null) {
			for(int i=0;i<historyMenu.getItemCount();i++) {
				MenuItem menuItem = historyMenu.getItem(i);
				menuItem.dispose();
			}
			historyMenu.dispose();
			historyMenu = null;
		}
	}

	class MenuCreator implements IMenuCreator {

		public void dispose() {
			_classImg.dispose();
		}

		/**
		 * Each call replaces historyMenu with a new menu, fills it and then attaches the rebuild
		 * listener. setMenu must come first because the next two calls use the field.
		 */
		public Menu getMenu(Menu parent) {
			setMenu(new Menu(parent));
			fillMenu(historyMenu);
			initMenu();
			return historyMenu;
		}

		public Menu getMenu(Control parent) {
			setMenu(new Menu(parent));
			fillMenu(historyMenu);
			initMenu();
			return historyMenu;
		}
	}

	public void run() {
		NavigationHistory nh = _view.getNavigationHistory();
		if (_forward) {
			nh.forward();
		} else {
			nh.backward();
		}
		// An already open menu is not touched here; its items are rebuilt on the next menuShown.
		recreateMenu = true;
	}

	public void update() {
		NavigationHistory history = _view.getNavigationHistory();
		if (_forward) {
			setEnabled(history.canForward());
			DOMStructureGraph.GraphNode[] entries = history.getForwardEntries();
			if (entries.length > 0) {
				// The first entry's element name is bound into the tooltip message. With no
				// entries, the plain direction label is restored instead.
				DOMStructureGraph.GraphNode entry = entries[0];
				String text = Messages.bind(Messages.NavigationHistoryAction_forward_toolTipName, entry.m_structure.getElementName());
				setToolTipText(text);
			} else {
				setToolTipText(Messages.NavigationHistoryAction_forward_text);
			}
		} else {
			setEnabled(history.canBackward());
			DOMStructureGraph.GraphNode[] entries = history.getBackwardEntries();
			if (entries.length > 0) {
				DOMStructureGraph.GraphNode entry = entries[0];
				String text = Messages.bind(Messages.NavigationHistoryAction_backward_toolTipName, entry.m_structure.getElementName());
				setToolTipText(text);
			} else {
				setToolTipText(Messages.NavigationHistoryAction_backward_text);
			}
		}
		recreateMenu = true;
	}
}
