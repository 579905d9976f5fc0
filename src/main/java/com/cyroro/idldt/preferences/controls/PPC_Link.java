/*
 * Preference-page control that shows a hyperlink which, when clicked, opens the workbench
 * preference dialog on another page. The link text and target page id come from the extension
 * configuration through setInitializationData, which must run before createControl or nothing is
 * drawn. It holds no preference of its own: performOk, performDefaults and setValue do nothing,
 * and getPrefName and getValue return one empty string.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.IPrefPageControl;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class PPC_Link implements IPrefPageControl, IExecutableExtension {
	Link link;
	private String text;
	/**
	 * Target preference page id; it and text must both be non-null for createControl to draw
	 * anything.
	 */
	String page;

	@Override
	public void createControl(Composite parent) {
		// If either text or page is not set, then dont draw the control
		if (text == null || page == null)
			return;

		// A one-column wrapper spanning two columns of the parent grid, with no margins except 4
		// pixels above, holds the link.
		Composite base = new Composite(parent, SWT.NONE);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		base.setLayoutData(data);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 4;
		base.setLayout(gridLayout);

		link = new Link(base, SWT.NONE);
		// Wrapping the whole text in an anchor tag makes all of it the clickable part of the SWT
		// Link.
		link.setText("<A>" + text + "</A>"); //$NON-NLS-1$ //$NON-NLS-2$
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the dialog on the configured page from the link's shell, with null for the
				// page filter and the data.
				PreferencesUtil
						.createPreferenceDialogOn(link.getShell(), page, null,
								null);
			}
		});
	}

	@Override
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// Each call sets at most one field, chosen by property name; other names are ignored, and
		// data is cast to String.
		if ("value".equals(propertyName)) //$NON-NLS-1$
			text = (String) data;
		if ("link".equals(propertyName)) //$NON-NLS-1$
			page = (String) data;
	}

	@Override
	public void performDefaults() {
	}

	@Override
	public void performOk() {
	}

	@Override
	public String[] getPrefName() {
		return new String[] { "" }; //$NON-NLS-1$
	}

	@Override
	public String[] getValue() {
		return new String[] { "" }; //$NON-NLS-1$
	}

	@Override
	public void setValue(Object[] value) {
	}

}
