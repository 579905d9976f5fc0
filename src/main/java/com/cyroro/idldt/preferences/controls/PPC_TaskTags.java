package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_String;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.events.VerifyEvent;

/**
 * Text field for one task-tag priority. Its key and label come from extension data, and any other
 * value leaves them unset.
 */
public class PPC_TaskTags extends PPC_String implements IExecutableExtension {

	/**
	 * The preference name of this control is reported as empty.
	 */
	@Override
	public String[] getPrefName() {
		return new String[] { "" }; //$NON-NLS-1$
	}

	@Override
	public void setValue(Object[] value) {
		/**
		 * The passed value is ignored; the text widget is populated from the
		 * value currently stored for this preference.
		 */
		String s = UIPreferenceManager.getPreferenceStore().getString(prefName);
		// Reads the store under prefName, so setInitializationData must have set it.
		super.setValue(new String[] { s });
	}

	@Override
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		/**
		 * The configuration consists of something like HIGH, LOW, or NORMAL
		 * which then translates to the corresponding pref name and label text.
		 */
		if ("HIGH".equals(data)) { //$NON-NLS-1$
			// The keys are IDLDT_TASK_TAG_HIGH, IDLDT_TASK_TAG_LOW and IDLDT_TASK_TAG_NORMAL.
			prefName = "IDLDT_TASK_TAG_HIGH"; //$NON-NLS-1$
			labelText = Messages.PPC_TaskTag_High;
		} else if ("LOW".equals(data)) { //$NON-NLS-1$
			prefName = "IDLDT_TASK_TAG_LOW"; //$NON-NLS-1$
			labelText = Messages.PPC_TaskTag_Low;
		} else if ("NORMAL".equals(data)) { //$NON-NLS-1$
			prefName = "IDLDT_TASK_TAG_NORMAL"; //$NON-NLS-1$
			labelText = Messages.PPC_TaskTag_Normal;
		}
	}

	@Override
	public void verifyText(VerifyEvent e) {
		/**
		 * Don't allow a semicolon or a whitespace character to be entered.
		 */
		char c = e.character;
		// Only the typed character is checked, and clearing doit drops that keystroke.
		if (c == ';' || Character.isWhitespace(c))
			e.doit = false;
	}

}
