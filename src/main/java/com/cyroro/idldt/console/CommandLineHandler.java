/*
 * One handler class serves several commands: the platform passes the string after the class name
 * as initialization data, it is stored in m_job, and execute switches on it. Each execute works on
 * the console viewer returned by IDLConsoleViewer.get, and does nothing while there is none or its
 * text widget is missing or disposed.
 */
package com.cyroro.idldt.console;

import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.text.ITextOperationTarget;

/**
 * The handler of the command line's commands, bound to keys in the command line contexts
 * (com.cyroro.idldt.ui.cmdLineContext, and com.cyroro.idldt.ui.cmdLineSuspend while the
 * interpreter is busy). Which command it does comes after the class name in plugin.xml:
 * <ul>
 * <li>contentAssist: the completions of the word at the caret;</li>
 * <li>suspend: with text selected, copies it (the key is Ctrl+C); otherwise interrupts the
 * running program, or answers ^C to a read;</li>
 * <li>eraseToStart, eraseToEnd: erase the command line before or after the caret.</li>
 * </ul>
 */
public class CommandLineHandler extends AbstractHandler implements IExecutableExtension {

	/**
	 * Empty until setInitializationData runs, so an entry without data falls into the default case
	 * and does nothing.
	 */
	private String m_job = ""; //$NON-NLS-1$

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		// Data that is not a string leaves the job empty.
		if (data instanceof String)
			m_job = (String) data;
	}

	public Object execute(ExecutionEvent event) {
		IDLConsoleViewer viewer = IDLConsoleViewer.get();
		if (viewer == null || viewer.getTextWidget() == null || viewer.getTextWidget().isDisposed())
			return null;
		switch (m_job) {
		case "contentAssist": //$NON-NLS-1$
			viewer.showContentAssist();
			break;
		case "suspend": //$NON-NLS-1$
			// the key of the command is the key of copy: with text selected, it copies
			if (viewer.possiblyCopyToClipboard(KeyBindingHelper.getAbortBinding()))
				viewer.doOperation(ITextOperationTarget.COPY);
			else if (IPS.proxy().isExpectingTextLine())
				viewer.requestAbort();
			else if (IPS.proxy().isExecuting())
				IPS.proxy().requestAbort();
			break;
		case "eraseToStart": //$NON-NLS-1$
			viewer.eraseToStart();
			break;
		case "eraseToEnd": //$NON-NLS-1$
			viewer.eraseToEnd();
			break;
		default:
			break;
		}
		return null;
	}
}
