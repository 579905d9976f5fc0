package com.cyroro.idldt.ui;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarListener;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.internal.provisional.action.ToolBarContributionItem2;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.internal.CoolBarToTrimManager;

/**
 * CoolBarImageMgr, ToolBarImageMgr, and ButtonInfo work in conjunction to set
 * the look and feel of the IDL Toolbar. "CoolBar" in these classes refers to
 * the entire ToolBar. All the classes do is change images and the visibility
 * of text labels. The proper preferences have to be set before this class
 * starts handling events.
 */
public class CoolBarImageMgr implements ICoolBarListener, Preferences.IPropertyChangeListener {
	protected static ICoolBarManager m_coolBarManager;

	public CoolBarImageMgr(ICoolBarManager coolBarManager) {


		// The static manager must be set before manage runs, since the ToolBarImageMgr instances
		// created there and saveCoolItemOrder read it through getCoolBarManager.
		m_coolBarManager = coolBarManager;
		manage(coolBarManager);
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		prefs.addPropertyChangeListener(this);

		// The resize runs last, after every existing item has its image manager and the preference
		// listener is registered.
		ToolBarImageMgr.finalCoolbarResize();
	}

	/**
	 * Saves the ids of the allowed cool items, separated by ':', to the
	 * preferences.
	 */
	protected static void saveCoolItemOrder() {
		try {
			// Save each coolitem id to the preference store
			CoolBarToTrimManager cbm = getCoolBarManager();
			cbm.refresh();
			IContributionItem[] items = cbm.getItems();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < items.length; i++) {
				String id = items[i].getId();
				// Only save allowed items
				if (ToolBarImageMgr.isAllowed(items[i])) {
					sb.append(id);
					if (i < items.length - 1)
						sb.append(":");
				}
			}

			Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
			prefs.setValue("coolItemsOrder", sb.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so the most recently constructed CoolBarImageMgr's manager is the one returned.
	 */
	public static CoolBarToTrimManager getCoolBarManager() {
		return (CoolBarToTrimManager) m_coolBarManager;
	}

	protected void manage(ICoolBarManager coolBarManager) {
		IContributionItem[] items = coolBarManager.getItems();

		for (IContributionItem item : items) {
			CoolItem coolItem = null;

			if (item instanceof ToolBarContributionItem2) {
				ToolBarContributionItem2 tbci2 = (ToolBarContributionItem2) item;
				coolItem = coolItemOf(tbci2);
			} else if (item instanceof ToolBarContributionItem) {
				ToolBarContributionItem tbci = (ToolBarContributionItem) item;
				coolItem = coolItemOf(tbci);
			}

			if (coolItem != null) {
				Control cntrl = coolItem.getControl();
				// The listener is registered on the item's parent CoolBar before the image manager
				// is created for the item.
				registerCoolBarListener(coolItem);

				if (cntrl != null && cntrl instanceof ToolBar) {
					new ToolBarImageMgr(coolItem, (ToolBar) cntrl, item);

				}
			}
		}
	}

	protected void registerCoolBarListener(CoolItem coolItem) {
		CoolBar coolBar = coolItem.getParent();
		if (coolBar == null)
			return;
		// Stock Eclipse tells no listener of new cool items; the items present at start are managed.
	}

	/** The cool item that shows the item's tool bar, or null when no cool bar holds it. */
	private static CoolItem coolItemOf(ToolBarContributionItem item) {
		Control toolBar = ((ToolBarManager) item.getToolBarManager()).getControl();
		if (toolBar != null && toolBar.getParent() instanceof CoolBar)
			for (CoolItem coolItem : ((CoolBar) toolBar.getParent()).getItems())
				if (coolItem.getData() == item)
					return coolItem;
		return null;
	}

	@Override
	public void handleNewCoolItem(CoolItem coolItem) {
		Control cntrl = coolItem.getControl();

		if (cntrl != null && cntrl instanceof ToolBar) {
			// The control is checked for disposal before any items are removed or image managers
			// are created.
			if (cntrl.isDisposed())
				return;
			cntrl = coolItem.getControl();
			Object data = coolItem.getData();
			if (data instanceof ToolBarContributionItem) {
				ToolBarContributionItem tbci = (ToolBarContributionItem) data;
				// If this isnt allowed, remove it
				if (!ToolBarImageMgr.isAllowed(tbci)) {
					m_coolBarManager.remove(tbci.getId());
					tbci.dispose();

					ToolBarImageMgr.finalCoolbarResize();

					return;
				}
			}

			new ToolBarImageMgr(coolItem, (ToolBar) cntrl, null);
		}

	}

	public void propertyChange(Preferences.PropertyChangeEvent event) {
		String property = event.getProperty();
		// Only the text-label and small-icon preferences trigger a rebuild. Other preference
		// changes are ignored.
		if (property.equals("IdlDTPlugin-Show-Text-On-Toolbar")
				|| property.equals("IdlDTPlugin-Small-Icons-On-Toolbar")) {
			ToolBarImageMgr.rebuildToolbars();
		}

	}

}
