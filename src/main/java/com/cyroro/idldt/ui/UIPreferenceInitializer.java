/*
 * Registers the default values of the UI plug-in's preference store: per-id syntax colours with
 * background, use-default flag and font style, then editor, layout, occurrence, doc, formatter and
 * command-line settings, then IDL_ keys recorded with UIPreferenceManager. Each of the three
 * groups has a boolean marker key; while that marker reads false its keys are reset to their
 * defaults and the marker is set, so the reset happens once per store. A workbench theme listener
 * calls runThemeChanger, which replaces the colour defaults on the UI thread and, if the user kept
 * the previous defaults, moves the current colours to the new ones too.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.console.IDLConsole;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProEditorServices;
import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;

import java.util.ArrayList;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.IThemeManager;

/**
 * Initialize all the default values for the preferences in the UI plug-in.
 * 
 */
public class UIPreferenceInitializer extends AbstractPreferenceInitializer 
{
	/**
	 * Each overload first records the name with UIPreferenceManager, so that the IDL_VALUES block
	 * at the end of initializeDefaultPreferences can reset it without a second hand-kept list. The
	 * value's Java type picks the overload and with it the stored default type.
	 */
	private void setIDLDefault(String name, boolean value) {
		UIPreferenceManager.addIDLPreference(name);
		UIPreferenceManager.getPreferenceStore().setDefault(name, value);
	}
	private void setIDLDefault(String name, String value) {
		UIPreferenceManager.addIDLPreference(name);
		UIPreferenceManager.getPreferenceStore().setDefault(name, value);
	}
	private void setIDLDefault(String name, long value) {
		UIPreferenceManager.addIDLPreference(name);
		UIPreferenceManager.getPreferenceStore().setDefault(name, value);
	}

	
	/**
	 * Compares each chromacode id's current colour with its registered default and returns false
	 * at the first mismatch. An empty id array gives true. The answer depends on which defaults
	 * are registered when it runs, so it must run before those defaults are replaced.
	 */
	boolean defaultIDLSyntaxColors(){
		final String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();
		final IPreferenceStore prefStore = UIPreferenceManager.getPreferenceStore();
		for(int i=0;i<chromacodeIds.length;i++) {
			RGB rgb = PreferenceConverter.getColor(prefStore, chromacodeIds[i]);
			RGB rgbDefault = PreferenceConverter.getDefaultColor(prefStore, chromacodeIds[i]);
			if (!rgb.equals(rgbDefault)) {
				return false;
			}
		}
		return true;
	}
	
	
	
	/**
	 * Pairs ids and colours by index, so getChromacodeColors must return at least as many entries
	 * as getChromacodeIds or the loop throws. The store is saved straight after, so the new
	 * defaults persist.
	 */
	void defineTheDefaultColors(){
		final String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();
		final IPreferenceStore prefStore = UIPreferenceManager.getPreferenceStore();		
		final RGB[] colors = UIPreferenceManager.getChromacodeColors();
		for(int i=0;i<chromacodeIds.length;i++) {
			PreferenceConverter.setDefault(prefStore, chromacodeIds[i], colors[i]);	
		}
		UIPlugin.getDefault().savePluginPreferences();		
	}
	
