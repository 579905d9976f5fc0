/*
 * Connects an IDL interpreter session to an Eclipse console view. Output arrives through idlOutput
 * and goes straight to the attached viewer; before setViewer is called it is queued in m_cache
 * until displayCachedText replays it. setViewer registers a resize listener and listeners on three
 * preference sources, and sets up bracket matching and F1 help; save, print and addLink
 * dereference the viewer, so they need it to have been set first. Resize events and
 * width-preference changes recompute the character grid in m_consoleRect and send it to the
 * interpreter through IPS.commands().setTTYSize. Whether the background counts as dark is cached
 * in a static field that resetTheme clears.
 */
package com.cyroro.idldt.console;

import com.cyroro.idldt.actions.OpenLocalFileAction;
import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.idltojava.Output;
import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.idldt.internal.ui.CommandLineSourceViewerConfiguration;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.utils.ProPairMatcher;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.console.IConsole;
import org.eclipse.debug.ui.console.IConsoleHyperlink;
import org.eclipse.debug.ui.console.IConsoleLineTracker;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.MatchingCharacterPainter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleDocumentPartitioner;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.IPatternMatchListener;
import org.eclipse.ui.part.IPageBookViewPage;

public class IDLConsole extends IOConsole implements IOutputLogHandler, IPropertyChangeListener, ServerReadyListener
{
	// Holds output received before a viewer is attached.
	protected ArrayList<InterpreterResponse> m_cache = new ArrayList<InterpreterResponse>();

	/**
	 * Terminal size in characters, starting at 80 columns by 24 rows. computeConsoleRect changes
	 * this object in place, and getTTYSize returns the same instance, so callers holding it see
	 * later sizes.
	 */
	protected Rectangle m_consoleRect = new Rectangle(80,24);
	/**
	 * When true, idlOutput discards output outright; it is not cached for later display.
	 */
	protected boolean m_bSuppressOutput = false;
	/**
	 * Static, so every console shares the last directory chosen in the save dialog; the first save
	 * seeds it from OpenLocalFileAction.
	 */
	protected static String m_filterPath = null;


	/**
	 * Weak, so the console does not keep a viewer alive; getViewer yields null both before
	 * setViewer and after the viewer has been collected.
	 */
	protected WeakReference<IDLConsoleViewer> m_viewer;
	protected IDLConsoleHistory m_history = new IDLConsoleHistory();
	/**
	 * Field initializers run before the constructor body, so the prompt is taken from the proxy
	 * when the object is created.
	 */
	protected IDLConsolePrompt m_prompt = new IDLConsolePrompt(IPS.proxy().getCurrentPrompt()) ;


	/**
	 * The constructor installs this partitioner on the console document and connects it.
	 */
	protected IConsoleDocumentPartitioner m_partitioner = new IDLConsolePartitioner();

	// Bracket matching for the Console

	private IPreferenceStore m_editorPrefStore;
	/**
	 * The matcher and painter are built in setViewer; m_editorPrefStore is also set there and
	 * stays null until then.
	 */
	private ProPairMatcher m_bracketMatcher;
	private MatchingCharacterPainter m_bracketMatcherPainter;
	/**
	 * Open and close characters in pairs, as handed to ProPairMatcher.
	 */
	private static final char[] BRACKETS = { '(', ')',	'[', ']', '{', '}' };

	/**
	 * The viewer's control, whose pixel bounds computeConsoleRect converts into rows and columns.
	 */
	protected Control m_consoleControl;


