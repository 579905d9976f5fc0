/*
 * Holds the preference-store key names, a shared list of registered preference names, and the
 * default syntax-coloring setup for IDL source tokens. The colors table is the single source for
 * the syntax-coloring lookups. The ids, names, colors and styles lookups each return arrays in the
 * table's row order, so index i means the same token in all four. Colors come from the table's RGB
 * columns in the normal theme and from the DarkTheme map when the console reports a dark theme.
 * Styles always come from the table's bold and italic columns.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.console.IDLConsole;
import com.cyroro.idldt.preferences.IDLCorePreferences;
import com.cyroro.idldt.proeditor.pro.ProToken;
import com.cyroro.idldt.util.PlatformSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * Preference manager for IDL Toolkit
 */
public class UIPreferenceManager{
	/**
	 * One IDLCorePreferences instance is created when the class loads and shared through
	 * getIDLPreferenceObject.
	 */
	static IDLCorePreferences m_IDLPref = new IDLCorePreferences();
	
	/**
	 * The constants below are the key strings under which each setting is read from and written to
	 * the preference store.
	 */
	public final static String IDLDT_SPACES_FOR_TABS               = "IDLDT_SPACES_FOR_TABS";
	public final static String IDLDT_AUTO_CLOSE_CODE_BLOCKS        = "IDLDT_AUTO_CLOSE_CODE_BLOCKS"; //$NON-NLS-1$
	public final static String IDLDT_AUTO_INDENT                   = "IDLDT_AUTO_INDENT"; //$NON-NLS-1$
	public final static String IDLDT_TAB_WIDTH                     = "IDLDT_TAB_WIDTH"; //$NON-NLS-1$
	public final static String IDLDT_RESERVED_WORD_FORMATTING      = "IDLDT_RESERVED_WORD_FORMATTING"; //$NON-NLS-1$
	public final static String IDLDT_SYSTEM_ROUTINE_FORMATTING     = "IDLDT_SYSTEM_ROUTINE_FORMATTING"; //$NON-NLS-1$
	public final static String IDLDT_USER_ROUTINE_FORMATTING       = "IDLDT_USER_ROUTINE_FORMATTING"; //$NON-NLS-1$
	public final static String IDLDT_STRUCT_FIELD_FORMATTING       = "IDLDT_STRUCT_FIELD_FORMATTING"; //$NON-NLS-1$	
	public final static String IDLDT_STRUCTURE_FORMATTING          = "IDLDT_STRUCTURE_FORMATTING"; //$NON-NLS-1$					
	public final static String IDLDT_SYSVAR_FORMATTING             = "IDLDT_SYSVAR_FORMATTING"; //$NON-NLS-1$
	public final static String IDLDT_KEYWORD_FORMATTING            = "IDLDT_KEYWORD_FORMATTING"; //$NON-NLS-1$
	public final static String IDLDT_IDLDOC_FORMATTING             = "IDLDT_IDLDOC_FORMATTING"; //$NON-NLS-1$
	public final static String IDLDT_VISMGR_LAYOUT_PALETTE_SIDE    = "IDLDT_VISMGR_LAYOUT_PALETE_SIDE"; //$NON-NLS-1$
	public final static String IDLDT_VISMGR_LAYOUT_FULL            = "IDLDT_VISMGR_LAYOUT_FULL"; //$NON-NLS-1$
	public final static String IDLDT_VISMGR_SHOWING_KEYWORDS       = "IDLDT_VISMGR_showing_KEYWORDS"; //$NON-NLS-1$
	public final static String IDLDT_TASK_TAG_HIGH 				   = "IDLDT_TASK_TAG_HIGH"; //$NON-NLS-1$
	public final static String IDLDT_TASK_TAG_NORMAL 			   = "IDLDT_TASK_TAG_NORMAL"; //$NON-NLS-1$
	public final static String IDLDT_TASK_TAG_LOW 				   = "IDLDT_TASK_TAG_LOW"; //$NON-NLS-1$
	public final static String IDLDT_EDIT_CWD 					   = "IDLDT_EDIT_CWD"; //$NON-NLS-1$
	public final static String IDLDT_ENABLE_CODE_FOLDING		   = "IDLDT_ENABLE_CODE_FOLDING"; //$NON-NLS-1$
	public final static String IDLDT_AUTOVIS_IMAGES_ON_OPEN		   = "IDLDT_AUTOVIS_IMAGES_ON_OPEN"; //$NON-NLS-1$
	public final static String IDLDT_PATH_COLLISION_WARNINGS	   = "IDLDT_PATH_COLLISION_WARNINGS"; //$NON-NLS-1$
	public final static String IDLDT_COMPILE_ON_SAVE			   = "IDLDT_COMPILE_ON_SAVE"; //$NON-NLS-1$
	public final static String IDLDT_MARK_OCCURRENCES			   = "IDLDT_MARK_OCCURRENCES"; //$NON-NLS-1$
	public final static String IDLDT_MARK_OCCURRENCES_WHILE_TYPING = "IDLDT_MARK_OCCURRENCES_WHILE_TYPING"; //$NON-NLS-1$
	public final static String IDLDT_IDLDOC_ROUTINE_POSITION	   = "IDLDT_IDLDOC_ROUTINE_POSITION"; //$NON-NLS-1$
	public final static String IDLDT_IDLDOC_ROUTINE_TEMPLATE	   = "IDLDT_IDLDOC_ROUTINE_TEMPLATE"; //$NON-NLS-1$
	public final static String IDLDT_IDLDOC_FILE_TEMPLATE		   = "IDLDT_IDLDOC_FILE_TEMPLATE"; //$NON-NLS-1$
	public final static String IDLDT_COMMAND_LINE_ENABLE_COLORING  = "IDLDT_COMMAND_LINE_ENABLE_COLORING"; //$NON-NLS-1$
	public final static String IDLDT_COMMAND_LINE_BACKGROUND_COLOR = "IDLDT_COMMAND_LINE_BACKGROUND_COLOR"; //$NON-NLS-1$
	public final static String IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR = "IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR"; //$NON-NLS-1$
	public final static String IDLDT_COMMAND_LINE_CONFIRM_RESET    = "IDLDT_COMMAND_LINE_CONFIRM_RESET"; //$NON-NLS-1$
	public final static String IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET = "IDLDT_COMMAND_LINE_CONFIRM_FULL_RESET"; //$NON-NLS-1$
	
