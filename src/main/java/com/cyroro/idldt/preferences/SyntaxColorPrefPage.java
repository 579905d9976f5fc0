/*
 * Edits syntax colors and font styles for each chromacode element in a scratch PreferenceStore
 * (tmpPS), then copies them into the plugin preference store when OK is pressed. tmpPS is seeded
 * from the real store's defaults and current values, chosen for the light or dark theme. The
 * preview SourceViewer colors its text through a ProColorProvider that reads tmpPS, so edits show
 * before they are saved. Each widget listener writes one tmpPS key for the selected element and
 * then schedules an asynchronous preview refresh. init must run before createContents, because
 * createContents reads prefStore and SAMPLE_CODE, which init sets.
 */
package com.cyroro.idldt.preferences;

import com.cyroro.idldt.console.IDLConsole;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProEditorServices;
import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.proeditor.utils.ProColorProvider;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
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
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.osgi.framework.Bundle;

/**
 * Syntax Coloring preference page
 */
public class SyntaxColorPrefPage extends PreferencePage
	implements IWorkbenchPreferencePage
{
	// Kind of background the current theme uses
	public static enum BACKGROUND { UNKNOWN, LIGHT, DARK };
	
	/**
	 * Static, so the sample text is loaded once and shared by every instance of the page;
	 * initSampleCode returns early once it is set.
	 */
	private static String SAMPLE_CODE = null;

	/**
	 * The real plugin store, assigned in init; it is only written in performOk.
	 */
	private IPreferenceStore prefStore;
	/**
	 * Scratch copy of the settings. Each chromacode id owns four keys: the id itself (foreground),
	 * id_BACKGROUND, id_BACKGROUND_USE_DEFAULT and id_FONTSTYLE.
	 */
	IPreferenceStore tmpPS;

	// GUI
	List ElementList;
	ColorButton cButton;
	ColorButton cBGButton;
	Button useBGColor;
	Button boldButton;
	Button italicButton;
	SourceViewer m_viewer;
	ProCodeScanner m_scanner;
	ProColorProvider m_provider;
	StyledText text;

	/**
	 * The editor instance is created only so its preference store can supply the editor background
	 * color.
	 */
	private ProEditor editor = new ProEditor();
	private IPreferenceStore editorPrefStore = editor.getPrefStore();
	private Button defButton;
	/**
	 * Starts as UNKNOWN, so the first updateColorsForBackgroundChange call never takes its early
	 * return and always fills tmpPS.
	 */
	private BACKGROUND lastBackground = BACKGROUND.UNKNOWN;

	/**
	 * Constructor
	 */
	public SyntaxColorPrefPage()
	{
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param title
	 */
	public SyntaxColorPrefPage(String title)
	{
		super(title);
	}

	/**
	 * Constructor
	 * 
	 * @param title
	 * @param image
	 */
	public SyntaxColorPrefPage(String title, ImageDescriptor image)
	{
		super(title, image);
	}

	/**
	 * Override inherited method
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		Composite base = new Composite(parent,SWT.NONE);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(),
			"com.cyroro.idldt.core.ui.preferences_syntax_color"); //$NON-NLS-1$

		//GridLayout
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		base.setLayout(gridLayout);

		// Elements list
		Label eLabel = new Label(base, SWT.NONE);
		eLabel.setText(Messages.SyntaxColorPrefPage_Element);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;
		eLabel.setLayoutData(data);
		ElementList = new List( base, SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL );
		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		ElementList.setLayoutData(data);

		// Add the list items
		String[] colorNames = UIPreferenceManager.getChromacodeNames();
		// List positions must match the positions in getChromacodeIds(), because
		// getCurrentSelectionId maps the selection index straight into that array.
		for ( int i=0; i<colorNames.length; i++)
		{
			ElementList.add(colorNames[i]);
		}
		ElementList.addListener(SWT.Selection, new ElementListListener());
		ElementList.addKeyListener(new ElementListKeyListener());

		// Create a preference store to handle the color and font attributes
		tmpPS = new PreferenceStore();
		
		// Set the correct background based on the current background color
		RGB currentColor = PreferenceConverter.getColor(editorPrefStore, AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND);
		// tmpPS has to exist and be filled before ProColorProvider is built from it further down,
		// so the first preview already reads real values.
		PreferenceConverter.setValue(tmpPS, AbstractTextEditor.PREFERENCE_COLOR_BACKGROUND, currentColor);
		
		updateColorsForBackgroundChange();

		Composite colBase = new Composite(base,SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		colBase.setLayout(gridLayout);
		data = new GridData();
		data.verticalAlignment = SWT.TOP;
		data.horizontalAlignment = GridData.FILL;
		colBase.setLayoutData(data);

		Composite rowBase = new Composite(colBase,SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		rowBase.setLayout(gridLayout);
		
		Label label = new Label( rowBase, SWT.CENTER );
		label.setText( Messages.SyntaxColorPrefPage_Color );
		cButton = new ColorButton( rowBase, SWT.CENTER );
		// Stays disabled until an element is selected. The empty suffix makes this button write
		// the element's plain id key.
		cButton.setEnabled(false);
		cButton.setColor(128,128,128);		// gray is the default color
		cButton.addListener(SWT.Selection, new ColorButtonListener("",cButton));
		
		// BG Color Button
		Label bgLabel = new Label( rowBase, SWT.CENTER );
		bgLabel.setText( Messages.PrefPage_BackgroundColor );
		cBGButton = new ColorButton( rowBase, SWT.CENTER );
		// Enabled only while "use editor background" is unchecked for the selected element; see
		// ElementListListener.
		cBGButton.setEnabled(false);
		cBGButton.setColor(128,128,128);		// gray is the default color
		cBGButton.addListener(SWT.Selection, new ColorButtonListener("_BACKGROUND", cBGButton));
		
		// Use Editor Background Color Checkbox
		Composite bgBase = new Composite(rowBase,SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		bgBase.setLayout(gridLayout);
		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;
		bgBase.setLayoutData(data);
		
		useBGColor = new Button(bgBase, SWT.CHECK);
		useBGColor.setText(Messages.SyntaxColorPrefPage_UseEditorBackgroundColor);
		useBGColor.setEnabled(false);
		useBGColor.addListener(SWT.Selection, new UseBGButtonListener());

		// Font style buttons composite
		Composite ButtonBase = new Composite(colBase,SWT.NONE);
		FillLayout fillLayout = new FillLayout();
		fillLayout.type = SWT.VERTICAL;
		fillLayout.marginHeight = 0;
		fillLayout.marginWidth = 0;
		fillLayout.spacing = 2;
		ButtonBase.setLayout(fillLayout);

		boldButton = new Button( ButtonBase, SWT.CHECK );
		boldButton.setText( Messages.SyntaxColorPrefPage_Bold );
		italicButton = new Button( ButtonBase, SWT.CHECK );
		italicButton.setText( Messages.SyntaxColorPrefPage_Italic );
		boldButton.setEnabled(false);
		italicButton.setEnabled(false);
		boldButton.addListener(SWT.Selection, new FontButtonListener());
		// Both checkboxes share one listener type, because it rebuilds the whole style bitmask
		// from both selections on every click.
		italicButton.addListener(SWT.Selection, new FontButtonListener());
		
		// Editor background preference item
		Composite editorBGbase = new Composite(base,SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		editorBGbase.setLayout(gridLayout);
		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;
		editorBGbase.setLayoutData(data);

		// Preview Label
		Label pLabel = new Label(base, SWT.NONE);
		pLabel.setText(Messages.SyntaxColorPrefPage_Preview);
		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;
		pLabel.setLayoutData(data);
		
		// Preview
		m_viewer = new SourceViewer( base, null, SWT.BORDER|SWT.V_SCROLL );
		m_viewer.setDocument( new Document() );
		
		// The provider reads tmpPS rather than the real store, which is what makes unsaved edits
		// visible in the preview.
		m_provider = new ProColorProvider(tmpPS);
		m_scanner = new ProCodeScanner( m_provider );
		
		SourceViewerConfiguration m_sourceViewerConfig = new SyntaxColorSourceViewerConfiguration( m_scanner );
		m_viewer.configure( m_sourceViewerConfig );

		text = m_viewer.getTextWidget();
		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.verticalAlignment = GridData.FILL;
		text.setFont(JFaceResources.getTextFont());
		text.setBackground(ElementList.getBackground());
		
		// Compute the height hint for at least 9 lines
		GC gc = new GC(text);
	    gc.setFont(text.getFont());
	    FontMetrics fontMetrics = gc.getFontMetrics();
	    gc.dispose();
	    data.heightHint = 9 * fontMetrics.getHeight();
	    text.setLayoutData(data);
		// Needs SAMPLE_CODE to be non-null, which init guarantees by calling initSampleCode.
		setPreviewText(text);
		
		// Hidden default button of the shell
		defButton = new Button(base, SWT.NONE);
		defButton.setSize(1, 1);
		defButton.setVisible(false);
		defButton.getShell().setDefaultButton(defButton);
		
		applyDialogFont( base );
		
		// The refresh runs later on the UI thread, after the widget tree built here is complete.
		updatePreview();

		return base;
	}

	/**
	 * Initializes a global string buffer corresponding to example code in the preview window
	 */
	private void initSampleCode()
	{
		// Any earlier successful load, or the fallback, is kept for the life of the class.
		if ( SAMPLE_CODE != null )
		{
			return;
		}

		Bundle bundle = Platform.getBundle("com.cyroro.idldt.core.ui"); //$NON-NLS-1$
		// FileLocator substitutes the $nl$ segment with locale-specific directories, so a
		// translated sample can be found before the default one.
		IPath path = new Path("$nl$/templates/syntaxcolor_samplecode.pro"); //$NON-NLS-1$
		URL url = FileLocator.find(bundle, path, null);
		
		if ( url != null )
		{
			StringBuffer sb = new StringBuffer();
			try
			{
				InputStream stream = url.openStream();
				// Decodes the file as UTF-8. Each line is re-terminated with '\n', so CRLF files
				// reach the preview with LF endings.
				InputStreamReader isr = new InputStreamReader(stream, "UTF8"); //$NON-NLS-1$
		        LineNumberReader lnr = new LineNumberReader(isr);
		        for(;;)
		        {
		            String line = lnr.readLine();
		            if(line == null) break;
		            sb.append(line);
		            sb.append('\n');
		        }
		        lnr.close();
		        isr.close();
		        stream.close();
			}
			catch(IOException e)
			{
			}
	        
			// An empty file counts as missing, so the fallback below is used.
			if ( sb.length() > 0)
			{
				SAMPLE_CODE = sb.toString();
			}
		}

		if ( SAMPLE_CODE == null )
		{
			// Minimal fallback used when the template is absent or yields no text.
			SAMPLE_CODE = "pro test\nend\n"; //$NON-NLS-1$
		}
	}

	/**
	 * Override inherited method
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench)
	{
		// The workbench calls init before createContents, so prefStore is set by the time
		// updateColorsForBackgroundChange reads it.
		prefStore = UIPreferenceManager.getPreferenceStore();
		initSampleCode();
	}

	@Override
	public void dispose()
	{
		// The provider is null if createContents never ran. When it exists, this page created it,
		// so this page disposes it.
		if ( m_provider != null )
		{
			m_provider.dispose();
		}
		super.dispose();
	}

	/**
	 * Convenience method
	 * 
	 * @return the correct ID for the current selection
	 */
	String getCurrentSelectionId()
	{
		// getSelectionIndex returns -1 when nothing is selected, which maps to the empty string.
		// Listeners treat an empty id as "no selection".
		int currentSelection = ElementList.getSelectionIndex();
		String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();
		if ( currentSelection >= 0 )
		{
			return chromacodeIds[currentSelection];
		}
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Change the color profile to the new background
	 * 
	 * Resets the defaults of the temporary store for the current theme and copies the
	 * current values into it. Does nothing if the theme has not changed since the last call.
	 */
	void updateColorsForBackgroundChange()
	{
		boolean usingDarkTheme = IDLConsole.isDarkTheme();
		final BACKGROUND currentBackground = (usingDarkTheme) ? BACKGROUND.DARK : BACKGROUND.LIGHT;
		// The early return means tmpPS is rebuilt only when the theme flips. A flip replaces any
		// unapplied edits in tmpPS with the values from prefStore.
		if ( lastBackground == currentBackground )
		{
			return;
		}
		lastBackground = currentBackground;
		
		// Set background
		if (text != null)
		{
			text.setBackground(ElementList.getBackground());
		}
		
		String[] colorNames = UIPreferenceManager.getChromacodeNames();
		String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();
		for ( int i=0; i<colorNames.length; i++)
		{
			// Defaults come from the real store, so Restore Defaults in this page resets to the
			// same values the plugin defines.
			RGB color = PreferenceConverter.getDefaultColor(prefStore,chromacodeIds[i]);
			RGB bgColor = PreferenceConverter.getDefaultColor(prefStore,chromacodeIds[i]+"_BACKGROUND"); //$NON-NLS-1$
			boolean useBG = prefStore.getDefaultBoolean(chromacodeIds[i]+"_BACKGROUND_USE_DEFAULT"); //$NON-NLS-1$
			int style = prefStore.getDefaultInt(chromacodeIds[i]+"_FONTSTYLE"); //$NON-NLS-1$
			if (usingDarkTheme)
			{
				// On a dark theme only the foreground default is swapped. Background, use-default
				// and font-style defaults stay the same for both themes.
				color = UIPreferenceManager.DarkTheme.getDefaultColor(chromacodeIds[i]);
			}
			PreferenceConverter.setDefault(tmpPS,chromacodeIds[i],color);
			PreferenceConverter.setDefault(tmpPS,chromacodeIds[i]+"_BACKGROUND",bgColor); //$NON-NLS-1$
			tmpPS.setDefault(chromacodeIds[i]+"_BACKGROUND_USE_DEFAULT",useBG); //$NON-NLS-1$
			tmpPS.setDefault(chromacodeIds[i]+"_FONTSTYLE",style); //$NON-NLS-1$
			// Put the current values into the same ps
			useBG = prefStore.getBoolean(chromacodeIds[i]+"_BACKGROUND_USE_DEFAULT");; //$NON-NLS-1$
			style = prefStore.getInt(chromacodeIds[i]+"_FONTSTYLE");; //$NON-NLS-1$
			color = PreferenceConverter.getColor(prefStore,chromacodeIds[i]);
			bgColor = PreferenceConverter.getColor(prefStore,chromacodeIds[i]+"_BACKGROUND"); //$NON-NLS-1$
			PreferenceConverter.setValue(tmpPS,chromacodeIds[i],color);
			PreferenceConverter.setValue(tmpPS,chromacodeIds[i]+"_BACKGROUND",bgColor); //$NON-NLS-1$
			tmpPS.setValue(chromacodeIds[i]+"_BACKGROUND_USE_DEFAULT",useBG); //$NON-NLS-1$
			tmpPS.setValue(chromacodeIds[i]+"_FONTSTYLE",style); //$NON-NLS-1$
		}
	}

	/**
	 * Runnable to update the preview
	 */
	void updatePreview()
	{
		// Redraw the preview window
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				text.setBackground(ElementList.getBackground());
				// Checks the theme on every refresh. If the theme changed, tmpPS is reloaded
				// before the scanner reads its colors again.
				updateColorsForBackgroundChange();	// Handles the theme change
	    		// The scanner rebuilds its token attributes from the provider, and invalidating
	    		// the presentation forces the viewer to re-color the text with them.
	    		m_scanner.updateTokens();
	    		m_viewer.invalidateTextPresentation();
	    		text.redraw();
	    		text.update();
	    		m_viewer.refresh();
			}
		});
	}

	/**
	 * Override inherited method
	 * 
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	@Override
	public boolean performOk()
	{
		// All four keys of every element are copied, including ones left at their defaults, so the
		// real store ends up mirroring tmpPS completely.
		String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();
		for ( int i=0; i<chromacodeIds.length; i++)
		{
			RGB color = PreferenceConverter.getColor(tmpPS,chromacodeIds[i]);
			RGB bgColor = PreferenceConverter.getColor(tmpPS,chromacodeIds[i]+"_BACKGROUND"); //$NON-NLS-1$
			boolean useDefault = tmpPS.getBoolean(chromacodeIds[i]+"_BACKGROUND_USE_DEFAULT"); //$NON-NLS-1$
			int style = tmpPS.getInt(chromacodeIds[i]+"_FONTSTYLE"); //$NON-NLS-1$

			PreferenceConverter.setValue(prefStore,chromacodeIds[i],color);
			PreferenceConverter.setValue(prefStore,chromacodeIds[i]+"_BACKGROUND",bgColor); //$NON-NLS-1$
			prefStore.setValue(chromacodeIds[i]+"_BACKGROUND_USE_DEFAULT",useDefault); //$NON-NLS-1$
			prefStore.setValue(chromacodeIds[i]+"_FONTSTYLE",style); //$NON-NLS-1$
		}

		// Update the existing editors
		ProCodeScanner scanner = ProEditorServices.getProCodeScanner();
		
		// When no shared scanner is available, the token update is skipped and only the editor
		// refresh runs.
		if ( scanner != null )
		{
			scanner.updateTokens();
		}
		// Explicitly call each editor
		ProEditorUtilities.refreshEditors();

		// Save the preferences
		UIPlugin.getDefault().savePluginPreferences();

		return true;
	}

	/**
	 * Override inherited methods
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults()
	{
		// Update the preference store with the proper values
		String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();
		for ( int i=0; i<chromacodeIds.length; i++)
		{
			// Resets only tmpPS, to the theme-specific defaults installed by
			// updateColorsForBackgroundChange. The real store is unchanged until performOk.
			tmpPS.setToDefault(chromacodeIds[i]);
			tmpPS.setToDefault(chromacodeIds[i]+"_BACKGROUND"); //$NON-NLS-1$
			tmpPS.setToDefault(chromacodeIds[i]+"_BACKGROUND_USE_DEFAULT"); //$NON-NLS-1$
			tmpPS.setToDefault(chromacodeIds[i]+"_FONTSTYLE"); //$NON-NLS-1$
		}

		// Update the display components
		new ElementListListener().handleEvent(new Event());
		text.setBackground(ElementList.getBackground());

		// Redraw and update the preview window
		updatePreview();
	}

	/**
	 * Convenience method
	 * 
	 * @param styledText
	 */
	private void setPreviewText(final StyledText styledText)
	{
		styledText.setText(SAMPLE_CODE);
		
		// Update the preview window
		updatePreview();
	}

	/**
	 * Class to handle the action events for the Element List list box
	 */
	class ElementListListener implements Listener
	{
		/**
		 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
		 */
		public void handleEvent(Event event)
		{
			// Enable/Disable the color, fontstyle and background button
			String id = getCurrentSelectionId();
			// A non-empty id enables the editing controls. The background button is disabled first
			// and re-enabled below only when the element does not use the editor background.
			cButton.setEnabled(id.length() > 0);
			useBGColor.setEnabled(id.length() > 0);
			cBGButton.setEnabled(false);
			boldButton.setEnabled(id.length() > 0);
			italicButton.setEnabled(id.length() > 0);

			if ( id.length() > 0 )
			{
				RGB color = PreferenceConverter.getColor(tmpPS,id);	
				RGB bgColor = PreferenceConverter.getColor(tmpPS,id+"_BACKGROUND"); //$NON-NLS-1$
				boolean useDefault = tmpPS.getBoolean(id+"_BACKGROUND_USE_DEFAULT"); //$NON-NLS-1$
				int style = tmpPS.getInt(id+"_FONTSTYLE"); //$NON-NLS-1$
	
				cButton.setColor(color);
				useBGColor.setSelection(useDefault);
				cBGButton.setColor(bgColor);
				cBGButton.setEnabled(!useDefault);
				// The stored style is an SWT bitmask. For example, SWT.BOLD | SWT.ITALIC checks
				// both boxes, and 0 clears both.
				boldButton.setSelection((style&SWT.BOLD) != 0);
				italicButton.setSelection((style&SWT.ITALIC) != 0);
			}
			else
			{
				// With no selection the foreground swatch goes back to gray. The background swatch
				// and checkbox keep their previous state but stay disabled.
				cButton.setColor(128,128,128);
				boldButton.setSelection(false);
				italicButton.setSelection(false);
			}
		}
	} 

	/**
	 * Class to handle key events
	 */
	class ElementListKeyListener extends KeyAdapter
	{
		@Override
		public void keyPressed( KeyEvent e )
		{
			// Enter on the list opens the foreground color dialog for the selected element, just
			// as a click on the color button does.
			if ( e.character == SWT.CR )
			{
				new ColorButtonListener("",cButton).handleEvent(new Event()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Class to handle the action events for the color button
	 */
	private class ColorButtonListener implements Listener
	{
		private String m_suffix;
		private ColorButton colButton;
		
		/**
		 * The suffix is appended to the selected element's id to form the tmpPS key. For example,
		 * id X with suffix _BACKGROUND writes X_BACKGROUND.
		 */
		public ColorButtonListener(String idSuffix, ColorButton cButtonIn)
		{
			m_suffix = idSuffix;
			colButton = cButtonIn;
		}
		
		public void handleEvent(Event event)
		{
			ColorDialog clrDlg = new ColorDialog(colButton.getShell());
			// The dialog opens at the button's current color. open returns null on Cancel, in
			// which case neither the swatch nor tmpPS changes.
			clrDlg.setRGB(colButton.getRGB());
			RGB rgb = clrDlg.open();
			if (rgb != null)
			{
				colButton.setColor(rgb);
				PreferenceConverter.setValue(tmpPS,getCurrentSelectionId()+m_suffix,rgb);
				updatePreview();
			}
		}
	}

	/**
	 * Class to handle the action events for the use editor background checkbox
	 */
	class UseBGButtonListener implements Listener
	{
		public void handleEvent(Event event)
		{
			// Checked means the element uses the editor background, so its own background color
			// button is disabled.
			boolean useDefault = useBGColor.getSelection();
			cBGButton.setEnabled(!useDefault);
			tmpPS.setValue(getCurrentSelectionId()+"_BACKGROUND_USE_DEFAULT",useDefault); //$NON-NLS-1$
			updatePreview();
		}
	}

	/**
	 * Class to handle the action events for the font buttons
	 */
	class FontButtonListener implements Listener
	{
		public void handleEvent(Event event)
		{
			// For example, bold alone gives SWT.BOLD, both boxes give SWT.BOLD | SWT.ITALIC, and
			// neither gives 0 (normal text).
			int style = (boldButton.getSelection()?SWT.BOLD:0) | (italicButton.getSelection()?SWT.ITALIC:0);
			tmpPS.setValue(getCurrentSelectionId()+"_FONTSTYLE",style); //$NON-NLS-1$
			updatePreview();
		}
	}
}