	/**
	 * The console keys below are read from the debug UI preference store; the color keys go
	 * through DebugUIPlugin.getPreferenceColor, and the font key goes to the JFace font registry.
	 */
	public static final String	PREF_CONSOLE_TAB_WIDTH					= "Console.console_tab_width";					//$NON-NLS-1$
	public static final String	PREF_CONSOLE_WRAP   					= "Console.wrap";									//$NON-NLS-1$
	public static final String	PREF_CONSOLE_WIDTH  					= "Console.width";									//$NON-NLS-1$
	public static final String	PREF_CONSOLE_LIMIT_CONSOLE_OUTPUT       = "Console.limitConsoleOutput";  				//$NON-NLS-1$
	public static final String  PREF_CONSOLE_HIGH_WATER_MARK      		= "Console.highWaterMark";						//$NON-NLS-1$
	public static final String  PREF_CONSOLE_LOW_WATER_MARK         	= "Console.lowWaterMark";						//$NON-NLS-1$
	public static final String 	PREF_CONSOLE_SYS_OUT_COLOR              = "org.eclipse.debug.ui.outColor";				//$NON-NLS-1$
	public static final String 	PREF_CONSOLE_SYS_IN_COLOR               = "org.eclipse.debug.ui.inColor";				//$NON-NLS-1$
	public static final String 	PREF_CONSOLE_SYS_ERR_COLOR              = "org.eclipse.debug.ui.errorColor";				//$NON-NLS-1$
	public static final String 	PREF_CONSOLE_BAKGROUND_COLOR			= "org.eclipse.debug.ui.consoleBackground";		//$NON-NLS-1$
	public static final String 	PREF_CONSOLE_FONT                       = "org.eclipse.debug.ui.consoleFont";			//$NON-NLS-1$


	/**
	 * Created by createPage; clearConsole needs it to exist.
	 */
	protected IDLConsolePage m_page;


	/**
	 * Creates the console with the specified name and type.
	 *
	 * @param consoleName name of the console
	 * @param consoleType name of the type of the console, null if unspecified
	 */
	public IDLConsole(String consoleName, String consoleType) {
		// The last argument is IOConsole's autoLifecycle flag.
		super(consoleName, consoleType, UIPlugin.getImageDescriptor("icons/idl16.png"), true);

		// Set the (new) Partitioner
		getDocument().setDocumentPartitioner(m_partitioner);
		// The partitioner is connected only after being set, so it attaches to the same document
		// it was installed on.
		m_partitioner.connect(getDocument());

		synchronized(this)
		{
			// Either sizes the console now, if the proxy is already initialized, or registers to
			// be notified when the server becomes ready, so the TTY size is sent once the server
			// is up.
			if (IPS.proxy().isInitialized()) {
				serverReady();
			} else {
				IPS.proxy().addServerReadyListener(this);
			}
		}
	}




	protected IConsoleManager getConsoleManager() {
		ConsolePlugin consolePlugin = ConsolePlugin.getDefault();
		return consolePlugin.getConsoleManager();
	}


	/**
	 * Writes the prompt, the command and a line delimiter into the viewer as one response. Nothing
	 * happens without a viewer, and unlike idlOutput the echo is not cached. A command equal,
	 * ignoring case, to the viewer's last command run is also skipped.
	 */
	public void echoAfterPrompt( String cmd ) {
			if (getViewer() == null) {
				return;
			}
			String lastCmd = getViewer().getLastCommandRun();
			if (cmd.equalsIgnoreCase(lastCmd)) {
				return;
			}
			String prompt = IPS.proxy().getCurrentPrompt();
			String delim = IDLConsoleDocumentListener.getDefaultLineDelimiter(this.getDocument());
			// With current prompt P and command c, the echoed text is P immediately followed by c
			// and the document's default line delimiter.
			InterpreterResponse response = new InterpreterResponse(prompt + cmd + delim);
			getViewer().processResult(response);
	}



	/**
	 * Return the tty size (width and height) information.
	 *
	 * @return return the tty size information
	 */
	public Rectangle getTTYSize() {
		return m_consoleRect;
	}

	/**
	 * If the param value is true, then supress output to this console.
	 */
	public void setSuppressOutput(boolean value) {
		m_bSuppressOutput = value;
	}

	/**
	 * Does not store rect; it only forwards a non-null size to the interpreter. m_consoleRect is
	 * updated separately by computeConsoleRect.
	 */
	public void setTTYSize(Rectangle rect) {
		if (rect != null) {
			IPS.commands().setTTYSize(rect);
		}
	}