	/**
	 * Picks the platform part of the IDL_GR_ONTOP key.
	 */
	private final static String platform = (PlatformSupport.isWindows()) ? "WIN" : "X"; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Evaluates to "IDL_GR_WIN_ONTOP" on Windows and "IDL_GR_X_ONTOP" elsewhere, so each platform
	 * keeps its own value.
	 */
	public  final static String IDL_GR_ONTOP = "IDL_GR_"+platform+"_ONTOP";//$NON-NLS-1$ //$NON-NLS-2$
	public  final static String IDL_Theme = "IDL_THEME";
	
	/**
	 * Shared, unsynchronized registry of preference names; entries are only ever appended.
	 */
	private static ArrayList<String> prefs = new ArrayList<>();

    /**
     * Appends without checking, so registering the same name twice leaves it in the list twice.
     */
    public static void addIDLPreference(String name){
    	prefs.add(name);
    }
	
	/**
	 * Returns the live list itself, so callers see later additions and any change they make.
	 */
	public static ArrayList<String> getIDLPreferences(){
		return prefs;
	}

	public static IDLCorePreferences getIDLPreferenceObject(){
		return m_IDLPref;
	}

	/**
	 * Gets the preferences store.
	 * 
	 * @return the IPreferenceStore for this plugin.
	 */
	public static IPreferenceStore getPreferenceStore() {
		// Returns null when the plugin has no default instance, so callers must handle a missing
		// store.
		if (UIPlugin.getDefault() == null)
			return null;
		return UIPlugin.getDefault().getPreferenceStore();
	}
	
	public static RGB getDefaultBackgroundColor() {
		return new RGB(255,255,255);
	}
	
