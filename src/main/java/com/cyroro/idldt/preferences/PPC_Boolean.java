package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Preference page control class that displays a check box.  Supports getting, setting,
 * and applying default values.<br>
 * 
 */
public class PPC_Boolean implements IPrefPageControl
{	
	protected String prefName = "";  //$NON-NLS-1$
	private String labelText = "";   //$NON-NLS-1$
	private IPreferenceStore prefStore;

	protected Button button;	// the gui control
	protected String parmName;  // name of the idl parameter this control applies to
	private boolean reverseLogic = false;
    private boolean initialValue;
    protected boolean initialValueFlag = false;
    
    /**
     * Each dependent's control is enabled exactly when this box is checked, after each click.
     */
    PPC_Boolean[] dependents=null;	// controls enabled or disabled by this button
	/**
	 * Only stored and returned here.
	 */
	String[] strDependents = null;

    /**
     * The constructor
     * @param name preference key name
     * @param label preference label
     */
	public PPC_Boolean(String name, String label)
	{
		this(name, label, false, null);
	}

	/**
	 * Returns the check box widget.
	 * @return the check box
	 */
	public Control getControl() {
		return button;
	}

	/**
     * The constructor parameterizing the preference key, the label, and logic reversal (if true button is checked when preference is false)
     * @param name	preference key name
     * @param label preference label
     * @param reverse reverses the logic of the button (forces button logic to be opposite of the stored data value
     */	
	public PPC_Boolean(String name, String label, boolean reverse)
	{
		this(name, label, reverse, null);
	}
    
	/**
     * The constructor parameterizing the preference key, the label, logic reversal (if true button is checked when preference is false),
     * and the IPreferenceStore
     * @param name	preference key name
     * @param label preference label
     * @param reverse reverses the logic of the button (forces button logic to be opposite of the stored data value
     * @param store specifies the preference store (instead of using default preferences)
     */	
	public PPC_Boolean(String name, String label, boolean reverse, IPreferenceStore store)
	{
		prefName = name;
		labelText = label;
		reverseLogic = reverse;
	
        if (store != null)
            prefStore = store;
        else
            prefStore = UIPreferenceManager.getPreferenceStore();
	}
	
    /** 
     * Sets the name of the IDL parameter associated with the preference.
     * @param parm the name of the IDL parameter associated with the preference
     */   
	public void setParmName(String parm) {
		parmName = parm;
	}

    /** 
     * Gets the name of the IDL parameter associated with the preference.
     * @return the name of the IDL parameter associated with the preference
     */   
	public String getParmName() {
		return parmName;
	}	

	/**
	 * @see com.cyroro.idldt.preferences.IPrefPageControl#createControl(Composite)
	 */
    public void createControl(Composite parent)
    {
        // Create the widget set
    	Composite base = new Composite(parent, SWT.NONE);
        // Spans two columns of the parent grid, so the check box takes a whole row of the
        // label/control layout.
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.horizontalSpan = 2;
        base.setLayoutData(data);

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        base.setLayout(gridLayout);

        button = new Button(base, SWT.CHECK);
        button.setText(labelText);

        // The listener is attached only if setDependents(PPC_Boolean[]) ran before createControl.
        // SWT fires it on user clicks, not on setSelection, so programmatic changes leave
        // dependents as they are.
        if(dependents != null) {
        	// add listener to button
        	button.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {}
				public void widgetSelected(SelectionEvent e) {
					boolean bIsSelected = button.getSelection();
					for(int i=0; i<dependents.length; i++)
						dependents[i].getControl().setEnabled(bIsSelected);
				}
        		
        	});
        }
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performDefaults()
     */
    public void performDefaults()
    {
    	boolean val = prefStore.getDefaultBoolean(prefName); 
    	// The stored value XOR reverseLogic gives the check state. With a default of true, the box
    	// is checked when reverseLogic is false and unchecked when it is true.
    	button.setSelection(val ^ reverseLogic);	// use exclusive or to handle reverseLogic case
    }   
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performOk()
     */
    public void performOk()
    {
    	// XOR again turns the check state back into the stored sense, so under reverseLogic an
    	// unchecked box saves true.
    	prefStore.setValue(prefName, button.getSelection() ^ reverseLogic);	// use exclusive or to handle reverseLogic case
        setInitialValue();
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getPrefName()
     */
    public String [] getPrefName()
    {
        boolean currentValue = button.getSelection(); 
        // "" means unchanged since the last performOk or first setValue. The baseline is the raw
        // check state, so the comparison stays correct under reverseLogic.
        if(initialValueFlag && (currentValue == initialValue)) return new String[] {""};   //$NON-NLS-1$
        
    	return new String[] {prefName};
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getValue()
     */
    public String [] getValue()
    {
    	// Gives the stored sense as "1"/"0", not the raw check state.
    	String val = button.getSelection() ^ reverseLogic ? "1" : "0";	// use exclusive or to handle reverseLogic case   //$NON-NLS-1$ //$NON-NLS-2$
    	return new String[] {val};
    }   
    
    protected void setInitialValue() 
    {
        // Records the raw check state without XOR, matching what getPrefName compares against.
        initialValue = button.getSelection();
        initialValueFlag = true;
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#setValue(Object[])
     */
    public void setValue(Object[] value)
    {
    	// This path leaves initialValueFlag as it is, so getPrefName keeps returning prefName
    	// until a later setValue or performOk.
    	if(value == null) {
    		// if there was no value passed in, use the preference store value
		    boolean val = this.getPreferenceStore().getBoolean(prefName);
		    button.setSelection(val ^ reverseLogic);	// use exclusive or to handle reverseLogic case
		    return;
    	}
    	String val;
    	boolean selected;
    	// Only the first element is read, and it must be a String. Any text other than the
    	// accepted pair leaves the box unchecked.
    	val = (String)value[0];
    	if (reverseLogic)
    		selected = (val.equals("false") || val.equals("0"));	//$NON-NLS-1$ //$NON-NLS-2$
    	else
    		selected = (val.equals("true") || val.equals("1"));	    	   	 //$NON-NLS-1$ //$NON-NLS-2$
   		button.setSelection(selected);

        if(!initialValueFlag) 
            setInitialValue();
    }
    
	public IPreferenceStore getPreferenceStore() {
		return prefStore;
	}

	public void setDependents(String[] controls) {
		strDependents = controls;
	}

	public String[] getStrDependents() {
		return strDependents;
	}

	public void setDependents(PPC_Boolean[] controls) {
		dependents = controls;	
		
	}
}
