/*
 * Color field control for the "matchingBracketsColor" key, bound to the preference store obtained
 * from a newly constructed ProEditor instance.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_ColorFieldEditor;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.Messages;

public class PPC_HighlightMatchingBracketColor extends PPC_ColorFieldEditor {
	public PPC_HighlightMatchingBracketColor() {
		super("matchingBracketsColor"
			  , Messages.PPC_HighlightMatchingBracketColor
			  , (new ProEditor()).getPrefStore()
			  );
	}
}