	/**
	 * Does nothing for this console.
	 *
	 * @param log Output log handler
	 */
	public void transfer(IOutputLogHandler log) {
	}


	/*
	 * Output s in the associated context
	 *
	 */
	public void idlOutput(int context, String s) {
		// Suppressed output is dropped, not queued in m_cache.
		if (m_bSuppressOutput == false) {
		// Trap output message

		String out = "";
		String err = "";
		// context 0 is regular output, anything else is error output
		if (context == 0) {
			out = s;
		} else {
			err = s;
		}

		// Each chunk is wrapped with both the more and need_input flags false.
		boolean more = false;
		boolean need_input = false;
		InterpreterResponse response = new InterpreterResponse(out, err, more, need_input);
		IDLConsoleViewer viewer = getViewer();
		// Without a viewer, responses queue in arrival order until displayCachedText replays them.
		if (viewer == null) {
			m_cache.add(response);
		} else {
			viewer.processResult(response);
		}
		}
	}

	public void idlOutput(Output msg) {
		idlOutput(msg.getContext(), msg.getString());
	}


	/**
	 * Returns a one-element list whose tracker is initialised with an adapter for the debug
	 * IConsole interface. The adapter forwards links, pattern listeners, the document and link
	 * regions to this console; its stream connects do nothing, and it reports no process and no
	 * output stream.
	 */
	public List<IConsoleLineTracker> getLineTrackers() {

		List<IConsoleLineTracker> lineTrackers = new ArrayList<IConsoleLineTracker>();

		IDLConsoleLineTracker lineTracker = new IDLConsoleLineTracker();
		lineTracker.init(new IConsole(){

			public void addLink(IConsoleHyperlink link, int offset, int length) {
				// Routes to the IConsoleHyperlink overload, which casts to IHyperlink and shares
				// the same styling path.
				IDLConsole.this.addLink(link, offset, length);

			}

			public void addLink(IHyperlink link, int offset, int length) {
				IDLConsole.this.addLink(link, offset, length);
			}

			public void addPatternMatchListener(IPatternMatchListener matchListener) {
				IDLConsole.this.addPatternMatchListener(matchListener);
			}


			public void connect(IStreamsProxy streamsProxy) {
			}

			public void connect(IStreamMonitor streamMonitor, String streamIdentifer) {
			}

			public IDocument getDocument() {
				return IDLConsole.this.getDocument();
			}

			public IProcess getProcess() {
				return null;
			}

			public IRegion getRegion(IConsoleHyperlink link) {
				return IDLConsole.this.getRegion(link);
			}

			public IRegion getRegion(IHyperlink link) {
				return IDLConsole.this.getRegion(link);
			}

			public void removePatternMatchListener(IPatternMatchListener matchListener) {
				IDLConsole.this.removePatternMatchListener(matchListener);
			}

			public IOConsoleOutputStream getStream(String streamIdentifier) {
				return null;
			}

		});
		lineTrackers.add(lineTracker);
		return lineTrackers;
	}

	public IConsoleDocumentPartitioner getPartitioner() {
		return m_partitioner;
	}

	/**
	 * Prompt the user for a filename and save the console buffer.
	 */
	public void save() {
		// Requires an attached viewer; the widget's shell becomes the parent of the dialog.
		StyledText   styledText = getViewer().getTextWidget();
		IDocument 	 document = getViewer().getDocument();
		Shell 		 shell = styledText.getShell();

		if ( m_filterPath == null )
			m_filterPath = OpenLocalFileAction.getFilterPath();

		FileDialog	 dialog = new FileDialog (shell, SWT.SAVE);
		dialog.setFilterPath (m_filterPath);

		dialog.setFileName( "IDLConsole.txt" );
		// With overwrite enabled, the SWT dialog asks for confirmation when the chosen file
		// already exists.
		dialog.setOverwrite(true);
		String path;
		if ((path = dialog.open()) != null) {
			// Remember the directory actually used so the next save opens there.
			m_filterPath = dialog.getFilterPath();
			File file = new File(path);
			try {
				FileOutputStream fout = new FileOutputStream (file);
				// Writes the whole document text through a PrintStream, which uses the platform
				// default encoding.
				new PrintStream (fout).print (document.get ());
				fout.close ();
			} catch (Exception e) {
				// Any failure, including failing to open the file, is reported in a message box
				// that shows the exception message.
				showError (shell, e);
			}
		}
	}


