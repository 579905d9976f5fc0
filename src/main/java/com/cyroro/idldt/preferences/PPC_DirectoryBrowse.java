package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Preference page control class that displays a directory entry field, with a [Browse...] button
 * to open a directory browser.  It supports getting, setting, and applying default values.<br>
 * 
 */
public class PPC_DirectoryBrowse implements IPrefPageControl
{
	protected String prefName = "";  //$NON-NLS-1$
	protected String labelText = "";  //$NON-NLS-1$
	Text text;
	Button button;
    private String initialValue;
    private boolean initialValueFlag = false;
    private IPreferenceStore prefStore;
    private Preferences prefTable;
    
    /**
     * The constructor
     * @param prefName preference key name
     * @param labelText preference label
     */
    public PPC_DirectoryBrowse(String prefName, String labelText)
    {
        this(prefName, labelText, null);
    }

    /**
     * The constructor
     * @param name preference key name
     * @param label preference label
     * @param store preference store (pass null to use the default preference store),
     * else either an IPreferenceStore or a Preferences.
     */
    public PPC_DirectoryBrowse(String name, String label, Object store)
    {
        prefName = name;
        labelText = label;

        // Exactly one of prefStore and prefTable is non-null. A null or any other type falls back
        // to the default store.
        if (store instanceof IPreferenceStore)
            prefStore = (IPreferenceStore)store;
        else if (store instanceof Preferences)
            prefTable = (Preferences)store;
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
        //	(label)	(text field)			(Browse...)
        //
        // The label goes in the first column of the parent; the text field and the
        // [Browse...] button go in a nested two-column composite in the second column.
                
        Label label;	        
        label = new Label(parent, SWT.NONE);
        label.setText(labelText);
                	
        // The zero margins keep the text field aligned with rows that sit directly in the parent.
        Composite base = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        base.setLayout(gridLayout);
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        base.setLayoutData(data);
        
        text = new Text(base, SWT.SINGLE | SWT.BORDER);
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        text.setLayoutData(data);
        
        button = new Button(base, SWT.PUSH);
        button.setText(Messages.PPC_DirectoryBrowse_Browse);
        data = new GridData();
        data.verticalAlignment = SWT.TOP;
        data.horizontalAlignment = GridData.FILL;
        
        button.setLayoutData(data);
        button.addSelectionListener(new ButtonListener());
    }
 
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performDefaults()
     */
    public void performDefaults()
    {
        // Uses whichever store the constructor kept.
        String str = prefStore != null ? prefStore.getDefaultString(prefName) : prefTable.getDefaultString(prefName);
        text.setText(str);
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performOk()
     */
    public void performOk()
    {
		String str = text.getText();
		if (prefStore != null) {
		    prefStore.setValue(prefName, str);
		}
		else {
			prefTable.setValue(prefName, str);
		}
        setInitialValue();
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getPrefName()
     */
    public String [] getPrefName()
    {
        String currentValue = text.getText();
        // initialValueFlag guards against comparing before the baseline exists.
        if(initialValueFlag && currentValue.equals(initialValue)) return new String[] {""};   //$NON-NLS-1$
        
    	return new String[] {prefName};
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getValue()
     */
    public String [] getValue()
    {
    	String val = text.getText();
    	return new String[] {val};
    }   
    
    private void setInitialValue() 
    {
        initialValue = text.getText();
        initialValueFlag = true;
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#setValue(Object[])
     */
    public void setValue(Object[] value) {
        // A null array or a null first element reloads from the store. This path does not set the
        // baseline.
        if(value == null || value[0] == null) {
        	String val = prefStore != null ? prefStore.getString(prefName) : prefTable.getString(prefName);
            text.setText(val);
            return;
        }
        // else value isn't null...
        text.setText((String)value[0]);
        if(!initialValueFlag) setInitialValue();
    }
    
    /**
     * Uses the enclosing text and button. Both exist because this listener is added only in
     * createControl.
     */
    class ButtonListener implements SelectionListener
	{
		public void widgetDefaultSelected(SelectionEvent e) {}
		public void widgetSelected(SelectionEvent e)
		{
    		DirectoryDialog dialog = new DirectoryDialog(button.getShell());
    		dialog.setText(Messages.PPC_DirectoryBrowse_TitleSelectDirectory);
    		dialog.setMessage(Messages.PPC_DirectoryBrowse_MessageSelectDirectory);
    		String startDir = text.getText();
    		// An empty field opens the dialog at the workspace root location.
    		if(startDir.equals(""))	//$NON-NLS-1$
    		{
	    		IWorkspace wrkspc = ResourcesPlugin.getWorkspace();
	    		// toOSString gives a path with native separators for the dialog.
	    		startDir = wrkspc.getRoot().getLocation().toOSString();
    		}
    		dialog.setFilterPath(startDir);
    		// open returns null on cancel, and the field then keeps its text.
    		String path = dialog.open();
    		if(path != null)
            text.setText(path);		
    	}
	}
}
