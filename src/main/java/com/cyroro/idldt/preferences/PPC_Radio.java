/*
 * Binds one integer preference to a row of radio buttons, storing the selected button's position.
 * Buttons are registered through createRadioButton, whose call order fixes each button's index.
 * setValue, performDefaults and performOk move that index between the buttons and the preference
 * store. The first recorded selection lets getPrefName flag an unchanged control.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

// Provides radio buttons for IPrefPage controls
public class PPC_Radio implements IPrefPageControl {

	protected String prefName="";
	protected String labelText="";
	
	protected Composite radioBase;
	private int initialValue;
	private boolean initialValueFlag = false; //flag to determine if initial value should be reported - ensures that initialisation occurs on creation
	
	/**
	 * Buttons are kept in creation order, and a button's position here is the number stored in the
	 * preference.
	 */
	private ArrayList<Button> m_radioButtonList = new ArrayList<Button>();	
	
	@Override 
	public void createControl(Composite parent) {
		if(labelText.length() > 0){
			Label label = new Label(parent, SWT.NONE);
			label.setText(labelText); 			
		}
	
		radioBase = new Composite(parent,SWT.NONE);
		RowLayout rowLayout = new RowLayout();
		rowLayout.spacing = 10;
		radioBase.setLayout(rowLayout);
		
	}
	
	@Override 
	public void performDefaults() {
		String s = UIPreferenceManager.getPreferenceStore().getDefaultString(prefName);
		int index = 0;
		try {
			// A default of "2" selects the third button, and a non-numeric default falls back to
			// index 0.
			index = Integer.parseInt(s);
		}
		catch(NumberFormatException e) {
			// If we couldn't parse the index, default to the first choice.
			index = 0;
		}
		select(index);
	}
	
	@Override 
	public void performOk(){
		int pos = getSelectionIndex();
		if(pos != -1){ //nothing is stored when no button is selected
			UIPreferenceManager.getPreferenceStore().setValue(prefName, pos);
			setInitialValue();
		}
	}
	
	@Override 
	public String[] getPrefName() {
		int currentValue = getSelectionIndex();
		// An empty name marks the selection as unchanged since it was recorded; until one is
		// recorded, the real name is returned.
		if ((initialValueFlag && (currentValue == initialValue))) return new String[] {""};
		return new String[] {prefName};
	}
	
	@Override 
	public String[] getValue() {
		String val = Integer.toString(getSelectionIndex());
		return new String[] {val};
	}

	private void setInitialValue() {
		initialValue = getSelectionIndex();
		initialValueFlag = true;
	}
	
	@Override 
	public void setValue(Object[] value) {
		if ((value == null)) {
			// With no value given, the stored int is shown instead, and no initial value is
			// recorded on this path.
			int val = UIPreferenceManager.getPreferenceStore().getInt(prefName);
			select(val);
			return;
		}
		try {
			int i = Integer.parseInt((String)value[0]);
			select(i);
		}
		catch (NumberFormatException e) {
			select(0);
		}
		// Only the first value set here becomes the baseline; later baselines come from performOk.
		if (!initialValueFlag) {
			setInitialValue();
		}
	}
	protected Button createRadioButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.RADIO);
		button.setText(text);
		m_radioButtonList.add(button);	
		return button;
	}
	private int getSelectionIndex() {
		if (m_radioButtonList == null) {
			return -1;
		}

		for(int i = 0; i < m_radioButtonList.size(); i++) {
			Button button = m_radioButtonList.get(i);
			if (button != null) {
				if (button.getSelection()) {
					return i;
				}
			}
		}

		return -1;
	}
	private void select(int index) {
		if (m_radioButtonList == null) {
			return;
		}

		for(int i = 0; i < m_radioButtonList.size(); i++) {
			Button button = m_radioButtonList.get(i);
			if (button != null) {
				// An index outside the list, such as 5 with three buttons, leaves every button
				// unselected, so performOk then stores nothing.
				button.setSelection(i==index);
			}
		}		
	}
}
