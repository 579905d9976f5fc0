/*
 * Toggles code coverage display and keeps the remembered ProEditor refreshed. execute flips the
 * command's toggle state and publishes the new value in the static showCodeCoverage flag. It then
 * asks the active ProEditor to update. Activating a different ProEditor triggers an update, and so
 * does any interpreter state change that leaves the interpreter idle. The constructor registers
 * for interpreter state changes once the IPS server is ready, and listens for part changes in the
 * active window.
 */
package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateChangeListener;
import com.cyroro.idldt.proeditor.ProEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class CodeCoverageHandler extends AbstractHandler implements ServerReadyListener, IInterpreterStateChangeListener, IPartListener {
	ProEditor m_editor = null;
	
	public CodeCoverageHandler() {
		super();
		synchronized(this) {
		    // If the proxy is already initialized, the state listener is added now; otherwise
		    // serverReady adds it when the server reports ready.
		    if (IPS.proxy().isInitialized())
		        serverReady();
		    else 
		        IPS.proxy().addServerReadyListener(this);
		}
		
		IWorkbenchWindow wwin = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IPartService partService = wwin != null ? wwin.getPartService() : null;
		// With no active window there is no part service, so part activations are not tracked.
		if(partService !=null){
			partService.addPartListener(this);
		}
	}

    public void serverReady() {
        IPS.proxy().addInterpreterStateListener(this);
    }

    public void stateChanged() {
		// Coverage is refreshed only when the interpreter is idle.
		if (m_editor != null && IPS.proxy().getStateManager().isIdle()) {
			m_editor.updateCodeCoverage();
		}
    }

    public static boolean showCodeCoverage = false;
	public Object execute(ExecutionEvent event) throws ExecutionException {
    	Command command= event.getCommand();
		// toggleCommandState returns the state before the toggle, so the new value is its
		// negation.
		boolean oldValue = HandlerUtil.toggleCommandState(command);
		
    	showCodeCoverage = !oldValue;

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = page.getActiveEditor();
		// A non-ProEditor active editor clears m_editor, which stops state-change refreshes until
		// a ProEditor is activated.
		m_editor = editor instanceof ProEditor ? (ProEditor) editor : null;
		
		if (m_editor != null) {
			m_editor.updateCodeCoverage();
		}
		
		return null;
	}
	
	public void partActivated(IWorkbenchPart part) {
		// Reactivating the remembered editor does not trigger another update.
		if(part instanceof ProEditor && part != m_editor){
			m_editor = (ProEditor)part;
			m_editor.updateCodeCoverage();
		}
	}
	
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	public void partClosed(IWorkbenchPart part) {
	}

	public void partDeactivated(IWorkbenchPart part) {
	}

	public void partOpened(IWorkbenchPart part) {
	}

}
