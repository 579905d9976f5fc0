/*
 * Drives the working-directory list through the gap between a project's deletion and the moment
 * the list is told of it. The list is placed on a toolbar in a throwaway shell, and the test first
 * sees the project's location in its combo. Inside one workspace operation it then deletes the
 * project, refills the combo, chooses the gone item and copies. After the operation ends it waits
 * for the list to drop the project.
 */
package com.cyroro.idldt.console;

import static com.cyroro.idldt.tests.Driver.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The console's working-directory list keeps the open projects it was last told of (POST_CHANGE)
 * and refills its combo later on the display thread; a project deleted in between has no location
 * any more, which the refill and a choice of it must bear.
 */
public class WorkingDirectoryListTest {

	@Test
	public void aProjectDeletedBeforeTheComboRefillsIsNoFault() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("wdlist9");
		Shell shell = ui(() -> new Shell());
		IDLConsoleWorkingDirectoryList list = ui(() -> {
			IDLConsoleWorkingDirectoryList l = new IDLConsoleWorkingDirectoryList("test.wdlist");
			ToolBarManager bar = new ToolBarManager();
			// Adding the list to a toolbar and creating the toolbar's control is what makes its
			// combo exist.
			bar.add(l);
			bar.createControl(shell);
			return l;
		});
		try {
			project.create(null);
			project.open(null);
			// The location is read while the project exists, to be looked for in the combo.
			String location = project.getLocation().toOSString();
			ui(() -> {
				list.fillComboBox();
				return null;
			});
			assertTrue(ui(() -> Arrays.asList(list._combo.getItems()).contains(location)));

			// The project goes inside a workspace operation, whose listeners are told only at its
			// end: the list still holds it when the combo refills (as when the refill posted by
			// an earlier change runs while the project is deleted).
			ResourcesPlugin.getWorkspace().run((IWorkspaceRunnable) monitor -> {
				project.delete(true, null);
				ui(() -> {
					list.fillComboBox();
					return null;
				});
				List<String> items = ui(() -> Arrays.asList(list._combo.getItems()));
				assertTrue(items.contains(""), items.toString()); // the gone project's item
				ui(() -> {
					list._combo.select(items.indexOf(""));
					list.performCD(); // no CD: back to the text field
					list.copy();
					return null;
				});
				// Choosing the empty item leaves the selection at index 0 rather than on the gone
				// project.
				assertEquals(0, (int) ui(() -> list._combo.getSelectionIndex()));
			}, null);

			// told of the deletion, the list drops the project
			for (int i = 0; i < 50 && ui(() -> Arrays.asList(list._combo.getItems()).contains("")); i++)
				Thread.sleep(100);
			assertTrue(ui(() -> !Arrays.asList(list._combo.getItems()).contains("")
					&& !Arrays.asList(list._combo.getItems()).contains(location)));
		} finally {
			// The list is removed as a resource change listener so later workspace changes no
			// longer reach it.
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(list);
			ui(() -> {
				shell.dispose();
				return null;
			});
			// The project still exists here only if the test stopped before deleting it.
			if (project.exists())
				project.delete(true, null);
		}
	}
}