	protected void showError (Shell shell, Exception e) {
		MessageBox box = new MessageBox (shell, SWT.ICON_ERROR | SWT.OK);
		box.setText (Messages.SaveAction_ShowErrorMsgBoxText);
		box.setMessage (Messages.bind (Messages.SaveAction_ShowErrorMsgBoxMessage, e.getMessage ()));
		box.open ();

	}



	/**
	 * Print the Console buffer. Bring up the print dialog to allow the user to set various parameters.
	 */
	public void print() {
		StyledText   styledText = getViewer().getTextWidget();
		Shell shell = styledText.getShell();
		PrintDialog dialog = new PrintDialog (shell);
		// Null means the user cancelled, and then nothing is printed.
		PrinterData printerData = dialog.open ();
		if (printerData != null) {
			Printer printer = new Printer (printerData);
			// StyledText.print returns a job that does the printing; running it here prints
			// synchronously on the calling thread.
			Runnable r = styledText.print (printer);
			r.run ();
		}
	}


	/**
	 * Recomputes the grid from the current widget size and font, then sends it to the interpreter.
	 */
	void doControlResized() {

		computeConsoleRect();
		setTTYSize(m_consoleRect);
	}


	public void setViewer(IDLConsoleViewer consoleViewer) {
		m_viewer = new WeakReference<IDLConsoleViewer>(consoleViewer);
		// setup a listener to watch for changes in resize.
		 m_consoleControl = consoleViewer.getControl();

		 m_consoleControl.addControlListener(new ControlListener(){
				public void controlMoved(ControlEvent e) {
				}

				// Resizes before the interpreter is initialized are ignored; serverReady schedules
				// a resize once it is.
				public void controlResized(ControlEvent e) {
					if (IPS.proxy().isInitialized()) {
						doControlResized();
					}
				}

		 });


		// propertyChange receives events from all three registrations below: the UI plugin store,
		// the debug UI store and the font registry.
		IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
		ps.addPropertyChangeListener(this);

		IPreferenceStore store = DebugUIPlugin.getDefault().getPreferenceStore();
		store.addPropertyChangeListener(this);

		JFaceResources.getFontRegistry().addListener(this);

		// Apply the fixed console width, if enabled
		if (store.getBoolean(PREF_CONSOLE_WRAP)) {
			setConsoleWidth(store.getInt(PREF_CONSOLE_WIDTH));
		}

		// Set the tab width
		setTabWidth(store.getInt(PREF_CONSOLE_TAB_WIDTH));

		consoleViewer.setFont(JFaceResources.getFont(PREF_CONSOLE_FONT));
		Color color = DebugUIPlugin.getPreferenceColor(PREF_CONSOLE_BAKGROUND_COLOR);
		setBackground(color);
		// Called to fill the static dark-theme cache; the result is not used here.
		isDarkTheme();

		// Bracket matching
		m_editorPrefStore = new ProEditor().getPrefStore();
		m_editorPrefStore.addPropertyChangeListener(this);
		boolean enableBracketMatching = m_editorPrefStore.getBoolean("matchingBrackets");
		m_bracketMatcher = new ProPairMatcher(BRACKETS);
		// The painter is always created but only installed when matching is enabled, so
		// propertyChange can add or remove it later.
		m_bracketMatcherPainter = new MatchingCharacterPainter(getViewer(), m_bracketMatcher);
		RGB rgb= PreferenceConverter.getColor(m_editorPrefStore, "matchingBracketsColor");
		m_bracketMatcherPainter.setColor(new Color(PlatformUI.getWorkbench().getDisplay(), rgb));
		if (enableBracketMatching) {
			getViewer().addPainter(m_bracketMatcherPainter);
		}

		// Help requests on the text widget are routed to showHelpSelection.
		wireUpF1ContextHelp();
	}


