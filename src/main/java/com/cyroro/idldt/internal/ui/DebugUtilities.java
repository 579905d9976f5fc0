/*
 * Prints debugging output to standard output. It lists the ids of the active window's toolbar
 * contributions and the nested structure of a menu. dumpMenu(String) finds the menu by path under
 * the window's menu bar and hands it to dumpMenu(IMenuManager), which recurses through
 * dumpMenuStructure, adding one INDENT per nesting level. Both window-based dumps print nothing
 * unless the active window is the internal WorkbenchWindow class.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Debugging utilities.
 */
public class DebugUtilities {

	/**
	 * Added once per menu level, so items two levels down start after eight spaces.
	 */
	private static final String INDENT = "    ";

	/**
	 * Dump out the IDs of all the action bars (toolbars) on the CoolBar.
	 */
	public static void dumpAllActionBars() {
		IWorkbenchWindow ww = UIPlugin.getActiveWorkbenchWindow();
		if (ww instanceof WorkbenchWindow)
		{
			// getCoolBarManager2 exists only on the internal class, hence the instanceof check and
			// cast.
			ICoolBarManager tools = ((WorkbenchWindow)ww).getCoolBarManager2();

			IContributionItem[] items = tools.getItems();
			try {
				System.out.println("==================================Dumping toolbars ");
				for (int i=0; i<items.length; i++) {
					System.out.println(items[i].getId());
				}
			} catch (Exception e) {
				System.out.println("Error dumping toolbar");
			}
			System.out.println("==================================");
		}
	}

	/**
	 * Dump out the IDs of all the items in a menu.
	 */
	public static void dumpMenu(IMenuManager menu) {
		// If the path lookup finds no menu, menu.getId() throws, and the catch prints the error
		// line instead.
		try {
			System.out.println("==================================Dumping menu '" + menu.getId() + "'");
			System.out.println(menu.getId());
			dumpMenuStructure(INDENT, menu);
		} catch (Exception e) {
			System.out.println("Error dumping menu");
		}
		System.out.println("==================================");
	}

	public static void dumpMenu(String menuID) {
		IWorkbenchWindow ww = UIPlugin.getActiveWorkbenchWindow();
		if (ww instanceof WorkbenchWindow)
		{
			IMenuManager mm = ((WorkbenchWindow)ww).getMenuBarManager();

			IMenuManager menu = mm.findMenuUsingPath(menuID);

			dumpMenu(menu);
		}
	}

	/**
	 * Recursively dump out a menu's structure.
	 */
	public static void dumpMenuStructure(String indent, IMenuManager manager) {
		IContributionItem[] children = manager.getItems();
		for (int i=0; i<children.length; i++) {
			// Submenus print their id and class, then recurse one level deeper. Wrapped items
			// print the item they wrap, and anything else prints its toString.
			if (children[i] instanceof IMenuManager) {
				IMenuManager menu = (IMenuManager)children[i];
				System.out.println(indent + "menu: '" + menu.getId() + "' of type '" + children[i].getClass().getName() + "'");
				dumpMenuStructure(indent + INDENT, menu);
			} else if (children[i] instanceof org.eclipse.jface.action.SubContributionItem) {
				SubContributionItem sci = (SubContributionItem)children[i];
				System.out.println(indent + "subContributionItem of: " + sci.getInnerItem());
			} else {
				System.out.println(indent + children[i]);
			}
		}
	}



}
