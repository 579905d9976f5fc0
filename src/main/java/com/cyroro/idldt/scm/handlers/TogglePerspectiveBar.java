/*
 * Handles a toggle command. HandlerUtil.toggleCommandState flips the command's stored state and
 * returns the old value, so its negation is the new state. That state is applied as the visibility
 * of the model element with id "PerspectiveSwitcher" in the active window, found through the
 * window's EModelService.
 */
package com.cyroro.idldt.scm.handlers;

import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler of the perspective bar toggle command: turns the command's toggle state and shows the
 * window's perspective bar when the state is on, hides it when off.
 */
public class TogglePerspectiveBar extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		boolean show = !HandlerUtil.toggleCommandState(event.getCommand());
		IWorkbenchWindow window = UIPlugin.getActiveWorkbenchWindow();
		window.getService(EModelService.class).find("PerspectiveSwitcher", window.getService(MWindow.class)).setVisible(show); //$NON-NLS-1$
		return null;
	}
}
