/*
 * Drives one toolbar and menu button that either compiles and runs the IDL file in the active
 * editor, or resumes or pauses the interpreter, depending on the debug target. queryDebugTarget
 * recomputes m_state whenever the debug context changes, an IDL thread fires a debug event or the
 * server becomes ready. updateButtonAppearance then applies that state on the display thread to
 * this Action and to the workbench-supplied proxy m_action. In the run state the button is enabled
 * only when m_serverReady is set and m_editor holds a ProEditor. init registers the listeners and
 * dispose removes them, so both should be called with the same window.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.ToolBarImageMgr;
import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextService;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Action object that lets the user run, resume or pause an IDL Program
 * 
 */
public class RunResumePauseAction extends Action implements
        IDebugContextListener, ServerReadyListener, IWorkbenchWindowActionDelegate  {

    /**
     * Kept as the WorkbenchWindow type because updateButtonAppearance calls updateActionBars and
     * updateActionSets on it; it stays null until init receives a window.
     */
    private WorkbenchWindow m_window;

    protected IEditorPart m_editor;

    /**
     * Starts in the run state; only queryDebugTarget changes it, and both run and
     * updateButtonAppearance branch on it.
     */
    protected BUTTON_STATE m_state = BUTTON_STATE.STATE_RUN;

    /**
     * Set by serverReady; until then the run state leaves the button disabled.
     */
    protected boolean m_serverReady = false;

    /**
     * The action the workbench created for this delegate, recorded by selectionChanged; the image,
     * text and tool tip updates act on it rather than on this Action.
     */
    protected IAction m_action = null;

    // =========================================================================
    public RunResumePauseAction() {
        super(""); //$NON-NLS-1$
        this.setId("com.cyroro.idldt.toolbar.RunPauseResume"); //$NON-NLS-1$
        this.setEnabled(false);
        // Either serverReady runs now, because the proxy is already initialized, or this object
        // registers to be called once it is.
        synchronized (this) {
            if (IPS.proxy().isInitialized()) {
                this.serverReady();
            } else {
                IPS.proxy().addServerReadyListener(this);
            }
        }
    }

    // =========================================================================
    public void init(IWorkbenchWindow window) {
	m_window = (WorkbenchWindow) window;
	// With no window nothing is registered, and dispose then returns early as well.
	if (m_window == null)
	    return;
	IDebugContextService fContextService = DebugUITools
		.getDebugContextManager().getContextService(m_window);
	// Context changes arrive through debugContextChanged; the debug event listener also catches
	// interpreter activity that leaves the context unchanged.
	fContextService.addPostDebugContextListener(this);
	DebugPlugin.getDefault().addDebugEventListener(m_stateListener);
    }

    /**
     * The button follows the interpreter too: a command run from the console makes it run and
     * come back, with no change of the debug context.
     */
    private final IDebugEventSetListener m_stateListener = new IDebugEventSetListener() {
	public void handleDebugEvents(DebugEvent[] events) {
	    for (DebugEvent event : events) {
		// One IDLThread event is enough to requery the target, so the rest of the batch is
		// skipped.
		if (event.getSource() instanceof IDLThread) {
		    queryDebugTarget();
		    return;
		}
	    }
	}
    };

    // =========================================================================
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
     */
    public void dispose() {
	if (m_window == null)
	    return;
	IDebugContextService fContextService = DebugUITools
		.getDebugContextManager().getContextService(m_window);
	fContextService.removePostDebugContextListener(this);
	DebugPlugin.getDefault().removeDebugEventListener(m_stateListener);
    }

    // =========================================================================
    private void doSetActiveEditor() {
	// Get the editor, if any, for IDL code
	if (m_window == null)
	    return;
	IWorkbenchPage activePage = m_window.getActivePage();
	IEditorPart activeEditor = ((activePage != null) ? activePage
		.getActiveEditor() : null);
	// Any editor other than a ProEditor clears m_editor, which disables the run state; a null
	// window leaves the previous editor in place.
	if (!(activeEditor instanceof ProEditor)) {
	    m_editor = null;
	    return;
	}
	if (activeEditor != m_editor) {
	    // Yes, the editor has changed.
	    m_editor = activeEditor;
	}
    }

    // =========================================================================
    private void doRun() {

	if (m_editor == null)
	    return;

	// The file on disk is compiled, not the editor buffer, which is why run saves the ProEditor
	// first.
	File file = getEditorsFile(m_editor);
	if (file == null)
	    return;
	// The file is always compiled before running
	boolean needsCompile = true;
	// An unreadable file is neither compiled nor run.
	if (!file.canRead()) {
	    return;
	}
	
	String command = null;
	if (needsCompile) {
	    IPath path = null;
	    if ((path = getEditorsPath(m_editor)) == null)
		return;
	    String filename = getCanonicalName(path.toOSString());
	    // A path containing an apostrophe is wrapped in double quotes instead, e.g.
	    // C:\o'brien\plot.pro gives .compile "C:\o'brien\plot.pro".
	    char quote = (filename.indexOf('\'') >= 0) ? '"' : '\'';
	    // Compile the file first.
	    command = ".compile " + quote + filename + quote; //$NON-NLS-1$
	    // Queued ahead of the run command so the routine is compiled before it is called.
	    IPS.commands().queueSilentExecuteString(command);
	}
	
	// A file with a main program is started with .go; otherwise the title without its extension is
	// issued as a procedure call, e.g. plot_data.pro gives plot_data.
	if (isMainProgram())
	    command = ".go"; //$NON-NLS-1$
	else
	    command = getProcedureNameFromTitle(m_editor);
	// Echoes the command after the console prompt so the user sees what was started, since the
	// command itself is queued silently.
	IPS.proxy().echoAfterPrompt(command);
	IPS.commands().queueSilentExecuteString(command, true);

    }

    // =========================================================================
    private String getProcedureNameFromTitle (IEditorPart activeEditor) {
	// Only the last dot is cut: a.b.pro gives a.b, and a title with no dot is returned whole.
	if (activeEditor == null) return ""; //$NON-NLS-1$
	String fileName = activeEditor.getTitle();
	// Get rid of the trailing extension, i.e. everything after last '.'
	int dot = fileName.lastIndexOf('.');
	return (dot == -1) ? fileName : fileName.substring(0, dot);
    }
    
    // =========================================================================
    private boolean isMainProgram() {
	IEditorInput input = m_editor.getEditorInput();
	// Need the CU
	IIDLCompilationUnit cu = IDLEditorUtilities
		.getEditorsCompilationUnit(input);
	String contents = null;
	
	// When the input has no compilation unit, the editor text is parsed into a temporary one; if
	// neither is available the file counts as not a main program.
	if (cu == null
		&& (contents = ProEditorUtilities.getEditorsText(m_editor)) != null) {
	    cu = IDLDOMManager.temporaryParseString(contents);
	}
	
	if (cu != null && cu.hasMainProg())
	    return true;
	else
	    return false;
    }

    // =========================================================================
    private File getEditorsFile(IEditorPart activeEditor) {
	IPath path = getEditorsPath(activeEditor);
	return (path != null) ? path.toFile() : null;
    }

    // =========================================================================
    private IPath getEditorsPath(IEditorPart editorPart) {
	IEditorInput editorInput = editorPart.getEditorInput();
	// A null input gives a null path, which makes doRun stop before compiling.
	return (editorInput != null) ? WorkspaceUtilities
		.getEditorsAbsolutePath(editorInput) : null;
    }
    //==========================================================================
    /**
     * This member returns the canonical name of the passed string.
     * 
     * If the name cannot be described canonically, we will return the original
     * name that was passed. An empty string is returned unchanged.
     * 
     * @param in_name
     * @return
     */
    protected String getCanonicalName(String in_name) {
	if (in_name.length() == 0)
	    return in_name;

	// Resolves relative parts such as .. and symbolic links; an IOException falls back to the name
	// as given.
	try {
	    File file = new File(in_name);
	    String canonical_name = file.getCanonicalFile().getAbsolutePath();
	    return canonical_name;
	} catch (IOException e) {
	}
	return in_name;
    }

    // ==========================================================================
    /**
     * Updates the button state from the current debug target and refreshes
     * the button appearance.
     */
    public void queryDebugTarget() {
	// Any exception is dropped, and this call then leaves the appearance unrefreshed.
	try {
	    IDLDebugTarget debugTarget = IPS.proxy().getDebugTarget();
	    // Suspend is tested first, so a target that reports both canSuspend and canResume shows
	    // the pause button; a null target, or one that can do neither, gives the run button.
	    if (debugTarget != null && debugTarget.canSuspend())
		m_state = BUTTON_STATE.STATE_PAUSE; // Pause button
	    else if (debugTarget != null && debugTarget.canResume())
		m_state = BUTTON_STATE.STATE_RESUME; // Resume button
	    else
		m_state = BUTTON_STATE.STATE_RUN; // Run button

	    // Posted with asyncExec so the widget update runs on the display thread whatever thread
	    // called this method.
	    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
		public void run() {
		    updateButtonAppearance();
		}
	    });
	} catch (Exception e) {
	}
    }

    // ==========================================================================
    void updateButtonAppearance() {
	String procedureName;

	// Resume and pause are always enabled; the run state needs a ready server and an active
	// ProEditor.
	switch (m_state) {
	    case STATE_RESUME:
		ToolBarImageMgr.setRunResumePause(BUTTON_STATE.STATE_RESUME,
			m_action);
		this.setMenuText(Messages.ToolBar_Resume);
		this.setEnabled(true);
		break;
	    case STATE_PAUSE:
		ToolBarImageMgr.setRunResumePause(BUTTON_STATE.STATE_PAUSE,
			m_action);
		this.setMenuText(Messages.ToolBar_Pause);
		this.setEnabled(true);
		break;
	    default:
		ToolBarImageMgr.setRunResumePause(BUTTON_STATE.STATE_RUN,
			m_action);
		// setMenuText ignores the call when there is no editor, so this text only changes while a
		// ProEditor is active.
		procedureName = getProcedureNameFromTitle(this.m_editor);
		this.setMenuText(Messages.RunAction_MenuItem + " " //$NON-NLS-1$
			+ procedureName);
		this.setEnabled(m_serverReady && this.m_editor != null);
		break;
	}

	// The tool bar button and the menu item show the action that the workbench made for this
	// delegate, so it takes the enablement too.
	if (m_action != null)
	    m_action.setEnabled(isEnabled());
	if (m_window == null)
	    return;
	// Refreshes the window's tool bars and menus so the new image, text and enablement are shown.
	m_window.updateActionBars();
	m_window.updateActionSets();
    }

    // ==========================================================================
    public void debugContextChanged(DebugContextEvent event) {
	queryDebugTarget();
    }

    // ==========================================================================
    public void serverReady() {
	// Set before queryDebugTarget so the refreshed run state can be enabled.
	m_serverReady = true;
	queryDebugTarget();
	// Re-reads the active editor on the display thread, passing the current m_action so the
	// recorded action is kept.
	PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
	    public void run() {
		selectionChanged(m_action, null);
	    }
	});
    }

    // ==========================================================================
    public void run(IAction action) {
	doSetActiveEditor();
	// Saving first makes the compile in doRun read the editor's latest text from disk.
	if (m_state == BUTTON_STATE.STATE_RUN) {
	    if (m_editor instanceof ProEditor) {
		((ProEditor) m_editor).ensureSaved();
	    }
	    doRun();
	} else if (m_state == BUTTON_STATE.STATE_RESUME) {
	    // Resume and pause requests run on a new thread rather than on the caller's thread.
	    Thread t = new Thread(new IDLPauseResumeRequestRunnable(
		    IDLPauseResumeRequestRunnable.PauseResumeEnum.RESUME_REQUEST));
	    t.start();
	} else {
	    Thread t = new Thread(new IDLPauseResumeRequestRunnable(
		    IDLPauseResumeRequestRunnable.PauseResumeEnum.PAUSE_REQUEST));
	    t.start();
	}
    }
    
    // ==========================================================================
    public void selectionChanged(IAction action, ISelection selection) {
	// The selection itself is never read, which lets serverReady pass null.
	m_action = action;
	doSetActiveEditor();
	this.setEnabled(m_serverReady && (m_editor != null));
	setEnabled(super.isEnabled());
	
	updateButtonAppearance();
    }

    // ==========================================================================
    /**
     * Set the menu text for the given action. For a toolbar action, the tool
     * tip keeps only the text starting at the last '&'.
     */
    protected void setMenuText(String menuText) {
        // Without a proxy action or an active editor the text and tool tip are left as they were.
        if (m_action != null && m_editor != null) {
            m_action.setText(menuText);
            String toolTipText = menuText;

            // Only actions whose id contains toolbar get the shortened tool tip, e.g. Run &plot
            // gives &plot; an '&' at index 0, or none at all, leaves the text whole.
            if( m_action.getId().contains("toolbar") ) { //$NON-NLS-1$
                int idx = toolTipText.lastIndexOf('&');
                if (idx > 0)
                    toolTipText = toolTipText.substring(idx);
            }
            m_action.setToolTipText( toolTipText );
        }
    }
    
    // ==========================================================================
    public enum BUTTON_STATE {
	STATE_RUN, STATE_RESUME, STATE_PAUSE
    };
}
