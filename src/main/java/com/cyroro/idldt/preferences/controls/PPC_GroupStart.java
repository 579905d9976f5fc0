package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.IPrefPageControl;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Class to display begin/end grouping of one or more controls.
 */
public class PPC_GroupStart implements IPrefPageControl, IExecutableExtension {

	/**
	 * Null until createControl runs, so getControl returns null and setName cannot be called
	 * before then.
	 */
	Group group;

    /**
     * Name of the group box
     */
	String text;

	/* (non-Javadoc)
	 * @see com.cyroro.idldt.preferences.IPrefPageControl#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
        //	Create the group box
		group = new Group(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Copies the parent's column count so grouped controls lay out like ungrouped ones. The
		// parent must use a GridLayout or the cast fails.
		gridLayout.numColumns = ((GridLayout)parent.getLayout()).numColumns;
		gridLayout.verticalSpacing = 2;
		gridLayout.marginHeight = 2;
		group.setLayout(gridLayout);
		GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        // Spans every parent column so the group box takes a full row.
        gridData.horizontalSpan = ((GridLayout)parent.getLayout()).numColumns;
		group.setLayoutData(gridData);
	}

    /**
     * Returns the group box holding the grouped controls.
     */
    public Composite getControl() {
        return group;
    }	

    /**
     * Sets the group box title to the configured name.
     */
	public void setName() {
		// text stays null unless setInitializationData received a String.
		group.setText(text);
	}

    /* (non-Javadoc)
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getPrefName()
     */
    public String[] getPrefName() {
        // A single empty name and value means this control stores no preference.
        return new String[] {""};
    }

	/* (non-Javadoc)
	 * @see com.cyroro.idldt.preferences.IPrefPageControl#getValue()
	 */
	public String[] getValue() {
		return new String[] {""};
	}

	/* (non-Javadoc)
	 * @see com.cyroro.idldt.preferences.IPrefPageControl#setValue(java.lang.Object[])
	 */
	public void setValue(Object values[]) {
    }

    /* (non-Javadoc)
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performDefaults()
     */
    public void performDefaults() {
    }

    /* (non-Javadoc)
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performOk()
     */
    public void performOk() {
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
     */
    public void setInitializationData(IConfigurationElement config,
            String propertyName, Object data) throws CoreException {
        // Only String data sets the title; any other data leaves text unchanged.
        if (data instanceof String)
            text = (String) data;
    }
}
