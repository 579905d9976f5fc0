/*
 * Turns an SCM activity on or off from a toggle command, using SCMConstants tables to map the
 * command id to an activity id and that activity to a perspective. The new state is stored in
 * Enablement before either branch runs, so the later check of enabled activities sees it. Enabling
 * refreshes the "scmVariable" source provider and then offers to open the perspective. Disabling
 * hides the perspective's views in every window and closes the perspective. If that perspective is
 * still current afterwards, the window moves to the IDL perspective, and the perspective bar is
 * turned off once no activity is left enabled.
 */
package com.cyroro.idldt.scm.handlers;

import com.cyroro.idldt.scm.Enablement;
import com.cyroro.idldt.scm.SCMConstants;
import com.cyroro.idldt.scm.SourceProvider;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.activities.IActivityManager;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.services.ISourceProviderService;

public class ToggleEnablement extends AbstractHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Command command = event.getCommand();

		// toggleCommandState flips the command's stored state and returns the value it held
		// before, so negating it gives the state now in effect: a command that was off (false)
		// yields newValue true.
		boolean newValue = !HandlerUtil.toggleCommandState(command);

		String commandId = command.getId();
		String activityId = SCMConstants._commandToActivityMap.get(commandId);

		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);

    	IWorkbench workbench = window.getWorkbench();
    	IWorkbenchActivitySupport activitySupport = workbench.getActivitySupport();
    	IActivityManager activityManager = activitySupport.getActivityManager();

    	// Nothing else changes unless the mapped activity is defined in the activity manager,
    	// though the command's toggle state has already flipped by this point.
    	if (activityManager.getActivity(activityId).isDefined()) {
			Enablement.get().setValue(activityId, newValue);

			IWorkbenchWindow activeWorkbenchWindow = HandlerUtil.getActiveWorkbenchWindow(event);
			ISourceProviderService sourceProviderService = activeWorkbenchWindow.getService(ISourceProviderService.class);
			SourceProvider sp = (SourceProvider) sourceProviderService.getSourceProvider("scmVariable");

			String perspectiveId = SCMConstants._activityToPerspectiveMap.get(activityId);

			IPerspectiveRegistry pr = PlatformUI.getWorkbench().getPerspectiveRegistry();

			IPerspectiveDescriptor pd = pr.findPerspectiveWithId(perspectiveId);

			if (newValue == true) { // Enabling
				sp.updateEnablement();

				// switchToPerspective asks the user first and does not switch when the perspective
				// is already the current one.
				switchToPerspective(perspectiveId);
			} else { // Disabling
				// Views mapped to the perspective are hidden in every window and page, not only in
				// the active page where the perspective is closed below.
				closeAllViews(perspectiveId);

				IWorkbench workBench = PlatformUI.getWorkbench() ;
				IWorkbenchWindow wbWindow = workBench.getActiveWorkbenchWindow() ;
				IWorkbenchPage wbp = wbWindow.getActivePage() ;

				// The two true flags ask the page to save the perspective's parts and let the page
				// close if this was its last perspective.
				wbp.closePerspective(pd, true, true);
				if (isCurrentPerspective(perspectiveId)) {
					try {
						PlatformUI.getWorkbench().showPerspective("com.cyroro.idldt.ui.IDLPerspective", PlatformUI.getWorkbench().getActiveWorkbenchWindow());
					} catch (WorkbenchException e) {
						e.printStackTrace();
					}
				}
				// Zero enabled activities means the one just disabled was the last, so the
				// perspective bar is hidden.
				if (Enablement.get().getEnabledActivities().size() == 0)
					UIPlugin.turnOffPerspectiveBar();
				sp.updateEnablement();
			}
    	}
		return null;
	}

	/**
	 * Walks every window, every page and every view reference, hiding each view whose id is in the
	 * perspective's list from SCMConstants._perspectiveToViewsMap.
	 */
	private void closeAllViews(String perspectiveId) {
		List<String> viewsToClose = SCMConstants._perspectiveToViewsMap.get(perspectiveId) ;
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows() ;
		for (int w = 0 ;  w < windows.length ;  w++) {
			IWorkbenchPage[] pages = windows[w].getPages() ;
			for (int p = 0 ;  p < pages.length ;  p++) {
				IWorkbenchPage page = pages[p] ;
				IViewReference[] viewRefs = page.getViewReferences() ;
				for (int v = 0 ;  v < viewRefs.length ;  v++) {
					IViewReference viewRef = viewRefs[v] ;
					if (viewsToClose.contains(viewRef.getId()))
						page.hideView(viewRef) ;
				}
			}
		}
	}

	/**
	 * Returns true only when the user agreed and showPerspective succeeded; a null id, a refusal
	 * or a WorkbenchException all give false.
	 */
	private boolean switchToPerspective(String perpectiveId) {
		boolean result = false ;
		if (perpectiveId != null) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow() ;
			String preferenceKey = SCMConstants._perspectiveToPrefMap.get(perpectiveId) ;
			if (shouldSwitchPerspective(perpectiveId, preferenceKey)) {
				try {
					window.getWorkbench().showPerspective(perpectiveId, window) ;
					result = true ;
				} catch (WorkbenchException e) {
					e.printStackTrace() ;
				}
			}
		}
		return result ;
	}

	/**
	 * Asks for the user's permission to switch.
	 *
	 * @return <code>true</code> if a switch is requested and the perspective
	 *         is not already the current one.
	 */
	boolean shouldSwitchPerspective(String perspectiveId, String preferenceKey) {
		// The dialog text is bound with the mapped display name and the registry label, and the
		// label is null when no perspective with that id is registered.
		String[] args = { SCMConstants._perspectiveToNameMap.get(perspectiveId), getPerspectiveLabel(perspectiveId) } ;
		String message = NLS.bind(Messages.SCM_SwitchPerspectiveDescription, args) ;
		boolean answer = MessageDialog.openQuestion(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				Messages.SCM_SwitchPerspectiveTitle, message) ;

		// The question is shown even for the current perspective, but the answer is then forced to
		// false, so no switch follows.
		if (isCurrentPerspective(perspectiveId))
			answer = false ;
		return answer ;
	}

	/**
	 * Returns the label for the registered perspective with the given id.
	 *
	 * @param perspectiveId
	 *            the perspective id
	 * @return the label, otherwise <code>null</code> if the perspective
	 *         could not be found.
	 */
	protected String getPerspectiveLabel(String perspectiveId) {
		IPerspectiveDescriptor newPerspective = findPerspective(perspectiveId) ;
		if (newPerspective == null) {
			return null ;
		}
		return newPerspective.getLabel() ;
	}

	/**
	 * Returns null when the registry has no perspective with that id.
	 */
	private IPerspectiveDescriptor findPerspective(String perspectiveId) {
		return PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(perspectiveId) ;
	}

	/**
	 * Checks id of current perspective
	 *
	 * @param perspectiveId
	 *            the perspective value
	 * @return true if the current perspective is the one whose ID is passed in,
	 *         otherwise false
	 */
	protected boolean isCurrentPerspective(String perspectiveId) {
		boolean isCurrent = false ;

		// A missing window, page or perspective anywhere along the chain leaves the result false
		// instead of failing.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow() ;
		if (window != null) {
			IWorkbenchPage page = window.getActivePage() ;
			if (page != null) {
				IPerspectiveDescriptor perspectiveDescriptor = page.getPerspective() ;
				if (perspectiveDescriptor != null) {
					isCurrent = perspectiveId.equals(perspectiveDescriptor.getId()) ;
				}
			}
		}
		return isCurrent ;
	}


}
