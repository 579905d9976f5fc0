package com.cyroro.idldt.preferences;

import com.cyroro.idldt.preferences.controls.PPC_GroupStart;
import com.cyroro.idldt.preferences.controls.PPC_GroupStop;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.util.PlatformSupport;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Builds its controls from the key/value data given in the extension declaration.
 */
public class IDLDTPrefPage extends PreferencePage implements  IWorkbenchPreferencePage, IExecutableExtension 
{

//////////////////////////////////////////////////////////////////////////
/// Fields
//////////////////////////////////////////////////////////////////////////
	protected IPrefPageControl[] controls;
	protected IDLCorePreferences m_prefs;
	protected String helpContextId = null;
	/** invisible button to catch 'enter' key */
	protected Button defButton;
//////////////////////////////////////////////////////////////////////////

public IDLDTPrefPage()
{
	super();
}

/////////////////////////////////////
/**
 * Initializes this preference page for the given workbench.
 * <p>
 * This method is called automatically as the preference page is being created
 * and initialized. Clients must not call this method.
 * </p>
 * @param workbench the workbench
 */
public void init(IWorkbench workbench) {
	// do nothing
}

//////////////////////////////////////////////////////////////
/**
 * @see PreferencePage#createContents(Composite)
 */
protected Control createContents(Composite parent) {
	
	Composite base = new Composite(parent,SWT.NONE);
    
	// F1 Help Action
    if (helpContextId != null) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), helpContextId);
    }
    
    // set up the main composite
    GridLayout gridLayout = new GridLayout();
    // Two columns; each control lays out within this grid or within its current group.
    gridLayout.numColumns = 2;
    base.setLayout(gridLayout);
	
	Composite currentBase = base;
	
	// iterate over the controls and add to the base or the
	// current group.
	
	for ( int i=0; i<controls.length; i++)
	{
		// Group start and stop controls are themselves created in the current base.
		controls[i].createControl(currentBase);
		// Manage the current "base" or "group"
		
        if (controls[i] instanceof  PPC_GroupStart) {
    		// Controls after a group start are created inside that group until a group stop.
    		// Groups do not nest, since a stop always returns to the page base.
    		currentBase = ((PPC_GroupStart)controls[i]).getControl();
    		((PPC_GroupStart)controls[i]).setName();
        } 
        if (controls[i] instanceof  PPC_GroupStop) {
    		currentBase = base;
        } 
        
	}
	
	// used to capture "enter", ensures that page isn't 
	// cancelled when enter pressed, and "last" key pressed
	defButton = new Button(base,SWT.NONE);
	// The 1 x 1 hidden button becomes the shell's default, so Enter presses it instead of a dialog
	// button.
	defButton.setSize(1,1);
	defButton.setVisible(false);
	defButton.getShell().setDefaultButton(defButton);

	for (int i=0; i<controls.length; i++)
	{
		// Every control first gets null; subclasses may then pass stored values.
		controls[i].setValue(null);
	}
	
   	// Apply java dialog font to each component in the dialog
    applyDialogFont(base);
    
    return base;
}

//////////////////////////
public boolean performOk()
{
	for (int i=0;i<controls.length;i++)
	{
		controls[i].performOk();
	}
	// Saved only after every control has written its value.
	UIPlugin.getDefault().savePluginPreferences();
	return true;
}

////////////////////////////
protected void performDefaults()
{
	for(int i=0; i<controls.length; i++)
	{
		controls[i].performDefaults();
	}
}

