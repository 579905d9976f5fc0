package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.IPrefPageControl;

import org.eclipse.swt.widgets.Composite;

/**
 * Class to stop a group start.
 */
public class PPC_GroupStop implements IPrefPageControl {

	/* (non-Javadoc)
	 * @see com.cyroro.idldt.preferences.IPrefPageControl#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		//	Nothing to do
	}

    /* (non-Javadoc)
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getPrefName()
     */
    public String[] getPrefName() {
        // A single empty name, like PPC_GroupStart, so no preference is written for this entry.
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
}