	/**
	 * Replays queued responses in arrival order through the viewer, so a viewer must already be
	 * set.
	 */
	protected void displayCachedText() {
		if (m_cache.size() > 0) {
			Iterator<InterpreterResponse> iterator = m_cache.iterator();
			while (iterator.hasNext()) {
				InterpreterResponse res = iterator.next();
				getViewer().processResult(res);
			}
		}

		// Emptying the queue after the replay keeps the same output from being shown twice.
		m_cache.clear();

	};

	public IDLConsolePage getPage() {
		return m_page;
	}



	/**
	 * Starts from 80 by 24, and takes the width from the preferences when wrap is on. With a live
	 * control, it measures the control's font. The column count is the text width minus the
	 * vertical scrollbar, divided by the average character width; the row count is the control
	 * height divided by the line height. Example: an 820 px widget with a 20 px scrollbar and 8 px
	 * characters gives 100 columns; a height of 480 px with 16 px lines gives 30 rows.
	 */
	void computeConsoleRect()
	{
		int width  = 80;
		int height = 24;

		IPreferenceStore store = DebugUIPlugin.getDefault().getPreferenceStore();

		// Set the console size
		boolean fixedWidth = store.getBoolean(PREF_CONSOLE_WRAP);
		if (fixedWidth) {
			width          = store.getInt(PREF_CONSOLE_WIDTH);
		}

		if (m_consoleControl != null && !m_consoleControl.isDisposed()) {

			org.eclipse.swt.graphics.Rectangle rect = m_consoleControl.getBounds();
			// font metrics for width and height calculations
			GC gc = new GC(m_consoleControl);
			gc.setFont(m_consoleControl.getFont());
			FontMetrics fontMetrics = gc.getFontMetrics();

			if (!fixedWidth) {
				StyledText text = (StyledText) getViewer().getControl();
				width  = (text.getSize().x - text.getVerticalBar().getSize().x) / fontMetrics.getAverageCharWidth();
			}
			height = rect.height / fontMetrics.getHeight();

			gc.dispose();
		}

		// A width of zero, from a control narrower than one character or a fixed width of 0,
		// leaves both stored dimensions unchanged.
		if (width == 0) {
			// Keep the previous size while no usable width is available.
			return;
		}

		// Updated in place, so references from getTTYSize stay current.
		m_consoleRect.width  = width;
		m_consoleRect.height = height;
	}



	public IDLConsoleViewer getViewer() {
		if (m_viewer != null) {
			return m_viewer.get();
		}
		return null;
	}

	/**
	 * The command-line coloring preference is consulted only if the key exists in the store, and
	 * only a false value is passed on, so otherwise the configuration keeps its own default.
	 */
	public IPageBookViewPage createPage(IConsoleView view) {
		IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();

		CommandLineSourceViewerConfiguration cfg = new CommandLineSourceViewerConfiguration();
		boolean psIsInitialized = ps.contains("IDLDT_COMMAND_LINE_ENABLE_COLORING");
		if (psIsInitialized) {
			boolean enable = ps.getBoolean("IDLDT_COMMAND_LINE_ENABLE_COLORING");
			if (!enable) {
				cfg.setEnableColoring(enable);
			}
		}

		m_page = new IDLConsolePage(this, view, cfg);
		return m_page;
	}

