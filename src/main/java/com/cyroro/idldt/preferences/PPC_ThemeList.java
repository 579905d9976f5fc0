/*
 * Offers a light and a dark theme in a combo. On platforms other than Windows, the combo is hidden
 * and a notice text is set instead.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.PlatformSupport;

import org.eclipse.swt.widgets.Composite;

//Combo holding a list of selectable widget themes 
public class PPC_ThemeList extends PPC_Combo {

	//Constructor
	public PPC_ThemeList(String prefName,String labelText){
		super(prefName,labelText,null);
	}
	
	@Override 
	public void createControl(Composite parent) {
		// The combo must exist before the entries below are added to it.
		super.createControl(parent); //Creates the combo box
		
		addToCombo(Messages.PPC_ThemeFormatLight);
		addToCombo(Messages.PPC_ThemeFormatDark);
		String platform = PlatformSupport.isWindows() ? "WIN" : "X";
		if(platform != "WIN"){
			setComboVisible(false);
			setText("Widget themes are only available on Windows platforms.");
		}
		
	}
	


}
