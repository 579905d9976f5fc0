package com.cyroro.idldt.ui;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

/**
 * Useful utility methods for working with views.
 * 
 */
public class IDLViewUtilities {

    /**
     * Show the view specified by viewId in the currently active perspective.
     * @param viewId the id of the view to show
     * @param mode mode to pass to showView (pass 0 for find instead of show)
     * @return the actual view part
     */
    public static IViewPart showView(String viewId, int mode) {
        // The assert runs only when assertions are enabled; otherwise a null id reaches the
        // workbench calls.
        assert viewId != null : "null viewId";
        
        // Get the workbench window.
        IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench == null) {
            return null;
        }
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        if (window == null) {
            return null;
        }
        
        // Get the active page of the workbench window.
        IWorkbenchPage activePage = window.getActivePage();
        if (activePage == null) {
            return null;
        }
        
        // Show the view.
        IViewPart part = null;
        // Mode 0 only looks up an existing view. Any other value is passed to showView, such as
        // IWorkbenchPage.VIEW_CREATE.
        if (mode != 0) {
            try {
                // A PartInitException leaves part null, so the caller gets null, as it would for a
                // missing window or page.
                part = activePage.showView(viewId, null, mode);
            } catch (PartInitException ex) {
                // Ignored
            }
        } else {
            part = activePage.findView(viewId);
        }
        return part;
    }

    /**
     * Tells the part it is about to change its content and, if the part is a view, 
     * makes sure the part is visible by creating it if necessary.
     * @param viewId the id of the view part to make visible and notify
     * @param doCreate true if the view should be created if necessary, false otherwise
     */
    public static void highlightView(String viewId, boolean doCreate) {
        assert viewId != null : "null viewId";

        // Show the associated view, create it if requested
        IViewPart part = showView(viewId, doCreate ? IWorkbenchPage.VIEW_CREATE : 0);
        if (part != null) {
            // Warn of a content change. If the show view failed, we tried but shouldn't 
            // have had a problem since the view exists and highlighting isn't critical.
            IWorkbenchSiteProgressService progressService =
                    part.getSite().getAdapter(IWorkbenchSiteProgressService.class);
            if (progressService != null) {
                progressService.warnOfContentChange();
            }
        }
    }

}
