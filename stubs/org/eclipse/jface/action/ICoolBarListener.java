package org.eclipse.jface.action;

import org.eclipse.swt.widgets.CoolItem;

/**
 * Stand-in for an interface of the modified Eclipse platform that the code was written against
 * (stock Eclipse 4.34 lacks it): told of each cool item added to a cool bar. Stock Eclipse has no
 * such notice, so nothing calls it there.
 */
public interface ICoolBarListener {

	/**
	 * @param coolItem the cool item just added
	 */
	public void handleNewCoolItem(CoolItem coolItem);
}
