/*
 * Shows a label, a text field and a [Browse...] button that opens a file dialog, and saves the
 * field's text as a string in the store from UIPreferenceManager under prefName. createControl
 * must run first, because every other method reads or writes the text widget it creates. setValue
 * and performOk record a baseline text, and getPrefName compares the field against it to report
 * either the key or "" for an unchanged value. getValue always returns the current text.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Preference page control class that displays a file entry field, with a [Browse...] button
 * to open a file browser.  It supports getting, setting, and applying default values.<br>
 * 
 */
public class PPC_FileBrowse implements IPrefPageControl
{
    protected String prefName = "";  //$NON-NLS-1$
    protected String labelText = "";  //$NON-NLS-1$
    Text text;
    Button button;
    /**
     * Baseline text that getPrefName compares against; it is meaningful only once initialValueFlag
     * is true.
     */
    private String initialValue;
    /**
     * Stays false until the first non-null setValue or a performOk, so until then getPrefName
     * always reports the key.
     */
    private boolean initialValueFlag = false;
    	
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
                	
        // Nested two-column composite so the text field and button together fill the parent's
        // second column beside the label.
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
        button.setText(Messages.PPC_FileBrowse_Browse);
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
        // Defaults always come from the UIPreferenceManager store; this class has no way to use a
        // different store.
        String str = UIPreferenceManager.getPreferenceStore().getDefaultString(prefName);
        text.setText(str);        
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performOk()
     */
    public void performOk()
    {
		String str = text.getText();
    	// Stores the text, then makes it the new baseline so getPrefName returns "" until the user
    	// edits the field again.
    	UIPreferenceManager.getPreferenceStore().setValue(prefName, str);
        setInitialValue();
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getPrefName()
     */
    public String [] getPrefName()
    {
        String currentValue = text.getText();
        // Example: after setValue({"a.pro"}), an untouched field gives {""}, while an edit to
        // "b.pro" gives {prefName}.
        if(initialValueFlag && (currentValue.equals(initialValue))) return new String[] {""};   //$NON-NLS-1$
        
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
    public void setValue(Object[] value)
    {
        // A null value clears the field and returns without setting a baseline; nothing is read
        // back from the store here.
        if(value == null) {
            text.setText(""); //$NON-NLS-1$
            return;
        }
        // else value isn't null...
        text.setText((String)value[0]);
        // Only the first non-null setValue sets the baseline; later calls change the text but keep
        // that baseline.
        if(!initialValueFlag) setInitialValue();    	
    }
    
    class ButtonListener implements SelectionListener
	{
		public void widgetDefaultSelected(SelectionEvent e) {}
		public void widgetSelected(SelectionEvent e)
		{
    		FileDialog dialog = new FileDialog(button.getShell());
    		dialog.setText(Messages.PPC_FileBrowse_SelectFile);
    		// The filter list offers *.pro files first, with all files as the second choice.
    		dialog.setFilterExtensions(new String[] {"*.pro","*.*"});	//$NON-NLS-1$ //$NON-NLS-2$
    		String startDir = text.getText();
    		// With an empty field, browsing starts at the workspace root's file-system location.
    		if(startDir.equals(""))	//$NON-NLS-1$
    		{
	    		IWorkspace wrkspc = ResourcesPlugin.getWorkspace();
	    		startDir = wrkspc.getRoot().getLocation().toOSString();
    		}
    		dialog.setFilterPath(startDir);
    		String path = dialog.open();
    		// A null path means the dialog was cancelled, so the current text is kept.
    		if(path != null)
            text.setText(path);		
    	}
	}
}
