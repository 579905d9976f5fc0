/*
 * Offers a single detail pane type, and only when exactly one IDL external line breakpoint is
 * selected. The default pane and pane creation both hang on that one type id, while name and
 * description return the same label for any id.
 */
package com.cyroro.idldt.internal.ui;

import java.util.Collections;
import java.util.Set;

import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.debug.ui.IDetailPaneFactory;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Hands the Breakpoints view a {@link BreakpointDetailPane} when one IDL line breakpoint is
 * selected.
 */
public class BreakpointDetailPaneFactory implements IDetailPaneFactory {

	public Set<String> getDetailPaneTypes(IStructuredSelection selection) {
		// Two selected breakpoints, or one of another kind, give an empty set, so the view turns
		// to its other factories.
		return selection.size() == 1 && selection.getFirstElement() instanceof IDLExternalLineBreakpoint
				? Collections.singleton(BreakpointDetailPane.DETAIL_PANE_BREAKPOINT) : Collections.<String>emptySet();
	}

	public String getDefaultDetailPane(IStructuredSelection selection) {
		// Null tells the view that this factory has no default pane for the selection.
		return getDetailPaneTypes(selection).isEmpty() ? null : BreakpointDetailPane.DETAIL_PANE_BREAKPOINT;
	}

	public IDetailPane createDetailPane(String paneID) {
		// Any other id yields null instead of a pane.
		return BreakpointDetailPane.DETAIL_PANE_BREAKPOINT.equals(paneID) ? new BreakpointDetailPane() : null;
	}

	public String getDetailPaneName(String paneID) {
		return Messages.BreakpointProperties_Label;
	}

	public String getDetailPaneDescription(String paneID) {
		return Messages.BreakpointProperties_Label;
	}
}
