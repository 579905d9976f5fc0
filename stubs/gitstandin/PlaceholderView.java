package gitstandin;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Stand-in for the views of the Git team plug-in, which can't be had here: an empty view.
 */
public class PlaceholderView extends ViewPart {

	private Composite m_parent;

	public void createPartControl(Composite parent) {
		m_parent = parent;
	}

	public void setFocus() {
		m_parent.setFocus();
	}
}
