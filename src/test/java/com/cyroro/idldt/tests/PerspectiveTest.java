package com.cyroro.idldt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** The start opens the IDL perspective with the folders and views its factory lays out. */
public class PerspectiveTest {

	@Test
	public void startOpensIDLPerspectiveWithItsFolders() {
		Display.getDefault().syncExec(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			assertEquals("com.cyroro.idldt.ui.IDLPerspective", page.getPerspective().getId());
			EModelService models = window.getService(EModelService.class);
			MPerspective perspective = models.getActivePerspective(window.getService(org.eclipse.e4.ui.model.application.ui.basic.MWindow.class));
			assertEquals("bottom", folderOf(models, perspective, "org.eclipse.debug.ui.DebugView"));
			assertEquals("bottom", folderOf(models, perspective, IPageLayout.ID_PROBLEM_VIEW));
			assertEquals("left", folderOf(models, perspective, "org.eclipse.ui.navigator.ProjectExplorer"));
			assertEquals("left", folderOf(models, perspective, IPageLayout.ID_OUTLINE));
		});
	}

	private static String folderOf(EModelService models, MPerspective perspective, String viewId) {
		List<MPlaceholder> found = models.findElements(perspective, viewId, MPlaceholder.class);
		assertEquals(1, found.size(), viewId);
		return found.get(0).getParent().getElementId();
	}
}
