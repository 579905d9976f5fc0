/*
 * selectionChanged filters the selection down to .pro files through adapters, keeps them on this
 * instance, and publishes the instance in a static field so the static update can reach the menu's
 * action from other code. run applies the check state to every kept file and then calls update,
 * which sets the check mark again and asks the decorator manager, on the UI thread, to redraw the
 * exclusion overlay.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.IDLProjectCompileProperties;
import com.cyroro.idldt.util.WorkspaceUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * The "Exclude from Build" toggle of the context menu of .pro files. It is checked when every
 * selected .pro file is excluded from its project's build; choosing it excludes them all, or
 * takes them all back into the build. {@link #update()} brings the check mark and the overlay of
 * excluded files up to date after exclusions were changed elsewhere, e.g. on the compile order
 * page.
 */
public class ToggleExcludeFromBuildAction implements IObjectActionDelegate {

	/** The id of the decorator that marks excluded files (ResourceExcludedFromBuildDecorator). */
	private static final String ID_BUILD_EXCLUDE_DECORATOR = "com.cyroro.idldt.core.ui.excludedFromBuildDecorator"; //$NON-NLS-1$

	/** The delegate that had the last selection: its action is the one the menu shows. */
	private static volatile ToggleExcludeFromBuildAction s_current;

	private IAction m_action;
	/**
	 * Starts empty, so run or update before any selection changes nothing.
	 */
	private List<IFile> m_files = new ArrayList<IFile>();

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		m_action = action;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		List<IFile> files = new ArrayList<IFile>();
		if (selection instanceof IStructuredSelection) {
			for (Object element : ((IStructuredSelection) selection).toList()) {
				IFile file = Adapters.adapt(element, IFile.class);
				// Elements that do not adapt to a file, or whose name is not a .pro, are dropped;
				// a selection of only folders gives an empty list and disables the toggle.
				if (file != null && WorkspaceUtilities.endsWithPro(file.getName()))
					files.add(file);
			}
		}
		m_action = action;
		m_files = files;
		// Published after the fields are set, so code reading s_current sees this delegate's
		// files.
		s_current = this;
		action.setEnabled(!files.isEmpty());
		action.setChecked(areAllExcluded(files));
	}

	/**
	 * The menu has already flipped the check mark, so the files take its new state.
	 */
	@Override
	public void run(IAction action) {
		// Example: two files with one excluded are shown unchecked; the click flips the mark to
		// checked, so both files become excluded.
		boolean exclude = action.isChecked();
		for (IFile file : m_files)
			IDLProjectCompileProperties.setExcludedFromBuild(file, exclude);
		update();
	}

	/**
	 * Checks the toggle when all its files are excluded, and redraws the overlay of excluded files.
	 */
	public static void update() {
		ToggleExcludeFromBuildAction current = s_current;
		if (current != null && current.m_action != null)
			current.m_action.setChecked(areAllExcluded(current.m_files));
		if (PlatformUI.isWorkbenchRunning()) {
			// Posted with asyncExec so the decorator update runs on the display thread even when
			// update is called from another thread.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() ->
				PlatformUI.getWorkbench().getDecoratorManager().update(ID_BUILD_EXCLUDE_DECORATOR));
		}
	}

	private static boolean areAllExcluded(List<IFile> files) {
		for (IFile file : files) {
			if (!IDLProjectCompileProperties.isExcludedFromBuild(file))
				return false;
		}
		// An empty list counts as not all excluded, so the toggle stays unchecked when no .pro
		// file is selected.
		return !files.isEmpty();
	}
}
