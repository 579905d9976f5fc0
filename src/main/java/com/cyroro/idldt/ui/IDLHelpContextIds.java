package com.cyroro.idldt.ui;

/**
 * Help context ids. Changing a value breaks the link to help content registered under the old id.
 */
public interface IDLHelpContextIds {

    /**
     * The trailing dot in PREFIX yields ids such as "com.cyroro.idldt.core.ui.view_console".
     */
    public static final String PREFIX = "com.cyroro.idldt.core.ui."; //$NON-NLS-1$

    // Dialogs
    public static final String DIALOG_SAVE_AS = PREFIX + "dialog_save_as"; //$NON-NLS-1$

    // New File
    public static final String WIZARD_NEW_PROJECT = PREFIX + "wizard_new_project"; //$NON-NLS-1$

    /* Views */
    // Command History
    public static final String VIEW_COMMAND_HISTORY = PREFIX
            + "view_command_history"; //$NON-NLS-1$

    // Command Line
    public static final String VIEW_COMMAND_LINE = PREFIX
            + "view_command_line"; //$NON-NLS-1$

    // Console
    public static final String VIEW_CONSOLE = PREFIX + "view_console"; //$NON-NLS-1$

    // Outline Page
    public static final String VIEW_OUTLINE_PAGE = PREFIX
            + "view_outline_page"; //$NON-NLS-1$

    // Profiler
    public static final String VIEW_PROFILER = PREFIX + "view_profiler"; //$NON-NLS-1$

    /* end Views */

    // Properties
    public static final String PROPERTIES_IDL_PROJECT = PREFIX
            + "properties_idl_project"; //$NON-NLS-1$

    /**
     * The constant name and its suffix differ ("update_site"). Only the string value identifies
     * the help context.
     */
    public static final String PROPERTIES_IDL_UPDATE_SITE_PROPERTIES = PREFIX
            + "properties_idl_update_site"; //$NON-NLS-1$

    // Preferences

    // Syntax Coloring
    public static final String PREFERENCES_SYNTAX_COLOR = PREFIX
            + "preferences_syntax_color"; //$NON-NLS-1$

    /**
     * Code templates preference page.
     */
    public static final String PREFERENCES_CODE_TEMPLATES = PREFIX
            + "preferences_code_templates"; //$NON-NLS-1$
    // IDLdoc
    public static final String PREFERENCES_IDLdoc = PREFIX
            + "preferences_idldoc"; //$NON-NLS-1$

    /* end Preferences */

    // Plugin Properties page
    public static final String PROJECT_PLUGIN_PROPERTIES = PREFIX
            + "plugin_properties_idl_project"; //$NON-NLS-1$

    // Project Plugin
    public static final String WIZARD_PLUGIN = PREFIX + "wizard_plugin"; //$NON-NLS-1$

    // IDL Project build properties
    public static final String PROPERTIES_IDL_PROJECT_BUILD = PREFIX
            + "properties_idl_project_build"; //$NON-NLS-1$

    /**
     * Extends the build properties id with "_compile_order" for the compile order page.
     */
    public static final String PROPERTIES_IDL_PROJECT_BUILD_COMPILE_ORDER = PREFIX
            + "properties_idl_project_build_compile_order"; //$NON-NLS-1$

}
