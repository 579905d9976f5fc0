package com.cyroro.idldt.console;

import com.cyroro.idldt.core.ICommandLineHandler;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.internal.ui.CommandLineSourceViewerConfiguration;
import com.cyroro.idldt.ui.IDLContextManager;
import com.cyroro.idldt.ui.IDLViewUtilities;
import com.cyroro.idldt.ui.TreeUtils;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.jdml.ips.KeyboardEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPainter;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistantExtension2;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.MatchingCharacterPainter;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.TextConsoleViewer;

/**
 * Console view for IDL to execute commands and see output.
 */
@SuppressWarnings("deprecation")
public class IDLConsoleViewer extends TextConsoleViewer implements
		IIDLConsoleViewer, ICommandLineHandler, ServerReadyListener, IConsoleView
{
	/**
	 * Text viewer configuration for commandline. Use this rather than the generic IDL
	 * source viewer configuration.
	 */
	private CommandLineSourceViewerConfiguration m_sourceViewerConfig;

	/** Content assist to activate */
	private ContentAssistant m_contentAssistant;

	/** Drag source to provide drag capabilities */
	private DragSource m_dragSource;

	/** Drag target to provide DropCapabilities */
	private DropTarget m_dropTarget;

	/** Flag that remembers when we start a drag operation. */
	protected Object					 m_TextDragAndDropToken;
	
	/** True if the drag originated on this view */
	protected boolean                    m_bDragStartedFromThisCommandLineView = false;

	boolean m_inCompletion = false;
	String m_lastCmdRun = ""; //$NON-NLS-1$

	/** Listens for changes to the document. 
	 * Handles the interaction between the document settings and the lines. */
	IDLConsoleDocumentListener m_listener;

	/** 
	 * Used to query the style that the console wants for a given line/style.
	 */
	IConsoleStyleProvider m_styleProvider;
	
	protected IDLConsole m_console;

	protected boolean m_isMainViewer;

	/**
	 * One viewer per workbench window, added in the constructor and removed in removeInstance.
	 */
	private static HashMap<IWorkbenchWindow, IDLConsoleViewer> m_instances = new HashMap<IWorkbenchWindow, IDLConsoleViewer>();

	/**
	 * Looks up the viewer of the active window, which is null if that window has none. If reading
	 * the active window throws, an arbitrary registered viewer is returned, or null when none is
	 * registered.
	 */
	public static IDLConsoleViewer get()
	{
		try
		{
			IWorkbenchWindow wbWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IDLConsoleViewer instance = m_instances.get(wbWindow);
			
			return instance;
		}
		catch (Exception e)
		{
			if (m_instances.size() > 0)
			{
				Collection<IDLConsoleViewer> views = m_instances.values();
				IDLConsoleViewer instance = (IDLConsoleViewer)views.toArray()[0];
				return instance;
			}
			return null;
		}
	}
	
	IDLConsoleHistory m_history;

	/**
	 * TextConsoleViewer's constructor builds the widget through createControl and createTextWidget
	 * before this class's field initializers run. m_undoManager, m_dragSource and m_dropTarget are
	 * set there, so an initializer on any of them would overwrite the value set there.
	 */
	public IDLConsoleViewer(Composite parent, IDLConsole console,
			IConsoleStyleProvider styleProvider) {
		// create our own text widget
		super(parent, console);

		// allow only one instance per workbench window
		if (m_instance != null) m_instance.dispose();

		m_styleProvider = styleProvider;

		// remove so we don't double apply styles
		getTextWidget().removeLineStyleListener(this);

		// remember our window
		IWorkbenchWindow wbWindow = getWorkbenchWindow(parent);

		// save us off as instance for the workbench window
		m_instance = this;
		
		// keep it insync with the wbWindows.
		m_instances.put(wbWindow, m_instance);

		// normal flow
		// create properly configured document and listener
		m_listener = new IDLConsoleDocumentListener(this, console.getPrompt(),
				console.getHistory(), console.getLineTrackers());
		m_listener.setDocument(getDocument());
		m_console = console;

		// set the background
		getTextWidget().setBackground(IDLConsole.getConsoleBackground());

		m_isMainViewer = true;
		m_console.setViewer(this);
		
		m_history = console.getHistory();
		
		StyledText _st = getTextWidget();

		// keep the escape key from traversing out of the commandline
		_st.addTraverseListener(new TraverseListener() {
			// Keeping ESC inside the widget lets handleVerifyKey see it and clear the command
			// line.
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE)
					e.doit = false;
			}
		});	

		_st.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {
				// turn on the command line context when we get focus
				// note, we must do it like this to save and restore any context the user had when they left
				IDLContextManager cm = UIPlugin.getContextManager();
				if (cm != null)
					cm.activateContext("com.cyroro.idldt.ui.cmdLineContext", true); //$NON-NLS-1$

				if (IPS.proxy().isInitialized())
				{
					// Hands command-line handling to m_instance, the newest viewer, whenever the
					// interpreter has another handler.
					if (m_instance != IPS.proxy().getCommandLineHandler())
						IPS.proxy().setCommandLineHandler(m_instance);
					
					updateStatusBarWorkingDirectory(IPS.proxy().getCurrentWorkingDir());
				}
			}

			public void focusLost(FocusEvent e) {
				// turn off the command line context when we lose focus
				IDLContextManager cm = UIPlugin.getContextManager();
				if (cm != null)
					cm.activateContext("com.cyroro.idldt.ui.cmdLineContext", false); //$NON-NLS-1$
			}
		}
		);
		
		// listen for server changes ready
		synchronized (this)
		{
			if (IPS.proxy().isInitialized())
				serverReady();
			else 
				IPS.proxy().addServerReadyListener(this);
		}
		
		// schedule setting of focus to run after we get installed
		final StyledText styled_text = _st;
		// Deferred to the UI event queue so focus is set after the view is installed; the widget
		// may already be disposed by then.
		parent.getDisplay().asyncExec(new Runnable() {

			public void run() {
				// get out if we are closed before we even get called
				if (styled_text.isDisposed())
					return;
				
				// now let the sucker have the focus
				styled_text.setFocus();
			}
		});		
	}

	/**
	 * Both log methods report at ERROR severity under the "com.cyroro.idldt.core.ui" id with code 0.
	 */
	public static void log(Exception e) {
		// log it
		IStatus status = new Status(IStatus.ERROR, "com.cyroro.idldt.core.ui", 0, e //$NON-NLS-1$
				.getLocalizedMessage(), e);
		UIPlugin.getDefault().getLog().log(status);
	}

	public static void log(String msg)
	{
		// log it
		IStatus status = new Status(IStatus.ERROR, "com.cyroro.idldt.core.ui", 0,
				msg, null);
		UIPlugin.getDefault().getLog().log(status);
	}
	
	
	volatile int m_inHistoryRequests = 0;
	volatile boolean m_changedAfterLastHistoryRequest = false;
	static IDLConsoleViewer m_instance;
	protected Vector<String> m_cmdBuffer;
	static protected final String PREF_CONSOLE_OPEN_ON_OUT = "DEBUG.consoleOpenOnOut";
	static protected final String PREF_CONSOLE_OPEN_ON_ERR = "DEBUG.consoleOpenOnErr";

	/**
	 * Custom action codes passed to IDLConsoleStyledText.invokeAction; they must stay distinct
	 * from the SWT and ST codes its switch statements also match.
	 */
	public static final int TAB_MATCH_HISTORY = 400;
	public static final int ERASE_TO_START = 401;
	public static final int ERASE_TO_END = 402;

	private boolean m_bDisconnected = false;
	static Image m_setWorkDirImage = UIPlugin.getImageDescriptor("icons/fldr_obj.gif") 
		.createImage(); 
	IUndoManager m_undoManager;

	/**
	 * Subclass of the standard StyledText with extra underlying functions so we 
	 * can mess with some interesting bit.
	 * 
	 */
	class IDLConsoleStyledText extends StyledText {

		private ActionHandleBackspace m_handleBackspaceAction;
		private ActionDeletePreviousWord m_handleDeletePreviousWord;
		private ActionHandleLineStart m_handleLineStartAction;
		private ActionEraseToStartOrEnd m_handleEraseToStartOrEnd;

		/**
		 * Used by setCaretOffset to know if the change came from us or
		 * someone else.
		 */
		volatile int m_internalCaretSet = -1;

		public IDLConsoleStyledText(Composite parent, int style) {
			super(parent, style);

			// so we can see the history like a shell
			setWordWrap(true);
			// so we know when an internal change of caret was requested
			addVerifyListener(new VerifyListener() {

				public void verifyText(VerifyEvent e) {
					m_internalCaretSet = -1;
				}
			});
			addExtendedModifyListener(new ExtendedModifyListener() {

				public void modifyText(ExtendedModifyEvent event) {
					//Setting the caret offset from within a Verify or Modify listener has no effect.
					// we have to hook it to change the offset after the event
					if (m_internalCaretSet != -1)
					{
						if (m_internalCaretSet != getCaretOffset())
						{
							setCaretOffset(m_internalCaretSet);
						}
						m_internalCaretSet = -1;
					}
				}
			});
			addVerifyKeyListener(new VerifyKeyListener() {
						public void verifyKey(VerifyEvent event) {
							IDLConsoleStyledText.this.handleVerifyKey(event);
						}
			});

			m_handleBackspaceAction = new ActionHandleBackspace();
			m_handleEraseToStartOrEnd = new ActionEraseToStartOrEnd();
			m_handleDeletePreviousWord = new ActionDeletePreviousWord();
			m_handleLineStartAction = new ActionHandleLineStart();
		}

		protected void handleVerifyKey(VerifyEvent event)
		{
			try {
					// DEL and BS always go to invokeAction and never reach the interpreter, even
					// while it waits for a key.
					if (event.character == SWT.DEL || event.character == SWT.BS)
					{
						// causes it to be like every other command line ever in that a backspace at the first will keep repeating.
						event.doit = false;
						// so the key repeats nicely
						invokeAction(event.character);
					}
					// be nice to system and don't process empty keys
					else if (event.character != (char) 0) {
						// map tab so it does not traverse, but instead finds matches
						if (event.character == SWT.TAB)
						{
							// With the selection in read-only output, the caret first jumps to the
							// end of the document so tab matching works on the command line.
							if (!isSelectedRangeEditable())
							{
								// move cursor to end of command line
								getTextWidget().setCaretOffset(getDocument().getLength());
								revealEndOfDocument(false);
							}
							
							// only allow tab matching when we are not waiting for input
							String strState = IPS.proxy().getStateManager().getStateName();
							// The state names are compared exactly. Tab matching is off while
							// content assist is open or while the interpreter waits for a key or
							// an input line; the tab then falls through to the key handling below.
							boolean bAllowTabMatch = !m_inCompletion && 
										 			 !strState.equals("Waiting For Keyboard") && //$NON-NLS-1$
										 			 !strState.equals("Waiting For IO Line"); //$NON-NLS-1$
							
							// only allow match if not in completion already
							if (bAllowTabMatch)
							{
								invokeAction(TAB_MATCH_HISTORY);
								event.doit = false;
							}
						}
						else if (event.stateMask == 0  ||		// asci key
							 	 (event.stateMask & SWT.SHIFT) != 0) // shifted key
						{
							// Plain or shifted keys typed while the selection is in read-only
							// output move the caret to the end first, so the character lands on
							// the command line. Ctrl or Alt combinations skip this and do not mark
							// the line as changed.
							if (!isSelectedRangeEditable())
							{
								// must eat the return so it does not get executed already
								if (event.character == SWT.CR)
								{
									// A return typed outside the command line is swallowed and
									// only moves the caret. While a completion is open, the caret
									// stays where it is.
									event.doit = false;
									// move cursor to end of command line
									if (!m_inCompletion)
									{
										getTextWidget().setCaretOffset(getDocument().getLength());
										revealEndOfDocument(false);
									}
									// all done, we have eaten the cr and moved the caret
									return;
								}
									
								getTextWidget().setCaretOffset(getDocument().getLength());
								revealEndOfDocument(false);
							}
							// Any plain edit makes the next TAB restart history matching from the
							// current line.
							m_changedAfterLastHistoryRequest = true;
						}
						// While the interpreter expects a key, a valid key goes straight to it and
						// never reaches the widget. An invalid key is swallowed unless a text line
						// is expected, in which case it is typed normally.
						if (isExpectingKey()) {				
							KeyboardEvent ks = new KeyboardEvent(event.keyCode,
									event.character);
							
							// if key is valid or we are not looking for a TEXT line
							if (isKeyValid(ks))
							{
								sendKey(ks);
								event.doit = false;
								return;
							}
							// if we are waiting for text then allow the processing to proceed
							if (!isExpectingTextLine())
							{
								event.doit = false;		// swallow it
								return;
							}
						}
					}
				
				// ESC clears the line only when it was not sent or swallowed above as an
				// interpreter key. With content assist open, the line is left alone.
				if (event.character == SWT.ESC) {
					if (!m_inCompletion)
					{
						m_listener.setCommandLine(""); //$NON-NLS-1$
						m_changedAfterLastHistoryRequest = true;
					}
					return;
				}
			} catch (Exception e) {
				// Exceptions are only logged; the key then proceeds with whatever doit was set so
				// far.
				log(e);
			}
		}

		/**
		 * Overridden to track when an internal change was requested to the caret
		 * versus one nat by the user. When the one id not by the user we often have to
		 * notify the Modify listener and have it re-position the caret. The setCaretOffset 
		 * method is occasionally the method to use when navigating the screen.
		 */
		public void setCaretOffset(int offset) {
			// Recorded before the super call so the ExtendedModifyListener can re-apply this
			// offset when it is set during a text change.
			m_internalCaretSet = offset;
			super.setCaretOffset(offset);
		}

		/**
		 * Various cases from which we do custom applications of the action.
		 */
		public void invokeAction(int action) {

			// 0 means no history move, 1 steps to the previous entry and 2 to the next.
			int historyChange = 0;

			// special handling that must be done anywhere in the command area
			switch (action) {
				case SWT.DEL:
				case SWT.BS:
					m_changedAfterLastHistoryRequest = true;
					m_handleBackspaceAction.execute(action, getDocument(),
							(ITextSelection) IDLConsoleViewer.this.getSelection(), getCommandLineOffset());
					return;

				// content assist request
				case ISourceViewer.CONTENTASSIST_PROPOSALS:
					doOperation(action);
					return;

				case TAB_MATCH_HISTORY:
					historyChange = 1;
					// The match prefix is re-captured only after the user edited the line;
					// otherwise repeated TABs keep cycling through matches of the same prefix.
					if (m_changedAfterLastHistoryRequest)
					{
						// get what is currently on line, cursor and all, before/after
						m_history.setMatchStart(getCommandLine());
					}
				break;
					
				// stock up/down case, run the history/prompt
				case SWT.ARROW_UP:
					historyChange = 1;
					// Clearing the match start makes the arrow keys walk the whole history rather
					// than prefix matches.
					m_history.setMatchStart(null);
					break;

				case SWT.ARROW_DOWN:
					historyChange = 2;
					m_history.setMatchStart(null);
					break;
					
				case SWT.HOME:
					// if record
					if (m_handleLineStartAction.execute(getDocument(), getCaretOffset(), IDLConsoleViewer.this)) 
							return;
					super.invokeAction(action);
					break;

			}
			// we had a history change, just flush it and get out cause it has been handled
			if (historyChange != 0) {
				// only handle it if we are initialized
				if (IPS.proxy().isInitialized()) {
					// History moves happen only once the interpreter is initialized; before that
					// the key is consumed with no effect.
					boolean didChange;
					if (historyChange == 1)
						didChange = m_history.prev();
					else
						didChange = m_history.next();

					// if we did change the item
					if (didChange) {
						// mark that we are in a change
						m_inHistoryRequests++;
						// m_inHistoryRequests stays raised while the line is replaced and is
						// lowered in finally, even when the replacement throws.
						try {
							// change the line as directed
							m_listener.setCommandLine(m_history.get());
							// go to the end of the line. history returns ALWAYS a node! by definition, history never returns null. the node might be the empty one.
							IDLConsoleViewer.this.setCaretOffset(getDocument().getLength(), false);

							updateBracketPainter();
							
							// cause whatever there is to be unfolded
							revealEndOfDocument(false);
						} catch (Exception e) {
							// ignore failures while recalling history
						} finally {
							m_inHistoryRequests--;
						}
					}
					// natural spot for bookkeeping
					m_changedAfterLastHistoryRequest = false;
				}
				return;
			}

			// do special case actions by us when we are in the command area. We take over
			// deletes etc so they can't "accidentally" get to the command area.
			if (isSelectedRangeEditable()) {
				switch (action) {
					case ERASE_TO_START:
					case ERASE_TO_END:
						// Uses the static m_instance, not necessarily the viewer that owns this
						// widget.
						m_handleEraseToStartOrEnd.execute(IDLConsoleViewer.m_instance,
								action, getDocument(), getCaretOffset());
						return;

					case SWT.ARROW_LEFT:
						// getCommandLineOffset returns -1 when unknown, which never blocks the
						// left arrow.
						if (getCaretOffset() <= getCommandLineOffset())
							// if we are at the home position do not let it go left since
							// cursoring will act badly
							return;
						break;

					case SWT.CTRL | SWT.BS:
						m_handleDeletePreviousWord.execute(getDocument(), getCaretOffset(),
								getCommandLineOffset());
						return;
				}
			}

			// now call super to let it manipulate the commandline
			super.invokeAction(action);
		}

		/**
		 * Always reports the widget as not editable. checkWidget still throws SWTException on a
		 * disposed widget or when called off the UI thread.
		 */
		public boolean getEditable() {
			checkWidget();
			return false;
		}

		/** Invoke Action handles any required edit behavior. We handle the actions 
		 * directly for cut/paste etc.
		 */
		public void copy() {
			// Copy is unrestricted so read-only output can be copied; cut and paste below first
			// pull the selection into the command line.
			super.copy();
		}

		/*
		 * force the commandline to be cut as it sees fit
		 */
		public void cut() {
			changeSelectionToEditableRange();
			super.cut();
		}

		/*
		 * force the commandline to be pasted as it sees fit
		 */
		public void paste() {
			changeSelectionToEditableRange();
			super.paste();
		}

		/**
		 * Ensures that the selection range includes no read-only content by
		 * increasing the selection as necessary.
		 */
		protected void changeSelectionToEditableRange() {

			// Example with the command line at 100, length 10: a selection 90..95 collapses to an
			// empty one at 110, 90..105 becomes 100..105, and 95..99 touches the line and becomes
			// an empty selection at 100. A -1 command-line offset leaves the selection unchanged.
			Point range = getSelectedRange();
			int commandLineOffset = getCommandLineOffset();
			int commandLineLength = getCommandLineLength();
			int minOffset = range.x;
			int maxOffset = range.x + range.y;
			boolean changed = false;

			// if the selection starts before the command line, and ends PAST the
			// commandline, then set the start to the current command line offset
			// ignore it if it TOUCHES, that is the command line, only change something 
			// puchesing INTO the command line
			if (minOffset < commandLineOffset) {
				if (maxOffset < (commandLineOffset - 1))
					// if selection ends before commandline, then collapse it to the end of the commandline
					minOffset = maxOffset = commandLineOffset + commandLineLength;
				else
					minOffset = commandLineOffset;

				changed = true;
			}
			// if the selection ends before the commandline
			if (maxOffset < commandLineOffset) {
				// then mark the end as the start of the commandline
				maxOffset = commandLineOffset;
				changed = true;
			}

			if (changed) setSelectedRange(minOffset, maxOffset - minOffset);
			// Afterwards the caret is never left before the command line.
			if (getCaretOffset() <= getCommandLineOffset())
			{
				setCaretOffset(getCommandLineOffset());
			}
		}
	}

	public IConsoleStyleProvider getStyleProvider() {
		return m_styleProvider;
	}

	/**
	 * Same as setCaretOffset(offset) except that if async is true uses the
	 * results are launched on a seperate thread. This is used when the caret
	 * setting might come at a time when the setting of it might disrupt letting
	 * the event completely propagate through the system (for example, if
	 * setting the caret during a content assist completion).
	 * 
	 * @param offset
	 * @param async
	 */
	public void setCaretOffset(final int offset, boolean async) {
		final StyledText textWidget = getTextWidget();
		if (textWidget != null) {
			// The async path runs later on the UI thread. With no display nothing happens, and
			// with no text widget neither path runs.
			if (async) {
				Display display = textWidget.getDisplay();
				if (display != null) {
					display.asyncExec(new Runnable() {
						public void run() {
							textWidget.setCaretOffset(offset);
						}
					});
				}
			} else {
				textWidget.setCaretOffset(offset);
			}
		}
	}
	
	public int getCaretOffset()
	{
		return getTextWidget().getCaretOffset();
	}

	protected boolean isSelectedRangeEditable() {

		// A selection starting exactly at the command line offset is editable; one starting a
		// character earlier is not. If the offset is unknown (-1), every selection counts as
		// editable.
		Point range = getSelectedRange();
		int commandLineOffset = getCommandLineOffset();

		// if selection starts before command line
		if (range.x < commandLineOffset)
			return false;

		// if selection ends before commandline
		// if it touches, ignore it
		if (range.x + range.y < commandLineOffset)
			return false;

		// doesn't start before and doesn't end before
		return true;
	}

	protected boolean isCaretInLastLine() throws BadLocationException {

		/** this will BadLocation if there are no lines in the document yet */
		if (getTextWidget().getCaretOffset() >= m_listener.getLastLineOffset()) return true;

		return false;
	}

	protected boolean isCaretInEditableRange() {
		// if we are greater than the point at which the command line selecting happens
		if (getTextWidget().getCaretOffset() >= getCommandLineOffset())
			return true;

		return false;
	}

	/**
	 * Runs inside the super constructor, so m_console is still null here; the listener below reads
	 * it only when a selection changes.
	 */
	protected void createControl(Composite parent, int styles) {
		super.createControl(parent, styles);

		// Create a brand new UndoManager
		// let the uses undo and redo 25 commands.
		m_undoManager = new TextViewerUndoManager(25);
		
		// now register the undo manager
		m_undoManager.connect(this);
		setUndoManager(m_undoManager);		

		// now that we have installed a new undoManager we want to make sure we select the menuItem properly
		addPostSelectionChangedListener (new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
		        IActionBars bars = m_console.getPage().getActionBars();
		        IAction undoAction = bars.getGlobalActionHandler(ActionFactory.UNDO.getId());
		        IAction redoAction = bars.getGlobalActionHandler(ActionFactory.REDO.getId());

		        // gray or ungray the menuItem based on the state
		        undoAction.setEnabled(m_undoManager.undoable());
		        redoAction.setEnabled(m_undoManager.redoable());
		        
		        // now gray or ungray the cut item based on the isEditable range
		        boolean canCut = m_instance.canDoOperation(ITextOperationTarget.CUT);
		        IAction cutAction = bars.getGlobalActionHandler(ActionFactory.CUT.getId());
		        cutAction.setEnabled(canCut);
			}
			
		});
	}
	
	/**
	 * An offset of -1 drops at the command line start. Text from the offset to the document end is
	 * lifted out, the dropped text is queued, and the lifted text is queued again after it. If
	 * reading that text fails, nothing is removed or restored.
	 */
	public void doDropTextIntoCommandLine(int in_offset, String droppedText, boolean bFinalLineNeedsCRToRun)
	{
		ensureConsoleVisible();
		int offset;
		if (in_offset == -1)
			offset = getCommandLineOffset();
		else
			offset = in_offset;
		
		setCaretOffset(offset, false);
		
		IDocument doc = getDocument();
		String keepText = null;
		try
		{
			keepText = doc.get(offset, doc.getLength() - offset);
			// remove the rest of the command line
			doc.replace (offset, doc.getLength() - offset, "");
		}
		catch (BadLocationException e)
		{			
		}		
		
		// if it has a CR in it, we want to run each line
		if (droppedText.indexOf('\n') != -1)
		{
			String[] lines = m_listener.getLinesOfText(droppedText);
			int lineIndex = 0;
			for (String line : lines)
			{
				m_listener.queue(line);
				// it is the last line, see if we need a CR or not
				if (lineIndex == lines.length - 1)
				{
					if (!bFinalLineNeedsCRToRun)
						m_listener.queue(m_listener.getDelimeter());
					else
					{
						if (droppedText.endsWith("\n"))
							// it had a CR on the last line, so just run it
							m_listener.queue(m_listener.getDelimeter());
					}
				}
				else
					m_listener.queue(m_listener.getDelimeter());
				
				// update where we are at
				lineIndex++;
			}
		}
		else
		{
			// Single-line text runs only when bFinalLineNeedsCRToRun is false.
			m_listener.queue(droppedText);
			if (!bFinalLineNeedsCRToRun)
				m_listener.queue(m_listener.getDelimeter());
		}
		
		if (keepText != null && keepText.length() > 0)
			m_listener.queue (keepText);
	}

	private void ensureConsoleVisible()
	{
	    IDLViewUtilities.showView("com.cyroro.idldt.console.IDLConsoleView", IWorkbenchPage.VIEW_ACTIVATE); //$NON-NLS-1$
	}

	protected StyledText createTextWidget(Composite parent, int styles)
	{
		// create an IDL specific styled text widget for commandline (with undos and cut/paste fixes)
		StyledText text = new IDLConsoleStyledText(parent, styles);
		installDragAndDrop(text);
		return text;
	}

	protected IWorkbenchWindow getWorkbenchWindow(Composite parent) {
		// walk back and get our workbench window; used to track instances we 
		// can reach them for statusline status setting
		Shell ourShell = null;
		ourShell = parent.getShell();
		IWorkbenchWindow[] wbws = PlatformUI.getWorkbench()
				.getWorkbenchWindows();
		// Matches by shell. With no match the last window is used, and an empty window array makes
		// that index -1 and throws.
		for (IWorkbenchWindow wbw : wbws) {
			if (wbw.getShell() == ourShell)
				return wbw;
		}
		// fall back to the last window
		
		return wbws[wbws.length - 1];
	}

	/**
	 * Synchronized on the class together with updateStatusBarWorkDirOnInstance. Null or empty
	 * directories are ignored, and windows without a viewer get null, which is skipped.
	 */
	public static synchronized void updateStatusBarWorkingDirectory(
			String newDir) {
		
		// get out if no dir
		if (newDir == null || newDir.equals(""))
				return;

		// walk the workbench windows and update their status lines
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		for (int count = 0; count < windows.length; count++)
		{
			// update this instance
			IDLConsoleViewer instance = m_instances.get(windows[count]);
			updateStatusBarWorkDirOnInstance(instance, newDir);
		}
	}
	
	protected static synchronized void updateStatusBarWorkDirOnInstance(IDLConsoleViewer instance, final String newDir)
	{
		// Any exception while posting the update is swallowed.
		try
        {
			// get the workbench and tell it to set the dir. it should just pull the filename part
			// for display to user
			final Display display = Display.getDefault();
			if (display == null || display.isDisposed())
				// get out if we are don
				return;
			
			if (instance == null)
				// it might be the last window closing
				return;

			IDLConsole console = instance.getConsole();
			if (console == null)
				return;

			final IDLConsolePage consolePage = console.getPage();
			if (consolePage != null)
			{
				// update it
				display.asyncExec(new Runnable() 
				{
					public void run() 
					{
						// The display is checked again because it can be disposed between posting
						// and running.
						if (display.isDisposed())
							return;
						consolePage.setWorkingDir (newDir);
					}
		    	});
			}
        }
        catch (Exception e1)
        {
        }		
	}
	
	public IDLConsole getConsole()
	{
		return m_console;
	}
	
	/**
	 * Relies on values() and keySet() of one HashMap iterating in the same order, so index i in
	 * the key array is the window of the i-th value. Matches m_instance rather than this.
	 */
	protected void removeInstance()
	{
		// walk the views and if our window then remove that instance
		Collection<IDLConsoleViewer> views = m_instances.values();
		Set<IWorkbenchWindow> windows = m_instances.keySet();
		int i = 0;
    		
		IWorkbenchWindow foundWindow = null;
		for (IDLConsoleViewer v : views)
		{
			if (v == m_instance)
			{
				foundWindow = (IWorkbenchWindow)windows.toArray()[i];
				break;
			}
			i++;
		}
		if (foundWindow != null)
			m_instances.remove(foundWindow);
	}
	
	/**
	 * Also run by dispose. Removing the instance must come before clearing m_instance, which
	 * removeInstance matches on.
	 */
	protected void finalize() {
		IPS.proxy().removeInterpreterStateListener(this);
		if (IPS.proxy().getCommandLineHandler() == this)
			   IPS.proxy().setCommandLineHandler(null);

		if (m_dropTarget != null)
		{
			 m_dropTarget.dispose();
		}

		if (m_dragSource != null)
		{
			m_dragSource.dispose();
		}
		
		// After this m_listener is null, and processResult takes its deferred path.
		m_listener.setDocument(null);
		// clear import reference that could keep it from being GCed
		m_listener = null;
		
		removeInstance();

		// clean out the static instance
		m_instance = null;
	}

	/**
	 * e get to here on startup via the startup plugin when the server is up.
	 */
	public synchronized void serverReady()
	{
		// a viewer already disposed does not take the command line
		if (m_listener == null)
			return;
		// install us as the com,mandline handlerfor the server
		IPS.proxy().setCommandLineHandler(this);
		updateStatusBarWorkDirOnInstance(this, IPS.proxy().getCurrentWorkingDir());
		IPS.proxy().addInterpreterStateListener(this);
		m_bServerReady = true;
	}
	
	private boolean m_bServerReady = false;
	public boolean isServerReady()
	{
		return m_bServerReady;
	}

	/**
	 * Returns the prompt string that is associated with the console
	 * @return
	 */
	public String getPromptString() {
		return m_console.getPrompt().toString();
	}

	/**
	 * Returns the source configuration
	 * @return
	 */
	public CommandLineSourceViewerConfiguration getConfigure() {
		return m_sourceViewerConfig;
	}

	public void configure(SourceViewerConfiguration configuration) {

		super.configure(configuration);

		// The configuration must be a CommandLineSourceViewerConfiguration, or this cast throws
		// ClassCastException. The auto activation delay is 1000 ms.
		m_sourceViewerConfig = (CommandLineSourceViewerConfiguration)configuration;
		m_sourceViewerConfig.setAutoActivationDelayOnAssistant(1000);
		
		m_contentAssistant = (ContentAssistant)m_sourceViewerConfig.getContentAssistant(this);

		// need to know when we are in a completion and when we are not
		ICompletionListener completionListener = new ICompletionListener ()
		{

			public void assistSessionStarted(ContentAssistEvent event) 
			{
				m_inCompletion = true;
			}

			public void assistSessionEnded(ContentAssistEvent event) 
			{
				m_inCompletion = false;
			}

			public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) 
			{
			}
		};

		if (fContentAssistant != null)
			((IContentAssistantExtension2)fContentAssistant).addCompletionListener(completionListener);
		
		if (fQuickAssistAssistant != null)
			fQuickAssistAssistant.addCompletionListener(completionListener);
	}

	/**
	* @return string of the command line being currently edited
	*/
	public String getCommandLine() {
	   return m_listener.getCommandLine();
	}

	/**
	 * Returns -1 when the listener cannot compute the offset; comparisons against it then read it
	 * as lying before all text.
	 */
	public int getCommandLineOffset() {
	   try {
	      return m_listener.getCommandLineOffset();
	   } catch (BadLocationException e) {
	      return -1;
	   }
	}

	public int getCommandLineLength() {
	   try {
	      return m_listener.getCommandLineLength();
	   } catch (BadLocationException e) {
	      return -1;
	   }
	}

	public void resetUndoRedo()
	{
		try {
			m_undoManager.reset();
		      IActionBars bars = m_console.getPage().getActionBars();
		      IAction undoAction = bars.getGlobalActionHandler(ActionFactory.UNDO.getId());
		      IAction redoAction = bars.getGlobalActionHandler(ActionFactory.REDO.getId());

		      // gray or ungray the menuItem based on the state
		      if (undoAction != null)
		    	  undoAction.setEnabled(m_undoManager.undoable());
		      if (redoAction != null)
		    	  redoAction.setEnabled(m_undoManager.redoable());

		   } catch (Exception e) {
		      // ignore any problem here- if there is an exception, undo/redo
		      // isn't completely essential
		   }
	}
	
	public void clear()
	{
		m_listener.clear();
	}
	
	public long getLastChangeMillis()
	{
		return m_listener.getLastChangeMillis();
	}
	
	public void revealEndOfDocument(boolean bHonorScrollLock) {
		// false always reveals; true reveals only while auto scroll is on.
		if (bHonorScrollLock == false ||
			(bHonorScrollLock == true && isAutoScroll()))
		    super.revealEndOfDocument();	
	}
	
	/**
	 * With m_listener null, the result is handed to the UI thread, where m_listener is read again
	 * when it runs.
	 */
	public void processResult(final InterpreterResponse response)
	{
		// if enabled, then process this stuff
		 if (m_listener != null)
			 m_listener.processResult(response);
		 else
		 {
			 Display display = getTextWidget().getDisplay();
			 
			 if (display != null)
			 {
				 // get out since we have not been implented yet
				 display.asyncExec(new Runnable()
				 {

					public void run() 
					{
						 m_listener.processResult(response);
					}
				 });
			 }
		 }
	}

	public void commandRecalled(String cmd) 
	{
		// do nothing - the command line recall has been done at editor level and hence has already been setup here
	}

	public void promptChanged(String newPrompt) 
	{
		// only change if we have an actual value, make us robust to changes
		if (newPrompt == null)
			return;
		
		m_listener.setPrompt(newPrompt);
	}

	boolean isExpectingKey()
	{
		return IPS.proxy().getStateManager().isExpectingKey();
	}
	
	public void sendKey(KeyboardEvent e)
	{
		IPS.proxy().sendKey(e);
	}
	
	boolean isKeyValid(KeyboardEvent e)
	{
		return IPS.proxy().getStateManager().isKeyValid(e);
	}
	
	boolean isExpectingTextLine()
	{
		return IPS.proxy().isExpectingTextLine();
	}
	
	public void sendTextLine(String text)
	{
		IPS.proxy().sendTextLine(text, true, true);
	}
	
	/**
	 * The IDL.Console has received a change to the
	 * exception state of the interpreter.
	 */
	public void stateChanged()
	{
		updateGUI();
	}
	
	
	/**
	 * Dynamically update the console GUI during idle, running, and block states
	 */
	private void updateGUI()
	{
		// it is a "race" to see if initialize will happen before this gets ASYNCED
		// user might type in a command line request, since we have not exec'ed yet this should
		// run after, but is not thread safe!

        // set the state from the main thread if required
		Display display = PlatformUI.getWorkbench().getDisplay();
		// The work is posted to the UI thread, so the state is read when it runs, not when
		// stateChanged fired.
		if (display == null || display.isDisposed()) return;		// no display no force
        display.asyncExec(new Runnable()
		{
			public void run()
			{
				// it is disposed on close at times before the other sections of the console
				// fall off);
				if (PlatformUI.getWorkbench().getDisplay().isDisposed()) return;

				// extememe paranoia so windws does not die
				if (getTextWidget() == null || getTextWidget().isDisposed())
						return;
				
				try
				{
					// The first matching state wins. Not initialized or executing disables with a
					// busy prompt, blocked changes nothing, idle enables with a ready prompt, and
					// waiting for a key or line shows the ready prompt while staying disabled.
					if (!IPS.proxy().getStateManager().isInitialized())
					{
						Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isNotInitialized"); //$NON-NLS-1$
						setEnabled(false, false);				
					}
					else if (IPS.proxy().getStateManager().isBlocked())
					{                                  
						Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isBlocked"); //$NON-NLS-1$
					}
					else if (isExecuting())
					{
						Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isExecuting"); //$NON-NLS-1$
						setEnabled(false, false);
					}
					else if (IPS.proxy().getStateManager().isIdle())
					{                                  
						Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isIdle"); //$NON-NLS-1$
						setEnabled(true, true);
					}
					else if (IPS.proxy().getStateManager().isExpectingKey() ||
							 IPS.proxy().getStateManager().isExpectingTextLine())
					{                                  
						Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isExpectingKey|Line"); //$NON-NLS-1$

						setEnabled(false, true);
						if (IPS.proxy().getStateManager().isExpectingKey() && IPS.proxy().getStateManager().useBufferedKeys())
						{
							// With buffered keys, the null key is sent as soon as a key is
							// expected.
							sendKey(null);
							Tracer.trace(UIPlugin.IS_DEBUGGING, "# UpdateGUI.isExpectingKey && useBufferedKeys"); //$NON-NLS-1$
						}
					}				
				}
				catch (SWTException e)
				{
					// display has been disposed by the time this code was executed on the main thread
				}
			}
			
			// showReady picks the prompt independently of enabled. The suspend context is
			// requested on while disabled and off while enabled.
			private void setEnabled(boolean enabled, boolean showReady)
			{
				if (showReady)
					m_listener.normalInvitation ();
				else
					m_listener.busyInvitation ();
				
			    getConsole().getPage().setEnabled (enabled);

			    // note: programatic action enabling is not recommended by 
			    // eclipse framework because your actions could be used with arbitrary
			    // elements
			    // this is ok in our font end which will be issued event in program
			    // only - it does not need to be driven from a static.
			    IDLContextManager cm = UIPlugin.getContextManager();
			    if (cm != null)
			    	cm.requestActivateSuspendContext(!enabled);
			}
		});
	}
	
	/**
	 * Acts only while a text line is expected: a running program gets an abort request, otherwise
	 * the literal text "^C" is sent as the line.
	 */
	public void requestAbort()
	{
		// if we are expecting text then send a ^C
		if (isExpectingTextLine())
		{
			if (isExecuting())
				IPS.proxy().requestAbort();
			else
				sendTextLine ("^C"); //$NON-NLS-1$
		}
	}
	
	/**
	 * We are running within the debugger (control is not shunted to the interpreter).
	 * 
	 * @return 
	 */
	boolean isExecuting()
	{
		return IPS.proxy().isExecuting();
	}

	/**
	 * While disconnected the text listeners are not updated. The find and replace dialog is
	 * resynced either way, and its failures are ignored.
	 */
	@SuppressWarnings("restriction")
	protected void updateTextListeners(TextViewer.WidgetCommand cmd)
	{
		// NYI - this flaw in eclipse text viewer if it leaves its' listeners in place always makes the following command
		// visible to the widget, which is bad. THIS MUST BE RESOLVED!!!!
		// we can copy out the lines and paste them and rebuild the command line/prompt, but fraught with good times
		if (!m_bDisconnected)
			super.updateTextListeners(cmd);
		// Resynchronize the find and replace dialog
		try {
			if (	getConsole() != null && 
					getConsole().getPage() != null) {
				getConsole().getPage().updateFindAndReplace();
			}
		} catch (Exception exception) {}
	}	

	public IDLConsoleDocumentListener getListener() {
		return m_listener;
	}

	public void startDisconnected() {
		m_bDisconnected = true;
	}

	public void stopDisconnected() {
		m_bDisconnected = false;
	}

	public String getLastCommandRun()
	{
		return m_lastCmdRun;
	}

	public void setLastCommandRun(String cmd)
	{
		m_lastCmdRun = cmd;
	}
	
	/**
	 * Control the auto scroll lock, true if we are ON the bottom and should advance,
	 * false, we should scroll to the next page as appropriate.
	 */
	private boolean m_autoScroll = true;
	public void setAutoScroll(boolean scroll) {
		this.m_autoScroll = scroll;
	}

	public boolean isAutoScroll() {
		return m_autoScroll;
	}
	
	/**
	 * Scroll lock is the inverse of auto scroll; getScrollLock reports the same inverse.
	 */
	public void setScrollLock(boolean val) {
		setAutoScroll(!val);
	}
	
	public void setSelectionStart()
	{
		getTextWidget().invokeAction(ST.LINE_START);
	}
	
	public void setSelectionEnd()
	{
		getTextWidget().invokeAction(ST.TEXT_END);
	}

	public void eraseToEnd()
	{
		getTextWidget().invokeAction(ERASE_TO_END);
	}

	public void eraseToStart()
	{
		getTextWidget().invokeAction(ERASE_TO_START);
	}	
	
	/**
	 * Show the content assist pop up for the command line in the 
	 * current caret state
	 */
	public void showContentAssist()
	{
		getTextWidget().invokeAction(ISourceViewer.CONTENTASSIST_PROPOSALS);
	}

	/**
	 * Installs drag and drop support on the given text widget.
	 */
	protected void installDragAndDrop(StyledText st) {
		// support drag ops
        final StyledText scopedStyledText = st;
        final ISelectionProvider selectionProvider = getSelectionProvider();

        m_dragSource = new DragSource(scopedStyledText, DND.DROP_COPY | DND.DROP_MOVE);
        m_dragSource.setTransfer(new Transfer[] { TextTransfer.getInstance()});
        // dragStart clears m_TextDragAndDropToken and dragSetData sets it; a drop into this widget
        // clears it again in its finally. So in dragFinished a null token means the drop landed
        // here, while a non-null token means another target took the data.
        m_dragSource.addDragListener(new DragSourceAdapter() {
            String fSelectedText;
            Point fSelection;

            public void dragStart(DragSourceEvent event){
                // we are tracking a drag that has started on this view
                m_bDragStartedFromThisCommandLineView = true;
                m_TextDragAndDropToken= null;
                try {
                    // Support drag for commandline as well as editor
                    fSelection= scopedStyledText.getSelection();
                    // getOffsetAtLocation throws IllegalArgumentException when the pointer is not
                    // over text; the catch below then cancels the drag.
                    int offset= scopedStyledText.getOffsetAtLocation(new Point(event.x, event.y));

                    // When the offset's location lies right of the pointer, the character under
                    // the pointer is the one before it, so step back one.
                    Point p= scopedStyledText.getLocationAtOffset(offset);
                    if (p.x > event.x)
                        offset--;

                    // Dragging starts only from inside the selection. fSelection holds (start,
                    // end), so the end offset itself is excluded.
                    event.doit = (offset >= fSelection.x && offset < fSelection.y);

                    ISelection selection= selectionProvider.getSelection();
                    if (selection instanceof ITextSelection)
                        fSelectedText= ((ITextSelection) selection).getText();
                    else
                        fSelectedText= scopedStyledText.getSelectionText();

                } catch (IllegalArgumentException ex) {
                    event.doit= false;
                }

            }

            public void dragSetData(DragSourceEvent event) {
                event.data= fSelectedText;
                m_TextDragAndDropToken= this;
            }

            public void dragFinished(DragSourceEvent event) {
                try {
                    if (event.detail == DND.DROP_MOVE) {
                        Point newSelection= scopedStyledText.getSelection();
                        int length= fSelection.y - fSelection.x;
                        int delta= 0;
                        // If the drop landed before the original selection, the original text has
                        // shifted right by its own length. For example, a selection from 10 to 15
                        // (length 5) with the new selection starting at 3 is removed at 15.
                        if (newSelection.x < fSelection.x)
                            delta= length;

                        // Source text before the command line offset is never deleted, so a move
                        // out of read-only output acts as a copy.
                        if( fSelection.x + delta >= getCommandLineOffset() )
                        	scopedStyledText.replaceTextRange(fSelection.x + delta, length, ""); //$NON-NLS-1$

                        if (m_TextDragAndDropToken == null) {
                            IRewriteTarget target= (IRewriteTarget) getAdapter(IRewriteTarget.class);
                            if (target != null)
                                target.endCompoundChange();
                        }
                    }
                } finally {
                	m_TextDragAndDropToken= null;
	                // done with drag, reset the drag from this command line token 
	                m_bDragStartedFromThisCommandLineView = false;
                }
            }
        });

        DropTargetListener dropTargetListener = new DropTargetAdapter() {
            private Point fSelection;

            public void dragEnter(DropTargetEvent event) {
                if (TextTransfer.getInstance().isSupportedType(event.currentDataType) ) {
                    
                    m_TextDragAndDropToken= null;
                    
                    fSelection = scopedStyledText.getSelection();
                    // DROP_DEFAULT resolves to move, else copy, else none. A move is then turned
                    // into a copy unless the drag started in this view, so other sources never
                    // lose their text.
                    if (event.detail == DND.DROP_DEFAULT) {
                        if ((event.operations & DND.DROP_MOVE) != 0)
                            event.detail = DND.DROP_MOVE;
                        else if ((event.operations & DND.DROP_COPY) != 0)
                            event.detail = DND.DROP_COPY;
                        else
                            event.detail = DND.DROP_NONE;
                    }

                    // we are being asked to perform an INTERNAL drag only
                    if (event.detail == DND.DROP_MOVE)
                    {
                    	// we weren't asked to support a move drag
                    	if (!m_bDragStartedFromThisCommandLineView)
                    		event.detail = DND.DROP_COPY;
                    }
                    
                    scopedStyledText.setFocus();
                }
            }

            public void dragOperationChanged(DropTargetEvent event) {
                if (TextTransfer.getInstance().isSupportedType(event.currentDataType))  {
                    if (event.detail == DND.DROP_DEFAULT) {
                        if ((event.operations & DND.DROP_MOVE) != 0)
                            event.detail = DND.DROP_MOVE;
                        else if ((event.operations & DND.DROP_COPY) != 0)
                            event.detail = DND.DROP_COPY;
                        else
                            event.detail = DND.DROP_NONE;
                    }
                }
            }

            public void dragOver(DropTargetEvent event){
                event.feedback |= DND.FEEDBACK_SCROLL;
            }

            public void drop(DropTargetEvent event) {
            	if (TextTransfer.getInstance().isSupportedType(event.currentDataType) ||
            		LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType) ||
            		FileTransfer.getInstance().isSupportedType(event.currentDataType))                
            	{
            		try
            		{
	                    // A non-null token here means this viewer's own dragSetData has just run,
	                    // so this is a move within the same widget. Dropping back inside the
	                    // dragged range is cancelled.
	                    if (m_TextDragAndDropToken != null && event.detail == DND.DROP_MOVE)
	                    {
	                        int caretOffset = scopedStyledText.getCaretOffset();
	                        if (fSelection.x <= caretOffset && caretOffset <= fSelection.y)
	                        {
	                            event.detail= DND.DROP_NONE;
	                            return;
	                        }
	        
	                        IRewriteTarget target = (IRewriteTarget) getAdapter(IRewriteTarget.class);
	                        if (target != null)
	                            target.beginCompoundChange();
	                    }
	        
	                    // TreeSelection implements TextTransfer getAdapter in eclipse Target objects going in/out so treat like 
	                    // we can not support it 
	                    if (event.data instanceof TreeSelection)
	                    	event.detail = DND.DROP_NONE;
	                    
	                    // A null conversion result ends the drop with nothing inserted; the
	                    // finally still clears the token.
	                    String str = TreeUtils.convertTransferDataToString(event.data);
	                    if (str == null) return;
	                    
	                    Point newSelection = scopedStyledText.getSelection();
	                    int modelOffset = widgetOffset2ModelOffset(m_instance, newSelection.x);
	                    
	                    // Drops before the command line are clamped to its start, so dropped text
	                    // always goes into the command line.
	                    if(modelOffset < getCommandLineOffset())
	                    	// hoop around it
	                    	modelOffset = getCommandLineOffset();
	
	                    // drop this at teh spot where it it supposed to go
	                    doDropTextIntoCommandLine(modelOffset, str, true);
            		}
            		catch (Exception e)
            		{
            			// a failed drop is ignored
            		}
            		finally
            		{
            			// must carefully consume token else end up in funny state on subsequent drag ops
                        m_TextDragAndDropToken= null;
            		}
                }
            }
        };

        
        m_dropTarget = new DropTarget(st, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        
        Transfer[] types = new Transfer[] { LocalSelectionTransfer.getTransfer(), TextTransfer.getInstance(), FileTransfer.getInstance() };
        m_dropTarget.setTransfer(types);
        m_dropTarget.addDropListener(dropTargetListener);
	}

	/**
	 * Maps through ITextViewerExtension5 when available; otherwise adds the visible region start,
	 * so widget offset 5 in a region starting at 200 gives 205.
	 */
	protected final int widgetOffset2ModelOffset(ISourceViewer viewer, int widgetOffset)
	{
		if (viewer instanceof ITextViewerExtension5)
		{
			ITextViewerExtension5 extension= (ITextViewerExtension5)viewer;
			return extension.widgetOffset2ModelOffset(widgetOffset);
		}
		return widgetOffset + viewer.getVisibleRegion().getOffset();
	}

	public void display(IConsole console) {
	}

	public boolean getScrollLock() {
		return !m_autoScroll;
	}

	public boolean isPinned() {
		return false;
	}

	public void pin(IConsole console) {
	}

	public void setPinned(boolean pin) {
	}
    
	public void warnOfContentChange(IConsole console) {
		// NYI
		
	}

	public IViewSite getViewSite() {
		return null;
	}

	public void init(IViewSite site) throws PartInitException {
	}

	public void init(IViewSite site, IMemento memento) throws PartInitException {
	}

	public void saveState(IMemento memento) {
	}

	public void addPropertyListener(IPropertyListener listener) {
	}

	public void createPartControl(Composite parent) {
	}

	/**
	 * dispose and finalize share one teardown.
	 */
	public void dispose() {
		finalize();
	}

	public IWorkbenchPartSite getSite() {
		return null;
	}

	public String getTitle() {
		return null;
	}

	public Image getTitleImage() {
		return null;
	}

	public String getTitleToolTip() {
		return null;
	}

	public void removePropertyListener(IPropertyListener listener) {
	}

	public void setFocus() {
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		return null;
	}
	
	public void setWaterMarks(int lowWaterMark, int highWaterMark)
	{
		m_listener.setWaterMarks(lowWaterMark, highWaterMark);
	}
	
	/**
	 * Applied to both the configuration and the assistant taken from it in configure; either may
	 * be null before configure runs.
	 */
	public void enableContentAssistAutoInsert(boolean value)
	{
		if (m_sourceViewerConfig != null)
			m_sourceViewerConfig.enableContentAssistAutoInsert(value);

		if (m_contentAssistant != null)
			m_contentAssistant.enableAutoInsert(value);
	}
	
	public void setAutoScrollLock(boolean scrollLock) 
	{
	}
	
	public boolean getAutoScrollLock() 
	{
		return false;
	}	
	
	public void setWordWrap(boolean wordWrap) 
	{
	}
	
	public boolean getWordWrap() 
	{
		return false;
	}

	public void updateBracketPainter()
	{
    	MatchingCharacterPainter painter = getConsole().getBracketMatcherPainter();    
    	if (painter != null)
    		// paint under the cursor
    		painter.paint(IPainter.INTERNAL);
	}
	
	public boolean possiblyCopyToClipboard(KeySequence keySequence)
	{
		// True only for the copy binding with a non-empty selection. Any exception, such as a
		// selection that is not a TextSelection, gives false.
		try
		{
			KeySequence copySequence =
				KeyBindingHelper.getCopyBinding();
			if (!copySequence.equals(keySequence))
			{
				// not a copy command
				return false;
			}
			
			TextSelection sel = (TextSelection)getSelection();
			if (sel.getLength() <= 0)
			{
				// no selection;
				return false;
			}
			
			// user has hit the copy key and there is a selection;
			// return true to indicate that a copy should be performed
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
