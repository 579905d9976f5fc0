/*
 * Supplies the two bar toggle actions as a dynamic menu contribution. CompoundContributionItem
 * calls getContributionItems each time the menu fills, so fresh action instances are built for
 * every showing.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.actions.ShowPerspectiveBarAction;
import com.cyroro.idldt.macros.ShowHideToolBarAction;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.actions.CompoundContributionItem;

/**
 * The Window menu's toggles of the perspective bar and the macros tool bar, made afresh each time
 * the menu shows so that their captions and check marks follow the bars.
 */
public class BarToggles extends CompoundContributionItem {

	@Override
	protected IContributionItem[] getContributionItems() {
		// Each action is wrapped in an ActionContributionItem, which shows it as a menu item.
		return new IContributionItem[] { new ActionContributionItem(new ShowPerspectiveBarAction()),
				new ActionContributionItem(new ShowHideToolBarAction()) };
	}
}
