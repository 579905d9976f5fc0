package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

/**
 * Preference page control class that displays a color chooser.  Supports getting, setting,
 * and applying default values.<br>
 * 
 */
public class PPC_ColorFieldEditor extends ColorFieldEditor implements IPrefPageControl
{
	
	/**
     * The constructor
     * @param prefName preference key name
     * @param labelText preference label
     * @param prefStore specifies the preference store (pass null to use the default preference store)
     */
	public PPC_ColorFieldEditor(String prefName, String labelText, IPreferenceStore prefStore)
    {
		// if a preference store is not passed in, use the default one
        setPreferenceName(prefName);
        setLabelText(labelText);

        IPreferenceStore store;
        if (prefStore != null)
            store = prefStore;
        else
            store = UIPreferenceManager.getPreferenceStore();
        // The store must be set before load, loadDefault or store run, because those all read it.
        setPreferenceStore(store);
    }
	
	/**
	 * @see com.cyroro.idldt.preferences.IPrefPageControl#createControl(Composite)
	 */
    public void createControl(Composite parent)
    {
        // The no-argument superclass constructor built no widgets, so the label and color button
        // are created here in parent.
        super.createControl(parent);
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performDefaults()
     */
    public void performDefaults()
    {
        this.loadDefault();
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performOk()
     */
    public void performOk()
    {
        // Writes the current color to the store chosen in the constructor.
        this.store();
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getPrefName()
     */
    public String [] getPrefName()
    {
        // PPC_ColorFieldEditor does not produce IDL output. Always return
        // an initial "".
       return new String[] {""}; //$NON-NLS-1$
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getValue()
     */
    public String [] getValue()
    {
       // Together with the "" from getPrefName, this marks the control as producing no IDL output.
       return new String[] {""};	// Always return an initial "". //$NON-NLS-1$
    }   
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#setValue(Object[])
     */
    public void setValue(Object[] value)
    {
        // The argument is ignored; the color is always reloaded from the preference store.
        this.load();
    }
}
