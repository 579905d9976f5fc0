/*
 * Binds one string preference to a labelled single-line text field that fills the available width.
 * setValue records the first text shown as a baseline, and performOk stores the field and moves
 * the baseline to it. getPrefName returns an empty name while the text still equals that baseline.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

//Provides a composite containing a label and text for Ipref page
public class PPC_String implements IPrefPageControl, VerifyListener {

	protected String prefName="";
	protected String labelText="";
	
	private Text text;
	private String initialValue;
	private boolean initialValueFlag = false; //flag to determine if initial value should be reported
	
	@Override 
	public void createControl(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		
		text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		text.setLayoutData(data);
		// The control is its own verify listener, so every edit passes through verifyText.
		text.addVerifyListener(this);
	}
	
	@Override 
	public void performDefaults() {
		String str = UIPreferenceManager.getPreferenceStore().getDefaultString(prefName);
		text.setText(str);
	}
	
	@Override 
	public void performOk(){
		String str = text.getText();
		UIPreferenceManager.getPreferenceStore().setValue(prefName,str);
		setInitialValue();
	}
	
	@Override 
	public String[] getPrefName() {
		String currentValue = text.getText();
		// The comparison uses equals, so typing a new value and then restoring the old one counts
		// as unchanged.
		if ((initialValueFlag && currentValue.equals(initialValue))) return new String[] {""};
		return new String[] {prefName};
	}
	
	@Override 
	public String[] getValue() {
		String val = text.getText();
		return new String[] {val};
	}

	private void setInitialValue() {
		initialValue = text.getText();
		initialValueFlag = true;
	}
	
	@Override 
	public void setValue(Object[] value) {
		// Null input clears the field without recording a baseline, so getPrefName keeps returning
		// the real name.
		if(value == null || value[0] == null){
			text.setText("");
			return;
		}
		text.setText((String)value[0]);
		if (!initialValueFlag) {
			setInitialValue();
		}
	}
	// Any edit is accepted
	public void verifyText(VerifyEvent e) {
		
	}
}