	public void runThemeChanger()
	{
     // Work is queued on the display thread because editors and other listeners react to these
     // colour changes and may touch widgets.
     PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){

		@Override
		public void run() {
			// Evaluated before defineTheDefaultColors: once the defaults are replaced, a user who
			// had kept the old defaults would no longer match and would look customised.
			final boolean userCustomizedColors = !defaultIDLSyntaxColors();
			IDLConsole.resetTheme();
			
			// Defaults are replaced even for users with custom colours, so restoring defaults
			// later gives the current theme's colours.
			defineTheDefaultColors();
			
			//because all of the editors and other bits listen to these, this should be 			
			//the UI thread (and in general listeners might need to know this)
			//thus define the colors also in the UI thread
			// if the user has customized their colors, we ignore theme.
			if(userCustomizedColors)
				return;


			final String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();
			final RGB[] colors = UIPreferenceManager.getChromacodeColors();
			final IPreferenceStore prefStore = UIPreferenceManager.getPreferenceStore();						 

			// Only reached when every colour matched its old default; the current values follow
			// the new defaults.
			for(int i=0;i<chromacodeIds.length;i++) {
				PreferenceConverter.setValue(prefStore, chromacodeIds[i], colors[i]);					
			}
			UIPlugin.getDefault().savePluginPreferences();
			
			// The scanner can be null, for example before any editor has created one; otherwise
			// its tokens are rebuilt so they use the new colours.
			ProCodeScanner scanner = ProEditorServices.getProCodeScanner();
			if(scanner != null)
				scanner.updateTokens();

			ProEditorUtilities.refreshEditors();	
			
			}});		
	}

	/**
	 * Only a change of the INFORMATION_BACKGROUND property, matched without regard to case,
	 * triggers the colour update; other theme properties are ignored.
	 */
	private void listenForThemeChanges(){		
			IThemeManager m = PlatformUI.getWorkbench().getThemeManager();
			m.addPropertyChangeListener(new IPropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					if(event.getProperty().equalsIgnoreCase("org.eclipse.ui.workbench.INFORMATION_BACKGROUND"))
						runThemeChanger();
				}
			});			
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
	 * initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() 
	{
		// The listener is attached before any default is set, so it is added once for each call of
		// this method.
		listenForThemeChanges();
		IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
		final String[] chromacodeIds = UIPreferenceManager.getChromacodeIds();
		final RGB[] rgb = UIPreferenceManager.getChromacodeColors();
		final int[] styles = UIPreferenceManager.getChromacodeStyles();
		final RGB bgColor = UIPreferenceManager.getDefaultBackgroundColor();
		
		// MANAGE THE CONSOLE OUTPUT SIZE
		IPreferenceStore ds = DebugUIPlugin.getDefault().getPreferenceStore();
		// These two keys are written to the debug UI plug-in's store, not this plug-in's, and set
		// the console output limits, with the high mark above the low mark.
		ds.setDefault("Console.lowWaterMark", 120000);
		ds.setDefault("Console.highWaterMark", 140000);
		
		//add the global default values for the color prefs
		for(int i=0;i<chromacodeIds.length;i++) {
			// Every chromacode id gets four keys: the bare id for its colour, and the suffixes
			// _BACKGROUND, _BACKGROUND_USE_DEFAULT and _FONTSTYLE. The rgb and styles arrays are
			// indexed in step with the id array.
			PreferenceConverter.setDefault(ps, chromacodeIds[i], rgb[i]);			    
			PreferenceConverter.setDefault(ps, 
										   chromacodeIds[i] + 
										   "_BACKGROUND", 
										   bgColor);			    
			ps.setDefault(chromacodeIds[i] +
						  "_BACKGROUND_USE_DEFAULT", true);
			ps.setDefault(chromacodeIds[i] + "_FONTSTYLE", styles[i]);
		}
				
		// If the preferences have NOT been initialized, then 
		// we want to reset them to their defaults.
		final String defChromacodePref = "CHROMACODING_VALUES"; 
		// An unset boolean key reads as false, so on a fresh store every chromacode key is reset
		// to its default here; the marker is then set so later starts keep the user's values.
		if(!ps.getBoolean(defChromacodePref)){					
			for(int i=0;i<chromacodeIds.length;i++) {
				ps.setToDefault(chromacodeIds[i]);
				ps.setToDefault(chromacodeIds[i] + "_BACKGROUND");
				ps.setToDefault(chromacodeIds[i] + "_BACKGROUND_USE_DEFAULT");
				ps.setToDefault(chromacodeIds[i] + "_FONTSTYLE");			
			}
			ps.setValue(defChromacodePref, true);
		}
					
		// INITIALIZE THE IDL EDITOR DEFAULT VALUES
		
		// local references for editor preference store
		final IPreferenceStore editorPrefStore = (new ProEditor()).getPrefStore();

		// Bracket matching lives in the store returned by a ProEditor instance, which is why it is
		// reset through editorPrefStore and not ps.
		editorPrefStore.setDefault("matchingBrackets",true);
		PreferenceConverter.setDefault(editorPrefStore,"matchingBracketsColor",new RGB(255,0,0));
		ps.setDefault("IDLDT_AUTO_CLOSE_CODE_BLOCKS", true);
		ps.setDefault("IDLDT_AUTO_INDENT", true);
		ps.setDefault("IDLDT_TAB_WIDTH", 2);
		ps.setDefault("IDLDT_SPACES_FOR_TABS", true);
		ps.setDefault("IDLDT_TASK_TAG_HIGH","FIXME");
		ps.setDefault("IDLDT_TASK_TAG_NORMAL","TODO");
		ps.setDefault("IDLDT_TASK_TAG_LOW","XXX");
		ps.setDefault("IDLDT_EDIT_CWD", false);
		ps.setDefault("IDLDT_ENABLE_CODE_FOLDING", true);
		ps.setDefault("IDLDT_AUTOVIS_IMAGES_ON_OPEN", true);
		ps.setDefault("IDLDT_PATH_COLLISION_WARNINGS",true);
		
		// VIS MANAGER DEFAULT VALUES
		ps.setDefault("IDLDT_VISMGR_LAYOUT_PALETE_SIDE",0);
		ps.setDefault("IDLDT_VISMGR_LAYOUT_FULL", false);
		ps.setDefault("IDLDT_VISMGR_showing_KEYWORDS", true);
		
		// MARK OCCURRENCES
		ps.setDefault("IDLDT_MARK_OCCURRENCES", true);
		ps.setDefault("IDLDT_MARK_OCCURRENCES_WHILE_TYPING", true);
		
		//IDLDOC PREFERENCES
		ps.setDefault("IDLDT_IDLDOC_ROUTINE_POSITION", "above");
		ps.setDefault("IDLDT_IDLDOC_ROUTINE_TEMPLATE", "default");
		ps.setDefault("IDLDT_IDLDOC_FILE_TEMPLATE", "default");

		// VALUES FOR THE FORMATTING PROVIDER
		// auto completion and formatter preferences
		ps.setDefault("IDLDT_RESERVED_WORD_FORMATTING",0);
		ps.setDefault("IDLDT_SYSTEM_ROUTINE_FORMATTING",0);
		ps.setDefault("IDLDT_USER_ROUTINE_FORMATTING",0);
		ps.setDefault("IDLDT_STRUCT_FIELD_FORMATTING",0);
		ps.setDefault("IDLDT_STRUCTURE_FORMATTING",0);
		ps.setDefault("IDLDT_SYSVAR_FORMATTING",0);
		ps.setDefault("IDLDT_KEYWORD_FORMATTING",0);
		ps.setDefault("IDLDT_IDLDOC_FORMATTING",0);

        // defaults for IDL command line
		ps.setDefault("IDLDT_COMMAND_LINE_ENABLE_COLORING", true);
		ps.setDefault("IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR", true);
        
		//initialize the default background to that of the OS
		final Color[] c = new Color[1];
		// syncExec blocks until the UI thread has read the system colour; the one-element array
		// lets the inner Runnable hand the Color back, because it can only capture final locals.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable(){
			public void run() {
				c[0] = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
			}});
		Color background = c[0];
		// Only the RGB is stored, so the Color from getSystemColor is needed just for this call.
		PreferenceConverter.setDefault(ps, "IDLDT_COMMAND_LINE_BACKGROUND_COLOR", background.getRGB());

        ps.setDefault("IDLDT_COMMAND_LINE_CONFIRM_RESET",true);
        ps.setDefault("IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET",true);
		

		// If the ProDE Preferences have NOT been initialized, then we want to reset them
		// to their defaults.
		final String defDEPref = "IDLDT_VALUES"; 
		// Same once-only reset as the chromacode block. This list is kept by hand: a key given a
		// default above but not listed here is not reset when the marker is false.
		if(!ps.getBoolean(defDEPref)){
										
			// Reset all of the setting back to the default values for the new configuration
			editorPrefStore.setToDefault("matchingBrackets");
			editorPrefStore.setToDefault("matchingBracketsColor");
			ps.setToDefault("IDLDT_AUTO_CLOSE_CODE_BLOCKS");
			ps.setToDefault("IDLDT_AUTO_INDENT");
			ps.setToDefault("IDLDT_TAB_WIDTH");
			ps.setToDefault("IDLDT_SPACES_FOR_TABS");
			ps.setToDefault("IDLDT_TASK_TAG_HIGH");
			ps.setToDefault("IDLDT_TASK_TAG_NORMAL");
			ps.setToDefault("IDLDT_TASK_TAG_LOW");
			ps.setToDefault("IDLDT_EDIT_CWD");
			ps.setToDefault("IDLDT_ENABLE_CODE_FOLDING");
			ps.setToDefault("IDLDT_AUTOVIS_IMAGES_ON_OPEN");
			ps.setToDefault("IDLDT_PATH_COLLISION_WARNINGS");

			// Layout preferences
			ps.setToDefault("IDLDT_VISMGR_LAYOUT_PALETE_SIDE");
			ps.setToDefault("IDLDT_VISMGR_LAYOUT_FULL");
			ps.setToDefault("IDLDT_VISMGR_showing_KEYWORDS");
			
			// Mark Occurrences
			ps.setToDefault("IDLDT_MARK_OCCURRENCES");
			ps.setToDefault("IDLDT_MARK_OCCURRENCES_WHILE_TYPING");
			
			//IDLDOC Preferences
			ps.setToDefault("IDLDT_IDLDOC_ROUTINE_POSITION");
			ps.setToDefault("IDLDT_IDLDOC_ROUTINE_TEMPLATE");			
			ps.setToDefault("IDLDT_IDLDOC_FILE_TEMPLATE");						
			
			// Formatter options
			ps.setToDefault("IDLDT_RESERVED_WORD_FORMATTING");
			ps.setToDefault("IDLDT_SYSTEM_ROUTINE_FORMATTING");
			ps.setToDefault("IDLDT_USER_ROUTINE_FORMATTING");
			ps.setToDefault("IDLDT_STRUCT_FIELD_FORMATTING");
			ps.setToDefault("IDLDT_STRUCTURE_FORMATTING");
			ps.setToDefault("IDLDT_SYSVAR_FORMATTING");
			ps.setToDefault("IDLDT_KEYWORD_FORMATTING");
			ps.setToDefault("IDLDT_IDLDOC_FORMATTING");

			//command line console defaults
			ps.setToDefault("IDLDT_COMMAND_LINE_ENABLE_COLORING");
			ps.setToDefault("IDLDT_COMMAND_LINE_BACKGROUND_COLOR");
			ps.setToDefault("IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR");
			ps.setToDefault("IDLDT_COMMAND_LINE_CONFIRM_RESET");
			ps.setToDefault("IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET");
			
			ps.setValue(defDEPref, true);
		}
		
		// The l suffix selects the long overload, so these defaults are stored as long values, not
		// int.
		setIDLDefault("IDL_CPU_TPOOL_MAX_ELTS", 0l);
		setIDLDefault("IDL_CPU_TPOOL_MIN_ELTS", 100000l);		
		setIDLDefault("IDL_CPU_TPOOL_NTHREADS", 0l);
		setIDLDefault("IDL_DATAFILE_USER_COMMENTS", true);
		setIDLDefault("IDL_DEVICE", "");
		setIDLDefault("IDL_DLM_PATH", "<IDL_DEFAULT>");
		setIDLDefault("IDL_EXCEPT", 1l);
		setIDLDefault("IDL_GR_TILECACHESIZE", 512l);
		setIDLDefault("IDL_GR_TTCACHESIZE", 256l);
		setIDLDefault("IDL_GR_WIN_HEIGHT", 512l);
		setIDLDefault("IDL_GR_WIN_LAYOUT", 0l);
		setIDLDefault("IDL_GR_WIN_ONTOP", true);
		setIDLDefault("IDL_GR_WIN_QSCREEN", true);
		setIDLDefault("IDL_GR_WIN_RENDERER", 0l);
		setIDLDefault("IDL_GR_WIN_RETAIN", 1l);
		setIDLDefault("IDL_GR_WIN_WIDTH", 640l);
		setIDLDefault("IDL_GR_X_HEIGHT", 512l);
		setIDLDefault("IDL_GR_X_ONTOP", true);
		setIDLDefault("IDL_GR_X_QSCREEN", true);
		setIDLDefault("IDL_GR_X_RENDERER", 0l);
		setIDLDefault("IDL_GR_X_RETAIN", 1l);
		setIDLDefault("IDL_GR_X_WIDTH", 640l);
		setIDLDefault("IDL_HELP_PATH", "<IDL_DEFAULT>");
		setIDLDefault("IDL_MAKE_DLL_COMPILE_DIRECTORY", "");
		setIDLDefault("IDL_MSG_PREFIX", "% ");
		setIDLDefault("IDL_PACKAGE_PATH", "<IDL_DEFAULT>");
		setIDLDefault("IDL_PATH", "<IDL_DEFAULT>");
		setIDLDefault("IDL_PATH_CACHE_DISABLE", false);		
		setIDLDefault("IDL_PROMPT", "IDL> ");
		setIDLDefault("IDL_QUIET", false);
		setIDLDefault("IDL_RBUF_PERSIST", true);
		setIDLDefault("IDL_RBUF_SIZE", 500l);
		setIDLDefault("IDL_START_DIR", "");	
		setIDLDefault("IDL_STARTUP", "");
		setIDLDefault("IDL_THEME", 0l);
		setIDLDefault("IDL_TMPDIR", "");
		setIDLDefault("IDL_UPDATE_CHECK", true);		
		
		final String defIDLPref = "IDL_VALUES";
		// The loop walks every name recorded by setIDLDefault, so each IDL_ key set above is reset
		// without being listed again.
		if(!ps.getBoolean(defIDLPref)){
			//reset all registered IDL preferences to their defaults.
			ArrayList <String> prefs = UIPreferenceManager.getIDLPreferences();						
			for(String pref : prefs){
				ps.setToDefault(pref);
			}			
			ps.setValue(defIDLPref, true);
		}
		
	}
}