	/**
	 * Each range covers the content from offset, with the foreground read from a debug UI color
	 * preference and no background. The integer tags 0 to 3 passed below mark user input, prompt,
	 * output and error, plus COMMANDECHO for echoed commands.
	 */
	public IConsoleStyleProvider createStyleProvider() {
		return new IConsoleStyleProvider() {

			protected ScriptStyleRange getIt(String content, int offset, String foregroundPrefName, int scriptStyle) {
				Color foreground = DebugUIPlugin.getPreferenceColor(foregroundPrefName);
				return new ScriptStyleRange(offset, content.length(), foreground, null, scriptStyle);
			}


			public ScriptStyleRange createInterpreterErrorStyle(String content, int offset) {
				return getIt(content, offset, PREF_CONSOLE_SYS_ERR_COLOR, 3);
			}

			public ScriptStyleRange createInterpreterOutputStyle(String content, int offset) {
				return getIt(content, offset, PREF_CONSOLE_SYS_OUT_COLOR, 2);
			}

			public ScriptStyleRange createPromptStyle(String content, int offset) {
				// Prompts share the output color and differ only in their style tag.
				return getIt(content, offset, PREF_CONSOLE_SYS_OUT_COLOR, 1);
			}

			public ScriptStyleRange createUserInputStyle(String content, int offset) {
				return getIt(content, offset, PREF_CONSOLE_SYS_IN_COLOR, 0);
			}

			public ScriptStyleRange createCommandEchoStyle(String content, int offset) {
				return getIt(content, offset, PREF_CONSOLE_SYS_IN_COLOR, ScriptStyleRange.COMMANDECHO);
			}
		};
	}


	/**
	 * Adds a new consple hyperlink to the viewer.
	 *
	 * @param link the IDL console link to add
	 * @param offset offset into the console document where the link should be added
	 * @param length length of the region that should be linked
	 */
	public void addLink(IConsoleHyperlink link, int offset, int length) {
		addLink((IHyperlink)link, offset, length);

	}

	/**
	 * Registers the link with IOConsole, then underlines the region in the hyperlink color.
	 * JFaceColors.getHyperlinkText is given Display.getCurrent(), the calling thread's display, so
	 * this is meant to run on the UI thread. Bad offsets and SWT errors are logged rather than
	 * rethrown.
	 */
	public void addLink(IHyperlink link, int offset, int length) {
		try {
			// notify the console to map the link
			super.addHyperlink(link, offset, length);
			Color color = JFaceColors.getHyperlinkText(Display.getCurrent());
			StyleRange linkRange= new StyleRange(offset, length, color, null);
			linkRange.underline= true;
			Widget widget = getViewer().getTextWidget();
			// When the widget is disposed, the link stays registered but gets no styling.
			if( widget.isDisposed() ) return;

			getViewer().getTextWidget().setStyleRange(linkRange);

		} catch (BadLocationException e) {
			IDLConsoleViewer.log(e);
		} catch (SWTException e) {
			IDLConsoleViewer.log(e);
		}
	}


	/**
	 * Returns the object that keeps the command prompt.
	 *
	 * @return prompt object
	 */
	public IDLConsolePrompt getPrompt() {
		return m_prompt;
	}


	/**
	 * Returns the object that keeps the command history.
	 *
	 * @return history object
	 */
	public IDLConsoleHistory getHistory() {
		return m_history;
	}

	/**
	 * Return the Console's background color.
	 */
	public static Color getConsoleBackground() {
		// Read from the preference on every call; not cached.
		Color color = DebugUIPlugin.getPreferenceColor(PREF_CONSOLE_BAKGROUND_COLOR);
		return color;
	}



	/**
	 * Calculates the darkness of rgb (one minus its grayscale brightness) and
	 * returns true if it is at least 0.5.
	 * @param rgb the rgb value to calculate the darkness from
	 * @return true if the color counts as dark
	 */
	private static boolean isDark(RGB rgb) {
		// Weights sum to 1, giving one minus luminance. White scores 0 (not dark), black scores 1
		// (dark), and gray 128,128,128 scores about 0.498, which is just below the threshold and
		// so not dark.
		double grayValue= 1 - (0.299 * rgb.red + 0.587 * rgb.green + 0.114 * rgb.blue) / 255;
		if (grayValue < 0.5)
			return false;
		else
			return true;
	}

