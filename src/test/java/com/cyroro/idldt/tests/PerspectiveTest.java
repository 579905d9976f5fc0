/*
 * Checks what the workbench shows once the product has started: the active perspective is the IDL
 * one, and the debug, problems, project explorer and outline views sit in the folders that
 * perspective lays out. It also checks that the UI plug-in's bundle is active and that the
 * interpreter has initialized. The layout checks run inside Driver.onDisplay, and folderOf reads
 * each view's folder from the e4 model of the active window.
 */
package com.cyroro.idldt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * The start opens the IDL perspective with the folders and views its factory lays out, activates
 * the UI plug-in and reaches the interpreter's server-ready call.
 */
public class PerspectiveTest {

	@Test
	public void startOpensIDLPerspectiveWithItsFolders() {
		Driver.onDisplay(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			assertEquals("com.cyroro.idldt.ui.IDLPerspective", page.getPerspective().getId());
			EModelService models = window.getService(EModelService.class);
			MPerspective perspective = models.getActivePerspective(window.getService(org.eclipse.e4.ui.model.application.ui.basic.MWindow.class));
			// The folder ids "bottom" and "left" are element ids in the perspective's model, not
			// labels shown to the user.
			assertEquals("bottom", folderOf(models, perspective, "org.eclipse.debug.ui.DebugView"));
			assertEquals("bottom", folderOf(models, perspective, IPageLayout.ID_PROBLEM_VIEW));
			assertEquals("left", folderOf(models, perspective, "org.eclipse.ui.navigator.ProjectExplorer"));
			assertEquals("left", folderOf(models, perspective, IPageLayout.ID_OUTLINE));
		});
	}

	@Test
	public void startActivatesUIPluginAndReachesServerReady() throws Exception {
		assertEquals(Bundle.ACTIVE, UIPlugin.getDefault().getBundle().getState());
		assertTrue(IPS.proxy().isInitialized());
		// serverReady sets the interpreter's version as a property and creates the default project.
		for (int i = 0; i < 100 && !ResourcesPlugin.getWorkspace().getRoot().getProject("Default").exists(); i++)
			Thread.sleep(100);
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject("Default").exists());
		assertNotNull(System.getProperty("IDL_VERSION"));
	}

	/**
	 * The view must have exactly one placeholder in the perspective, so a view placed twice or
	 * missing fails here with its id as the message. The placeholder's parent is the folder whose
	 * id is returned.
	 */
	private static String folderOf(EModelService models, MPerspective perspective, String viewId) {
		List<MPlaceholder> found = models.findElements(perspective, viewId, MPlaceholder.class);
		assertEquals(1, found.size(), viewId);
		return found.get(0).getParent().getElementId();
	}
}
