package gitstandin;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Stand-in for the Git team plug-in, which can't be had here: the layout of its Git Repository
 * Exploring perspective, the repositories view left of the editor area and the staging, tree
 * compare and reflog views below it.
 */
public class GitRepositoryExploring implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.addView("org.eclipse.egit.ui.RepositoriesView", IPageLayout.LEFT, 0.3f, editorArea); //$NON-NLS-1$
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.6f, editorArea); //$NON-NLS-1$
		bottom.addView("org.eclipse.egit.ui.StagingView"); //$NON-NLS-1$
		bottom.addView("org.eclipse.egit.ui.CompareTreeView"); //$NON-NLS-1$
		bottom.addView("org.eclipse.egit.ui.ReflogView"); //$NON-NLS-1$
	}
}