	/**
	 * Shared by all instances: null means not yet computed, otherwise "yes" or "no". Only
	 * resetTheme clears it.
	 */
	static String darkThemeCache = null;

	/**
	 * Return the true if the Console background is a 'dark' theme.
	 */
	public static boolean isDarkTheme() {
		// Once cached, later background changes are not reflected until resetTheme runs.
		if (darkThemeCache != null) {
			if (darkThemeCache == "yes") return true; else return false;
		}

		Color c = getConsoleBackground();

		if (isDark(c.getRGB())) {
			darkThemeCache = "yes";
		} else {
			darkThemeCache = "no";
		}
		if (darkThemeCache == "yes") {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Recompute the theme, then refresh and clear the console.
	 */
	public static void resetTheme() {
		darkThemeCache = null;
		isDarkTheme();

		// Static, so it reaches the console through IDLConsoleViewer.get(); the refresh is queued
		// asynchronously and the clear follows at once.
		IDLConsoleViewer.get().getConsole().updateViewer();
		IDLConsoleViewer.get().getConsole().clearConsole();
	}


	/**
	 * Clear the console view/buffer.
	 */
	public void clearConsole() {
		// Delegates to the page, so createPage must have run first.
		m_page.clearConsolePage();
	}


    /**
     * Set/reset context help page for selection. Supports F1 context help for the
     * Console.
     */
    protected void wireUpF1ContextHelp()
    {
    	// Needs an attached viewer; called at the end of setViewer.
    	StyledText styledText = getViewer().getTextWidget();

    	styledText.addHelpListener(new HelpListener() {
    		public void helpRequested(HelpEvent event) {
    			IDLConsole.this.showHelpSelection();
    		}
    	});
    }

    /**
     * Shows context help for the current selection.
     */
    public void showHelpSelection() {
		IDocument   document  = getViewer().getDocument();
		ISelection  selection = getViewer().getSelection();
		if ( !(selection instanceof ITextSelection) ) return;

		// For an empty selection the offset is the caret position, so help targets the word at the
		// cursor.
		int offset = ((ITextSelection)selection).getOffset();

		IDLHelpUtilities.showHelp(document, offset, "com.cyroro.idldt.core.ui.view_command_line");
    }

    /**
	 * Handle Property changes and send notification to viewers
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// Dispatches on the property key. The store is known only when an IPreferenceStore sent
		// the event; font registry events have another source, so they can reach only the
		// store-independent branches. Unmatched keys fall through to a plain refresh.
		String property = event.getProperty();
		IPreferenceStore store = event.getSource() instanceof IPreferenceStore ? (IPreferenceStore) event.getSource() : null;
		if (store != null && (property.equals(PREF_CONSOLE_WRAP) || property.equals(PREF_CONSOLE_WIDTH))) {
			boolean fixedWidth = store.getBoolean(PREF_CONSOLE_WRAP);
			if (fixedWidth) {
				int width          = store.getInt(PREF_CONSOLE_WIDTH);
				setConsoleWidth(width);
			} else {
				// -1 turns off the fixed console width.
				setConsoleWidth(-1);
			}
			// The grid is recomputed and resent so the interpreter wraps at the new width.
			computeConsoleRect();
			setTTYSize(m_consoleRect);

			return;
		} else if (store != null && property.equals(PREF_CONSOLE_TAB_WIDTH)) {
			int tabWidth = store.getInt(PREF_CONSOLE_TAB_WIDTH);
			setTabWidth(tabWidth);
			return;
		} else if (property.equals(PREF_CONSOLE_FONT)) {
			setFont(JFaceResources.getFont(PREF_CONSOLE_FONT));
			return;
		} else if (property.equals(PREF_CONSOLE_BAKGROUND_COLOR)) {
			setBackground(DebugUIPlugin.getPreferenceColor(PREF_CONSOLE_BAKGROUND_COLOR));
			return;
		} else if (store != null && (property.equals(PREF_CONSOLE_LIMIT_CONSOLE_OUTPUT) || property.equals(PREF_CONSOLE_HIGH_WATER_MARK) || property.equals(PREF_CONSOLE_LOW_WATER_MARK))) {
			boolean limitBufferSize = store.getBoolean(PREF_CONSOLE_LIMIT_CONSOLE_OUTPUT);
			if (limitBufferSize) {
				int highWater = store.getInt(PREF_CONSOLE_HIGH_WATER_MARK);
				int lowWater = store.getInt(PREF_CONSOLE_LOW_WATER_MARK);

				// Marks are applied only when high exceeds low; otherwise the previous limits
				// stay.
				if (highWater > lowWater) {
					getViewer().setWaterMarks(lowWater, highWater);
				}
			} else {
				// -1 for both marks removes the buffer limit.
				getViewer().setWaterMarks(-1, -1);
			}
			return;
		} else if (property.equals("matchingBrackets") ) {
			if (getViewer() != null) {
				boolean enableBracketMatching = m_editorPrefStore.getBoolean("matchingBrackets");
				if (enableBracketMatching) {
					getViewer().addPainter(m_bracketMatcherPainter);
				} else {
					getViewer().removePainter(m_bracketMatcherPainter);
				}
				updateViewer();
			}
			return;
		} else if (property.equals("matchingBracketsColor") ) {
			if (getViewer() != null) {
				RGB rgb = PreferenceConverter.getColor(m_editorPrefStore, "matchingBracketsColor");
				m_bracketMatcherPainter.setColor(new Color(PlatformUI.getWorkbench().getDisplay(), rgb));
				updateViewer();
			}
		}  else if (property.equals("IDLDT_COMMAND_LINE_ENABLE_COLORING")) {
			if (getViewer() != null) {
				IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
				boolean enable = ps.getBoolean("IDLDT_COMMAND_LINE_ENABLE_COLORING");
				CommandLineSourceViewerConfiguration config = getViewer().getConfigure();
				if (config != null) {
					// The viewer is unconfigured and then configured again, so the changed
					// coloring flag takes effect.
					getViewer().unconfigure();
					config.setEnableColoring(enable);
					getViewer().configure(config);
					updateViewer();
				}
			}
			return;
		}
		updateViewer();
	}


	/**
	 * Posts a repaint to the widget's display and returns at once. The runnable checks the viewer
	 * again, since it may be gone by the time it runs. Exceptions at either stage are swallowed.
	 */
	protected void updateViewer() {
		try
		{
			if( null != getViewer() ) {
				if( null != getViewer().getTextWidget() ) {
					if( null != getViewer().getTextWidget().getDisplay() ) {
						getViewer().getTextWidget().getDisplay().asyncExec(new Runnable(){

							public void run() {
								try
								{
									if( null != getViewer() ) {
										if( null != getViewer().getTextWidget() ) {
											getViewer().invalidateTextPresentation();
											getViewer().getTextWidget().redraw();
											getViewer().getTextWidget().update();
										}
									}
								} catch( Exception e )
								{
									// refresh failures are ignored
								}
							}
						});
					}
				}
			}
		} catch( Exception e )
		{
			// refresh failures are ignored
		}
	}

	public MatchingCharacterPainter getBracketMatcherPainter() {
		// Returns null when matching is disabled; it reads m_editorPrefStore, which setViewer
		// assigns.
		boolean enableBracketMatching = m_editorPrefStore.getBoolean("matchingBrackets");
		if (enableBracketMatching) {
			return m_bracketMatcherPainter;
		}

		return null;
	}




	public void serverReady()
	{
		// Posted to the workbench UI thread so that measuring the widgets runs there, whichever
		// thread calls this, including the constructor.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
			public void run() {
				doControlResized();
			}
		});
	}

}