	/**
	 * Each row holds the token id, the display name, red, green and blue as decimal strings, then
	 * a bold flag and an italic flag ("1" on, "0" off). For example, the NUMBERS row gives
	 * RGB(127,127,0) and the bold style, while STRUCTURE_FIELD gives black in italic.
	 */
	private static final String[][] colors = 	{ {ProToken.COMMENT,              Messages.UIPreferenceManager_Comments,           "64","128","128", "0","0"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
												  {ProToken.STRING,               Messages.UIPreferenceManager_Strings,            "255","0","0", "0","0"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
												  {ProToken.NUMBERS,              Messages.UIPreferenceManager_Numbers,            "127","127","0", "1","0"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
												  {ProToken.RESERVED_WORD,        Messages.UIPreferenceManager_ReservedWords,      "127","0","0", "1","0"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
												  {ProToken.SYSTEM_PROCEDURE,     Messages.UIPreferenceManager_SystemProcedures,   "0","0","127", "1","0"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
												  {ProToken.SYSTEM_FUNCTION,      Messages.UIPreferenceManager_SystemFunctions,    "0","0","255", "1","0"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
												  {ProToken.USER_PROCEDURE,       Messages.UIPreferenceManager_UserProcedures,     "0","127","127", "1","0"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
												  {ProToken.USER_FUNCTION,        Messages.UIPreferenceManager_UserFunctions,      "0","192","192", "1","0"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
												  {ProToken.STRUCTURE,            Messages.UIPreferenceManager_Structures,         "0","0","0", "1","0"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
												  {ProToken.STRUCTURE_FIELD,      Messages.UIPreferenceManager_StructureFields,    "0","0","0", "0","1"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
												  {ProToken.SYSVAR,               Messages.UIPreferenceManager_Sysvars,            "0","0","0", "1","0"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
												  {ProToken.PLAIN_TEXT,           Messages.UIPreferenceManager_PlainText,          "0","0","0", "0","0"} //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
													   };
	
	/**
	 * Filled on first use from column 0 and column 1 of the table; sized to the row count so
	 * indexes match the table.
	 */
	private static final String[] chromacodeIds = new String[colors.length];
	private static final String[] chromacodeNames = new String[colors.length];
	
	/**
	 * Fixed per-token colors used in place of the table's RGB columns when the dark theme is
	 * active.
	 */
	public static class DarkTheme{
		private static Map<String, RGB> colorHash = new HashMap<String, RGB>();
		
		static {
			colorHash.put(ProToken.COMMENT, new RGB(47, 215, 193));
			colorHash.put(ProToken.STRING, new RGB(255, 136, 17));
			colorHash.put(ProToken.NUMBERS, new RGB(0, 196, 0));
			colorHash.put(ProToken.RESERVED_WORD, new RGB(0, 159, 236));
			colorHash.put(ProToken.SYSTEM_PROCEDURE, new RGB(204, 204, 0));
			colorHash.put(ProToken.SYSTEM_FUNCTION, new RGB(255, 128, 255));
			colorHash.put(ProToken.USER_PROCEDURE,  new RGB(170, 235, 240));
			colorHash.put(ProToken.USER_FUNCTION, new RGB(202, 255, 202));
			colorHash.put(ProToken.STRUCTURE, new RGB(181, 106, 255));
			colorHash.put(ProToken.STRUCTURE_FIELD, new RGB(255, 255, 255));
			colorHash.put(ProToken.SYSVAR, new RGB(179, 255, 179));
			colorHash.put(ProToken.PLAIN_TEXT, new RGB(192, 192, 192));
		}
		
		/**
		 * Looks the token id up in the map; an id with no entry yields null.
		 */
		public static RGB getDefaultColor(String id) {
			try {
				return colorHash.get(id);
			}
			catch (Exception e) {
				RGB rgb = new RGB(0,0,0);
			
				return rgb;
			}
			
		}
	}
	
	/**
	 * A null first slot means the array has not been filled yet, so the copy from the table runs
	 * once. The cached array itself is returned, so a caller writing into it changes what later
	 * callers get.
	 */
	public static String[] getChromacodeIds() {		
		if(chromacodeIds[0] == null)
			for(int i = 0; i < colors.length; i++)
				chromacodeIds[i] = colors[i][0];

		return chromacodeIds;
	}
	
	/**
	 * Same lazy fill as getChromacodeIds, taking the display name from column 1.
	 */
	public static String[] getChromacodeNames() {
		if(chromacodeNames[0] == null)
			for(int i = 0; i < colors.length; i++)
				chromacodeNames[i] = colors[i][1];
		
		return chromacodeNames;
	}
	
	/**
	 * Builds a new array on every call, so unlike the ids and names it is never shared between
	 * callers.
	 */
	public static RGB[] getChromacodeColors() {
		RGB[] rgb = new RGB[colors.length];
		// In the dark theme each row's color comes from DarkTheme by token id, and the RGB columns
		// are not read.
		if (IDLConsole.isDarkTheme()) {
			for(int i = 0; i < colors.length; i++) {
				rgb[i] = DarkTheme.getDefaultColor(colors[i][0]);
			}
			return rgb;
		}
		int red, green, blue;
		// Parses the three RGB columns of each row, e.g. "0","192","192" becomes RGB(0,192,192).
		for(int i = 0; i < colors.length; i++) {
				try{
					red = Integer.parseInt(colors[i][2]);
					green = Integer.parseInt(colors[i][3]);
					blue = Integer.parseInt(colors[i][4]);
				}
				catch(NumberFormatException e){
					// If any of the three columns is not a number, the whole row falls back to
					// black.
					red = green = blue = 0;
				}
				rgb[i] = new RGB(red, green, blue);
			
		}
		return rgb;
	}

	/**
	 * Styles are read from the table regardless of theme.
	 */
	public static int[] getChromacodeStyles() {
		int[] style = new int[colors.length];
		for(int i = 0; i < colors.length; i++) {
			int bold, italic, sstyle;
			try{
				// Multiplying the SWT flag by the parsed 0 or 1 gives either the flag or 0; "1" in
				// column 5 yields SWT.BOLD.
				bold = SWT.BOLD * Integer.parseInt(colors[i][5]);
				italic = SWT.ITALIC * Integer.parseInt(colors[i][6]);
			}
			catch(NumberFormatException e){
				bold = italic = 0;
			}
			// OR-ing merges both flags, so a row with both set gives SWT.BOLD | SWT.ITALIC and a
			// row with neither gives 0 (normal).
			sstyle = bold | italic;
			style[i] = sstyle;
		}
		
		return style;
	}
}
