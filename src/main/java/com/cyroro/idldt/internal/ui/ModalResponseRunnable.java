package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.jdml.ips.IModalDialogInfo;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A runnable which is used to run a modal dialog. The answer to the question is retrieved
 * from this object after it has been run.
 */
public class ModalResponseRunnable implements Runnable {
	/**
	 * @see getAnswer.
	 */
	private boolean m_answer;
	
	/**
	 * The info on the modal dialog.
	 */
	private final IModalDialogInfo m_modalInfo;

	// ------------------------------------------------------------
	/**
	 * The constructor.
	 * @param modalInfo The info on the modal dialog.
	 */
	// ------------------------------------------------------------
	public ModalResponseRunnable(IModalDialogInfo modalInfo) {
		m_modalInfo = modalInfo;
	}

	// ------------------------------------------------------------
	/**
	 * @return If the modal dialog was answered yes or equivalent.
	 */
	// ------------------------------------------------------------
	public boolean getAnswer() {
		// False until run has completed, and false for no, cancel or a closed dialog.
		return m_answer;
	}

	// ------------------------------------------------------------
	/**
	 * This is called within the UI Thread.
	 */
	// ------------------------------------------------------------
	public void run() {
		// Reset so that a previous run's answer is never returned.
		m_answer = false;
		// Must run on the UI thread, where the active workbench window and dialogs are available.
		Shell shell = IDLDTCorePlugin.getWorkbench().getActiveWorkbenchWindow().getShell();

		if (m_modalInfo.isQuestion()) {
			m_answer = MessageDialog.openQuestion(shell, m_modalInfo.getTitle(), m_modalInfo.getMessage());
		} else {
			String[] buttons;
			// the MessageDialog image type which matches the severity of the modal info.
			int imageType;
			
			// If we have cancel show an OK and Cancel buttons.
			if (m_modalInfo.hasCancel()) {
				buttons = new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL};
				// Severity 1 maps to warning and 2 to error. Any other value uses the question
				// image here and the information image when there is no cancel button.
				switch (m_modalInfo.getSeverity()) {
				case 1 : imageType = MessageDialog.WARNING; break;
				case 2 : imageType = MessageDialog.ERROR; break;
				default : imageType = MessageDialog.QUESTION; break;
				}
			} else {
				// Otherwise we just have OK.
				buttons = new String[]{IDialogConstants.OK_LABEL};
				switch (m_modalInfo.getSeverity()) {
				case 1 : imageType = MessageDialog.WARNING; break;
				case 2 : imageType = MessageDialog.ERROR; break;
				default : imageType = MessageDialog.INFORMATION; break;
				}
			}			
			MessageDialog dialog = new MessageDialog(shell, m_modalInfo.getTitle(), null, m_modalInfo.getMessage(),
					imageType, buttons, 0);
			// Button index 0 is OK. Cancel returns 1 and closing the dialog returns -1, so only OK
			// counts as yes.
			m_answer = dialog.open() == 0;
		}
	}
}