/////////////////////////////////////////////////////////
public void setInitializationData(IConfigurationElement config, String propertyName, Object data)throws CoreException
{
	// Without a Hashtable, controls stays unset.
	if (data==null || !(data instanceof Hashtable<?,?>))
	{
		// error
		return;
	}
	
	// Keys are "0", "0.value", "0.link", "0.dependents", "1" and so on, plus an optional
	// "helpContextId". size counts every key, so it is only an upper bound on the number of
	// controls.
	int size = ((Hashtable) data).size();
	int cnt = 0;
	Object helpContextIdObj = ((Hashtable) data).get("helpContextId");
	
	if (helpContextIdObj != null)
	{
		helpContextId = (String) helpContextIdObj;
		size--;
	}

	controls = new IPrefPageControl[size];
	// An index with no class name fails to load and is skipped. For example, with keys "0",
	// "0.value" and "1", size is 3, i=2 is skipped, and cnt ends at 2.
	for (int i=0; i<size; i++)
	{
		String className = (String)(((Hashtable) data).get(Integer.toString(i)));
		String value = (String)(((Hashtable) data).get(Integer.toString(i)+".value"));
		String link = (String)(((Hashtable) data).get(Integer.toString(i)+".link"));
		String dependents = (String)(((Hashtable) data).get(Integer.toString(i)+".dependents"));
		if ("org.eclipse.ui.preferencePages.ColorsAndFonts".equals(link) && PlatformSupport.isLinux() 
				&& System.getProperty("os.version").contains("el5")
				&& "en".equals(Locale.getDefault().getLanguage())) {
			// Set the label of the link in English
			value = "Configure Colors and fonts...";
		}
		try
		{
			// Class names are short names within the controls package.
			Class<?> c = Class.forName("com.cyroro.idldt.preferences.controls." + className, true,
					Thread.currentThread().getContextClassLoader());
			controls[cnt] = (IPrefPageControl) (c.newInstance());
		} catch (Exception e) {
			// skip this entry; its slot is reused by the next control
			continue;
		}
		if (controls[cnt] instanceof  PPC_Boolean) {
			PPC_Boolean b = (PPC_Boolean)controls[cnt];
			// A boolean control's name is its index key, which other controls' dependents refer
			// to.
			b.setParmName(Integer.toString(i));
		}

		// store the dependents in a list of strings for now so that the pref page
		// controls can report their names.  This will be updated again after all
		// the controls have been loaded
        if (dependents != null) {
            if (controls[cnt] instanceof  PPC_Boolean) {
    			PPC_Boolean b = (PPC_Boolean)controls[cnt];
    	        // Dependents are separated by whitespace.
    	        StringTokenizer st = new StringTokenizer(dependents);
    	        ArrayList<String> l = new ArrayList<String>();
    	        while ( st.hasMoreTokens() ) {
    	        	l.add(st.nextToken());
    	        }
    	        String[] deps = l.toArray(new String[l.size()]);
    	        b.setDependents(deps);
    		}
        }
        
		if (controls[cnt] instanceof  IExecutableExtension) {
			IExecutableExtension c = (IExecutableExtension)controls[cnt];
			if (value != null) c.setInitializationData(config,"value",value);
			if (link != null)  c.setInitializationData(config,"link",link);
		}
		cnt++;
	}
	
	// Trims the array to the controls actually loaded.
	if (cnt != size)
	{
		IPrefPageControl[] tmp = new IPrefPageControl[cnt];
		for (int i=0; i<cnt; i++)
		{
			tmp[i] = controls[i];
		}
		controls = tmp;
	}
	
	// now update the dependents to point to the right controls
	for ( int i=0; i<controls.length; i++) {
		if (controls[i] instanceof  PPC_Boolean) {
			PPC_Boolean b = (PPC_Boolean)controls[i];
			// find all the controls that bear this name!
			String[] strDeps = b.getStrDependents();
			if (strDeps != null) {
				ArrayList<PPC_Boolean> deps = new ArrayList<PPC_Boolean>();
				for (int j=0; j<controls.length; j++) {
					if (controls[j] instanceof  PPC_Boolean) {
						PPC_Boolean bb = (PPC_Boolean)controls[j];
						String parmName = bb.getParmName();

						for (int k=0; k < strDeps.length; k++) {
							// Matching ignores case. Names that match no boolean control are
							// dropped.
							if (parmName != null && parmName.equalsIgnoreCase(strDeps[k]) ) {
								deps.add(bb);
							}
						}
					}
				}
				b.setDependents(deps.toArray(new PPC_Boolean[deps.size()]));
			}
		}
	}
}

//////////////////////////////////////////////////////////////////////////////
} // IDLDTPrefPage
