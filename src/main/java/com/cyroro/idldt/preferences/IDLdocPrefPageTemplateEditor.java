/*
 * Builds an editable, syntax-coloured text area for one IDLdoc header comment template, either the
 * routine or the file template as chosen by the constructor's type. It loads the text from the
 * preference store, or from a default template file in the core.ui bundle when the stored value is
 * "default", and writes it back in performOk. Undo, redo, clipboard and content-assist actions are
 * wired to the viewer through a context menu and a key listener. While its composite is alive, the
 * editor listens to the UI preference store so that tab and colour changes are applied at once.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.proeditor.utils.ProColorProvider;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.Trigger;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewerExtension7;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TabsToSpacesConverter;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.osgi.framework.Bundle;

public class IDLdocPrefPageTemplateEditor implements IPropertyChangeListener
{
	/**
	 * Selects the preference keys, the default template file and the viewer configuration; every
	 * check compares against ROUTINE_TYPE, so any other value behaves as FILE_TYPE.
	 */
	public static final int ROUTINE_TYPE = 0;

	public static final int FILE_TYPE = 1;

	/**
	 * Shared by the button and the context-menu action, both of which append "..." to it.
	 */
	protected String INSERT_TEMPLATE_VARIABLE_TEXT = Messages.IDLdocPrefPageTemplateEditor_InsertVariable;

	/**
	 * Loaded once by initDefaultTemplate; it stands in for a stored "default" value and is what
	 * performDefaults puts back into the viewer.
	 */
	private String DEFAULT_TEMPLATE;

	/**
	 * Assigned only inside initDefaultTemplate, from UIPreferenceManager, when it is still null.
	 */
	private IPreferenceStore m_preferenceStore;

	/**
	 * Kept so that auto-insert toggling, the tab width and the indent prefixes all query the same
	 * configuration the viewer was configured with.
	 */
	private SyntaxColorSourceViewerConfiguration m_sourceViewerConfig;

	/**
	 * Resolved at construction and resolved again on every key press in handleVerifyKeyPressed.
	 */
	private KeyStroke m_contentAssistKeyStroke = getContentAssistKeyStroke();

	int m_type;

	SourceViewer m_viewer;

	ProCodeScanner m_scanner;

	ProColorProvider m_provider;

	StyledText m_text;

	Button m_InsertVariableButton;

	Button m_aboveButton;

	Button m_belowButton;

	/**
	 * Holds "above" or "below"; it is read from the store lazily and updated from the radio
	 * buttons in performOk.
	 */
	String m_routinePosition;

	Action m_cutAction;

	Action m_copyAction;

	Action m_pasteAction;

	Action m_undoAction;

	Action m_redoAction;

	Action m_selectAllAction;

	Action m_insertTemplateVariableAction;


	public IDLdocPrefPageTemplateEditor(int type)
	{
		m_type = type;
	}

	public Composite createContents(Composite parent)
	{
		Composite base = new Composite(parent, SWT.NONE);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		base.setLayout(gridLayout);

		m_viewer = new SourceViewer(base, null, SWT.BORDER | SWT.V_SCROLL);

		m_viewer.setDocument(new Document());

		// The colour provider receives m_preferenceStore as it stands at this point, and that
		// field is assigned only inside initDefaultTemplate.
		m_provider = new ProColorProvider(m_preferenceStore);

		m_scanner = new ProCodeScanner(m_provider);

		// Routine templates use the one-argument configuration; file templates pass true as an
		// extra flag.
		if (m_type == ROUTINE_TYPE)
		{
			m_sourceViewerConfig = new SyntaxColorSourceViewerConfiguration(m_scanner);
		}
		else
		{
			m_sourceViewerConfig = new SyntaxColorSourceViewerConfiguration(m_scanner, true);
		}

		m_viewer.configure(m_sourceViewerConfig);

		// Installs the undo manager that the Ctrl+Z and Ctrl+Y handling and the undo and redo menu
		// actions rely on.
		addContextMenus();

		// Prepending lets this listener see each keystroke before the viewer's own listeners, so
		// setting doit to false swallows the key.
		m_viewer.prependVerifyKeyListener(new VerifyKeyListener()
		{
			public void verifyKey(VerifyEvent event)
			{
				handleVerifyKeyPressed(event);
			}
		});

		m_text = m_viewer.getTextWidget();
		// Spanning both grid columns keeps the text area on its own row, with the button placed on
		// the row below.
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.verticalAlignment = GridData.FILL;

		m_text.setFont(JFaceResources.getTextFont());
		m_text.setLayoutData(data);

		// Now that m_text is defined...
		setTemplateText(getTemplate());

		// "Insert template variable..." button.
		m_InsertVariableButton = new Button(base, SWT.NONE);
		data = new GridData();
		m_InsertVariableButton.setLayoutData(data);
		m_InsertVariableButton.setText(INSERT_TEMPLATE_VARIABLE_TEXT + "...");
		m_InsertVariableButton.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Show the content assist proposals for ${ } variables
				// and : tags.
				m_viewer.getTextWidget().setFocus();

				m_viewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});



		// Paired with the dispose listener below, so the store does not keep calling an editor
		// whose widgets are gone.
		UIPreferenceManager.getPreferenceStore().addPropertyChangeListener(this);
		base.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				UIPreferenceManager.getPreferenceStore().removePropertyChangeListener(IDLdocPrefPageTemplateEditor.this);
			}
		});

		return base;
	}

	public void enableContentAssistAutoInsert(boolean value)
	{
		m_sourceViewerConfig.enableContentAssistAutoInsert(value);
	}

	/**
	 * Only routine templates get the above/below radio buttons, and m_routinePosition must already
	 * be non-null, as initDefaultTemplate leaves it after createContents.
	 */
	public void createAdditionalContentsOnBase(Composite base)
	{
		if (m_type == ROUTINE_TYPE)
		{
			// Add some radio buttons to the bottom of the dialog:  is a
			// "Add comments above procedure declaration" or "Add comments below".

			Composite group = new Composite(base, SWT.NONE);
			group.setLayout(new RowLayout());

			Label label = new Label(group, SWT.NONE);
			label.setText(Messages.IDLdocPrefPageTemplateEditor_AddComments + ": ");

			String declaration = Messages.IDLdocPrefPageTemplateEditor_Declaration;

			m_aboveButton = new Button(group, SWT.RADIO);
			m_aboveButton.setText(Messages.IDLdocPrefPageTemplateEditor_Above + " " + declaration);

			m_belowButton = new Button(group, SWT.RADIO);
			m_belowButton.setText(Messages.IDLdocPrefPageTemplateEditor_Below + " " + declaration);

			updateRoutinePositionRadioButtons();
		}
	}

	private void addContextMenus()
	{
		// set the implementation of undo and redo for the text viewer
		IUndoManager undoManager = new TextViewerUndoManager(25);
		// Keeps up to 25 undo levels; the manager is connected to the viewer before it is
		// installed.
		undoManager.connect(m_viewer);
		m_viewer.setUndoManager(undoManager);

		m_undoAction = new Action()
		{
			@Override
			public void run()
			{
				m_viewer.doOperation(ITextOperationTarget.UNDO);
			}
		};
		m_undoAction.setText(Messages.IDLdocPrefPageTemplateEditor_UndoTyping);
		m_undoAction.setToolTipText(Messages.IDLdocPrefPageTemplateEditor_UndoTyping);

		m_redoAction = new Action()
		{
			@Override
			public void run()
			{
				m_viewer.doOperation(ITextOperationTarget.REDO);
			}
		};
		m_redoAction.setText(Messages.IDLdocPrefPageTemplateEditor_RedoTyping);
		m_redoAction.setToolTipText(Messages.IDLdocPrefPageTemplateEditor_RedoTyping);

		m_cutAction = new Action()
		{
			@Override
			public void run()
			{
				m_viewer.doOperation(ITextOperationTarget.CUT);
			}
		};
		m_cutAction.setText(Messages.CommandLineView_CutText);
		m_cutAction.setToolTipText(Messages.CommandLineView_CutText);

		m_copyAction = new Action()
		{
			@Override
			public void run()
			{
				m_viewer.doOperation(ITextOperationTarget.COPY);
			}
		};
		m_copyAction.setText(Messages.CommandLineView_CopyText);
		m_copyAction.setToolTipText(Messages.CommandLineView_CopyText);

		m_pasteAction = new Action()
		{
			@Override
			public void run()
			{
				m_viewer.doOperation(ITextOperationTarget.PASTE);
			}
		};
		m_pasteAction.setText(Messages.CommandLineView_PasteText);
		m_pasteAction.setToolTipText(Messages.CommandLineView_PasteText);

		m_selectAllAction = new Action()
		{
			@Override
			public void run()
			{
				m_viewer.doOperation(ITextOperationTarget.SELECT_ALL);
			}
		};

		String text = Messages.IDLdocPrefPageTemplateEditor_SelectAll;

		m_selectAllAction.setText(text);
		m_selectAllAction.setToolTipText(text);

		m_insertTemplateVariableAction = new Action()
		{
			@Override
			public void run()
			{
				m_viewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
			}
		};

		m_insertTemplateVariableAction.setText(INSERT_TEMPLATE_VARIABLE_TEXT + "...");
		m_insertTemplateVariableAction.setToolTipText(INSERT_TEMPLATE_VARIABLE_TEXT);

		// Enablement is refreshed after each selection change has settled; paste, select all and
		// insert-variable are not touched here, so they stay enabled.
		m_viewer.addPostSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				m_undoAction.setEnabled(undoManager.undoable());
				m_redoAction.setEnabled(undoManager.redoable());
				boolean canCut = m_viewer.canDoOperation(ITextOperationTarget.CUT);
				m_cutAction.setEnabled(canCut);
				boolean canCopy = m_viewer.canDoOperation(ITextOperationTarget.COPY);
				m_copyAction.setEnabled(canCopy);
			}
		});

		hookContextMenu(m_viewer);
	}

	private void hookContextMenu(Viewer viewer)
	{
		// setRemoveAllWhenShown empties the menu before every display, so fillContextMenu rebuilds
		// it from the current actions each time.
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
	}

	void fillContextMenu(IMenuManager manager)
	{
		manager.add(m_undoAction);
		manager.add(m_redoAction);
		manager.add(new Separator());
		manager.add(m_cutAction);
		manager.add(m_copyAction);
		manager.add(m_pasteAction);
		manager.add(m_selectAllAction);
		manager.add(new Separator());
		manager.add(m_insertTemplateVariableAction);
		manager.add(new Separator("additions")); //$NON-NLS-1$
	}

	void handleVerifyKeyPressed(VerifyEvent event)
	{
		// Returns early for events that an earlier listener has already cancelled.
		if (!event.doit)
		{
			return;
		}

		// Re-reading the binding on every key means a rebound content-assist key works without
		// reopening the page.
		m_contentAssistKeyStroke = getContentAssistKeyStroke();

		// Both modifiers and key must match exactly; with Ctrl+Space, for example, stateMask must
		// equal SWT.CTRL and keyCode must equal ' '.
		if (event.stateMask == m_contentAssistKeyStroke.getModifierKeys() && event.keyCode == m_contentAssistKeyStroke.getNaturalKey())
		{
			// Content assist is the currently defined KeyStroke (Ctrl-space by default)
			m_viewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
			event.doit = false;
			return;
		}

		// Only a bare Ctrl or Command modifier passes, so Ctrl+Shift+Z falls through because its
		// stateMask also includes SWT.SHIFT.
		if (event.stateMask != SWT.CTRL && event.stateMask != SWT.COMMAND)
		{
			// not in Ctrl/Command mode
			return;
		}

		switch (event.keyCode)
		{
			// SWT reports letter keys as lowercase characters, which is why these cases compare
			// against 'z' and 'y'.
			case 'z': // undo CTRL-z
				m_viewer.doOperation(ITextOperationTarget.UNDO);
				event.doit = false;
				break;
			case 'y':
				m_viewer.doOperation(ITextOperationTarget.REDO);
				event.doit = false;
				break;
		}
	}

	private String getTemplateFromPreferenceStore()
	{
		String template;

		if (m_type == ROUTINE_TYPE)
		{
			template = m_preferenceStore.getString("IDLDT_IDLDOC_ROUTINE_TEMPLATE");
		}

		else
		{
			template = m_preferenceStore.getString("IDLDT_IDLDOC_FILE_TEMPLATE");
		}

		// "default" is a sentinel value, and DEFAULT_TEMPLATE has to be loaded before this point,
		// which getTemplate ensures.
		if (template.equals("default"))
		{
			template = DEFAULT_TEMPLATE;
		}

		return template;
	}

	public String getTemplate()
	{
		if (DEFAULT_TEMPLATE == null)
			initDefaultTemplate();

		String template = getTemplateFromPreferenceStore();

		// Trimming drops the trailing newline the file reader appends, and it turns the
		// single-space fallback into an empty string.
		return template.trim();
	}

	public String getRoutineCommentInsertionPosition()
	{

		// The position is cached after the first read, and this read needs m_preferenceStore to be
		// set already.
		if (m_routinePosition == null)
		{
			m_routinePosition = m_preferenceStore.getString("IDLDT_IDLDOC_ROUTINE_POSITION");
		}

		return m_routinePosition;
	}

	public void initDefaultTemplate()
	{
		if (m_preferenceStore == null)
			m_preferenceStore = UIPreferenceManager.getPreferenceStore();

		// The default templates are read line-by-line from template files
		// shipped in the core.ui bundle.
		if (m_type == ROUTINE_TYPE)
		{
			m_routinePosition = m_preferenceStore.getString("IDLDT_IDLDOC_ROUTINE_POSITION");

			// FileLocator resolves the $nl$ segment against locale-specific folders in the bundle
			// before it falls back to the plain path.
			DEFAULT_TEMPLATE = initDefaultTemplate("$nl$/templates/idldoc_default_routine_template.pro");
		}
		else
		{
			DEFAULT_TEMPLATE = initDefaultTemplate("$nl$/templates/idldoc_default_file_template.pro");
		}
	}

	/**
	 * Reads the file as UTF-8, line by line, and rejoins the lines with '\n', so CRLF line endings
	 * become LF.
	 */
	private String initDefaultTemplate(String filename)
	{
		StringBuffer sb = new StringBuffer();

		Bundle bundle = Platform.getBundle("com.cyroro.idldt.core.ui");

		IPath p = new Path(filename);

		URL url = FileLocator.find(bundle, p, null);

		// A missing file, or an IOException while reading, leaves the buffer empty, and the check
		// below then handles that case.
		if (url != null)
		{
			try
			{
				InputStream stream = url.openStream();
				InputStreamReader isr = new InputStreamReader(stream, "UTF8");
				LineNumberReader lnr = new LineNumberReader(isr);

				for (;;)
				{
					String line = lnr.readLine();

					if (line == null)
						break;

					sb.append(line);
					sb.append('\n');
				}

				lnr.close();
				isr.close();
				stream.close();
			}
			catch (IOException e1)
			{

			}
		}

		// Returns a single space instead of an empty string, so a stored "default" never yields
		// empty text.
		if( sb.length() == 0)
		{
			sb.append( " ");	// never return an empty template
		}

		return sb.toString();
	}

	/**
	 * Rebuilds the scanner tokens and repaints the widget so the new text is coloured with the
	 * current settings.
	 */
	private void updateTemplate()
	{
		m_scanner.updateTokens();
		m_viewer.invalidateTextPresentation();
		m_text.redraw();
		m_text.update();
	}

	private void updateRoutinePositionRadioButtons()
	{
		// Any value other than "above", compared without regard to case, selects "below", and that
		// includes an empty string.
		if (m_routinePosition.equalsIgnoreCase("above"))
		{
			m_aboveButton.setSelection(true);
			m_belowButton.setSelection(false);
		}

		else
		{
			m_aboveButton.setSelection(false);
			m_belowButton.setSelection(true);
		}
	}

	private void setTemplateText(String template)
	{
		m_text.setText(template);
	}

	/**
	 * Returns the template currently shown in the source viewer.
	 * @return String
	 */
	protected String getTemplateFromSourceViewer()
	{
		return m_text.getText();
	}

	/**
	 * Stores the viewer text exactly as shown, without trimming, under the key for this editor's
	 * type.
	 */
	public void performOk()
	{
		String value = getTemplateFromSourceViewer();

		if (m_type == ROUTINE_TYPE)
		{
			m_preferenceStore.setValue("IDLDT_IDLDOC_ROUTINE_TEMPLATE", value);
		}

		else
		{
			m_preferenceStore.setValue("IDLDT_IDLDOC_FILE_TEMPLATE", value);
		}

		if (m_type == ROUTINE_TYPE)
		{
			// The radio buttons exist only once createAdditionalContentsOnBase has run for a
			// routine editor.
			if (m_aboveButton.getSelection())
				m_routinePosition = "above";
			else
				m_routinePosition = "below";

			m_preferenceStore.setValue("IDLDT_IDLDOC_ROUTINE_POSITION", m_routinePosition);
		}
	}

	/**
	 * Restores the untrimmed bundled default into the viewer only; nothing reaches the store until
	 * performOk runs.
	 */
	public void performDefaults()
	{
		setTemplateText(DEFAULT_TEMPLATE);
		updateTemplate();

		if (m_type == ROUTINE_TYPE)
		{
			// Uses the store's default value for the position, not the value the user last saved.
			m_routinePosition = m_preferenceStore.getDefaultString("IDLDT_IDLDOC_ROUTINE_POSITION");
			updateRoutinePositionRadioButtons();
		}
	}

	/**
	 * @see IPropertyChangeListener#propertyChange(PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event)
	{
		String prop = event.getProperty();
		// Toggling the spaces-for-tabs setting installs or removes the converter and then returns
		// without recolouring the text.
		if ("IDLDT_SPACES_FOR_TABS".equals(prop))
		{
			if (isTabsToSpacesConversionEnabled())
				installTabsToSpacesConverter();
			else
				uninstallTabsToSpacesConverter();
			return;
		}

		if ("IDLDT_TAB_WIDTH".equals(prop))
		{
			IPreferenceStore store = UIPreferenceManager.getPreferenceStore();

			if (store != null)
			{
				// update tab width to properly show when switching between SpacesForTabs being enabled/disabled
				int topIndex = m_viewer.getTopIndex();
				// The top index is saved and restored because setTabs can reflow the text and
				// scroll the viewer.
				m_viewer.getTextWidget().setTabs(store.getInt("IDLDT_TAB_WIDTH"));
				m_viewer.setTopIndex(topIndex);
			}

			// The converter is reinstalled so that it picks up the new width through the
			// configuration.
			if (isTabsToSpacesConversionEnabled())
			{
				uninstallTabsToSpacesConverter();
				installTabsToSpacesConverter();
			}

			return;
		}

		// Any other property may be a colour or style change, so the tokens are rebuilt and the
		// text is repainted.
		m_scanner.updateTokens();
		m_viewer.invalidateTextPresentation();
		StyledText st = m_viewer.getTextWidget();
		if (st != null)
		{
			st.redraw();
			st.update();
		}

		if (!"spacesForTabs".equals(prop) && !"tabWidth".equals(prop))
		{
			return;
		}
	}

	protected boolean isTabsToSpacesConversionEnabled()
	{
		IPreferenceStore store = UIPreferenceManager.getPreferenceStore();

		// Returns false when no store is available.
		return store != null ? store.getBoolean("IDLDT_SPACES_FOR_TABS") : false;
	}

	/**
	 * Install the tabs to spaces converter on this editor.
	 */
	protected void installTabsToSpacesConverter()
	{
		SourceViewerConfiguration config = m_sourceViewerConfig;
		if (config != null && m_viewer != null)
		{
			// The tab width comes from the viewer configuration rather than directly from the
			// store.
			int tabWidth = config.getTabWidth(m_viewer);
			TabsToSpacesConverter tabToSpacesConverter = new TabsToSpacesConverter();
			tabToSpacesConverter.setLineTracker(new DefaultLineTracker());
			tabToSpacesConverter.setNumberOfSpacesPerTab(tabWidth);
			((ITextViewerExtension7) m_viewer).setTabsToSpacesConverter(tabToSpacesConverter);
			updateIndentPrefixes();
		}
	}

	/**
	 * Uninstall the tabs to spaces converter.
	 */
	protected void uninstallTabsToSpacesConverter()
	{
		if (m_viewer != null)
		{
			((ITextViewerExtension7) m_viewer).setTabsToSpacesConverter(null);
			if (m_viewer.getTextWidget() != null)
			{
				updateIndentPrefixes();
			}
		}
	}

	/**
	 * Update the indent prefixes for this editor.
	 */
	protected final void updateIndentPrefixes()
	{
		SourceViewerConfiguration configuration = m_sourceViewerConfig;
		// Only content types that return a non-empty prefix array update the viewer's indent
		// prefixes.
		String[] types = configuration.getConfiguredContentTypes(m_viewer);
		for (int i = 0; i < types.length; i++)
		{
			String[] prefixes = configuration.getIndentPrefixes(m_viewer, types[i]);
			if (prefixes != null && prefixes.length > 0)
				m_viewer.setIndentPrefixes(prefixes, types[i]);
		}
	}


	// Returns the trigger of the first binding for the command, preferring a user-defined binding.
	private TriggerSequence getBestTriggerSequence(String commandId)
	{
		Binding bestBinding = null;
		// The first matching binding is kept; a later matching USER binding replaces it and ends
		// the search, so a USER binding found first can still be replaced by another USER binding.
		for (Binding binding : PlatformUI.getWorkbench().getService(IBindingService.class).getBindings())
		{
			if (binding.getParameterizedCommand() != null && commandId.equals(binding.getParameterizedCommand().getId()))
			{
				if (bestBinding == null)
				{
					bestBinding = binding;
				}
				else if (binding.getType() == Binding.USER)
				{
					bestBinding = binding;
					break;
				}
			}
		}
		return bestBinding == null ? null : bestBinding.getTriggerSequence();
	}

	protected KeyStroke getContentAssistKeyStroke()
	{
		// Looks up whatever key the user has bound to the command-line content-assist command.
		TriggerSequence tseq = getBestTriggerSequence("com.cyroro.idldt.ui.commands.cmdLine.ContentAssist");
		if (tseq != null)
		{
			final Trigger[] triggers = tseq.getTriggers();
			// Only the first stroke is used, so a two-stroke sequence such as Ctrl+X Ctrl+Y gives
			// Ctrl+X.
			if (triggers != null && triggers.length > 0 && triggers[0] instanceof KeyStroke)
			{
				return (KeyStroke) triggers[0];
			}
		}

		KeyStroke keyStroke;
		try
		{
			// Falls back to Ctrl+Space when no binding is found, and to F10 if that string cannot
			// be parsed.
			keyStroke = KeyStroke.getInstance("Ctrl+Space");
		}
		catch (Exception e1)
		{
			keyStroke = KeyStroke.getInstance(SWT.F10);
		}

		return keyStroke;
	}
}
