package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Preference page control class that displays a drop-down with text labels associated
 * with 0-based integer values.  It supports getting, setting, and applying default values.<br>
 *  
 */
public class PPC_Combo implements IPrefPageControl
{	
    private String prefName = "";  //$NON-NLS-1$
    private String labelText = ""; //$NON-NLS-1$
    private Combo combo;
    private Label activeLabel;
    private int initialValue;	
    private boolean initialValueFlag = false;
    private IPreferenceStore prefStore;
    
    /**
     * The constructor
     * @param name preference key name
     * @param label preference label
     */
    public PPC_Combo(String name, String label)
    {
        this(name, label, null);
    }

    /**
     * The constructor
     * @param name preference key name
     * @param label preference label
     * @param store specifies the preference store (pass null to use the default preference store)    
     */
    public PPC_Combo(String name, String label, IPreferenceStore store)
    {
        prefName = name;
        labelText = label;
        
        if (store != null)
            prefStore = store;
        else
            prefStore = UIPreferenceManager.getPreferenceStore();
    }
    
	/**
	 * @see com.cyroro.idldt.preferences.IPrefPageControl#createControl(Composite)
	 */
    public void createControl(Composite parent)
    {
        // Create the widget set.
        // The layout should look like:
        //
        //	(label)	(combo)
        
        Label label = new Label(parent, SWT.NONE);
        label.setText(labelText);
        activeLabel = label;        
        GridData data;
        // READ_ONLY limits input to listed items, so the selection index is the only value ever
        // stored.
        combo = new Combo(parent, SWT.BORDER | SWT.READ_ONLY);
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        combo.setLayoutData(data);
    }

    /** 
     * Adds to the list defining the combo box.
     * @param item the entry to be added to the options list
     */
    public void addToCombo(String item) {
    	// Valid only after createControl, since combo is null until then. Item order fixes the
    	// index each entry stores.
    	combo.add(item);
    }
	
    /** 
     * Sets the visibility of the combo box.
     * @param value false for invisible
     */
	public void setComboVisible(boolean value) {
		combo.setVisible(value);
	}

	/** 
     * Sets the text of the active label.
     * @param newtext the new text
     */
	public void setText(String newtext) {
		// activeLabel exists only after createControl.
		activeLabel.setText(newtext);
	}
	
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performDefaults()
     */
    public void performDefaults()
    {
    	String s = prefStore.getDefaultString(prefName);
    	int i;
    	try {
    		// handle the case where it's a string label, not a number
    		i = Integer.parseInt(s);
    	}
    	catch (NumberFormatException e) {
            combo.select(0);
    		return;
    	}
        // The default is an index held as text, for example "2" selects the third item. A
        // non-numeric default falls back to the first item.
        combo.select(i);        
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performOk()
     */
    public void performOk()
    {    	
    	int pos = combo.getSelectionIndex();
    		
    	// An index of -1 means nothing is selected. In that case neither the store nor the
    	// baseline changes.
    	if(pos != -1) {
    		// an item is selected, so store its index
    		prefStore.setValue(prefName, pos);
            setInitialValue();
    	}
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getPrefName()
     */
    public String [] getPrefName()
    {
        int currentValue = combo.getSelectionIndex();
        // Compares indices, so the same item counts as unchanged even if the item text is
        // localized differently.
        if(initialValueFlag && (currentValue == initialValue)) return new String[] {""};   //$NON-NLS-1$
        
    	return new String[] {prefName};
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getValue()
     */
    public String [] getValue()
    {
    	// Gives "-1" when nothing is selected.
    	String val = Integer.toString(combo.getSelectionIndex());
    	return new String[] {val};
    }   
    
    private void setInitialValue() 
    {
        initialValue = combo.getSelectionIndex();
        initialValueFlag = true;
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#setValue(Object[])
     */
    public void setValue(Object[] value)
    {
    	int val = 0; //the item to be selected
    	if(value != null) {
    		try {
    			// A non-numeric string leaves val at 0 and selects the first item.
    			val = Integer.parseInt((String)value[0]);
    		} catch (NumberFormatException e) {
    			// leave val=0, from initial case
    		}
    	}
    	else
    		val = prefStore.getInt(prefName);

    	// select by index rather than by the localized item text
		combo.select(val);

    	// see if we need to set the initial value
    	if(!initialValueFlag) setInitialValue();
    }
}
