/*
 * Boolean control for the "matchingBrackets" key, passing false and an explicit store taken from a
 * newly constructed ProEditor.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Boolean;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.Messages;

public class PPC_HighlightMatchingBracket extends PPC_Boolean {
	public PPC_HighlightMatchingBracket() {
		super("matchingBrackets"
			  , Messages.PPC_HighlightMatchingBracket
			  , false
			  , (new ProEditor()).getPrefStore()
			  );
	}
}
