/*
 * Holds the plug-in's localized user-interface texts as public static String fields. Eclipse NLS
 * fills these fields in once, when the class is first initialized: it reads the messages
 * properties bundle named by BUNDLE_NAME and assigns each key's value to the field with the same
 * name. Callers read the fields directly. Where a text has placeholders such as {0}, callers pass
 * it to one of the bind overloads, which all end in the inherited NLS.bind(String, Object[]), or
 * to format, which uses java.text.MessageFormat instead. No instance is ever created; the only
 * state is the static fields set during class initialization.
 */
package com.cyroro.idldt.ui;

import java.text.MessageFormat;

import org.eclipse.osgi.util.NLS;

/**
 * <p>Provides access to localizable messages.</p>
 */
public final class Messages extends NLS {
	/**
	 * Names the bundle by package path, so NLS reads com/cyroro/idldt/ui/messages.properties from
	 * the plug-in's class path, together with any locale variants such as messages_de.properties.
	 * If this string or the file's location changes without the other, no field below finds its
	 * key.
	 */
	private static final String BUNDLE_NAME = "com.cyroro.idldt.ui.messages"; //$NON-NLS-1$

	/**
	 * The private constructor keeps the class static-only; NLS works on the class object and its
	 * static fields, never on an instance.
	 */
	private Messages() {
		//do not instantiate me
	}
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	/**
	 * Each field below is set by reflection in the static block above, matched by exact name
	 * against a key in the bundle. Renaming a field therefore means renaming its key in every
	 * messages*.properties file. The fields must stay public, static and non-final for NLS to
	 * assign them. None may get an initializer: field initializers run in textual order, and these
	 * fields come after the static block, so even an explicit null would overwrite the loaded
	 * text.
	 */
	public static String AddIDLDocStubOperation_AddIDLDocComments;
	/**
	 * The part before the underscore is only part of the key; NLS does no grouping by prefix, so
	 * CommandHistory_Today and CommandHistory_Yesterday are two unrelated lookups.
	 */
	public static String CommandHistory_LastMonth;
	public static String CommandHistory_LastWeek;
	public static String CommandHistory_NoDate;
	public static String CommandHistory_Older;
	public static String CommandHistory_ThisMonth;
	public static String CommandHistory_ThisWeek;
	public static String CommandHistory_Today;
	public static String CommandHistory_Yesterday;
	/**
	 * Texts are chosen by the default locale at load time. NLS tries the most specific file first,
	 * for example messages_de_CH.properties, then messages_de.properties, then
	 * messages.properties, and assigns each field from the first file that has its key. A
	 * translation may therefore leave keys out and still show the base text, but a new field needs
	 * at least an entry in the base file.
	 */
	public static String CommandLineView_CopyText;
	public static String CommandLineView_CutText;
	public static String CommandLineView_PasteText;
	public static String CommandLineView_ResetMenuText;
	public static String CommandLineView_ResetToolTip;
	/**
	 * A dialog's title and its message are separate keys; each needs its own entry, and a missing
	 * one does not borrow the text of its partner.
	 */
	public static String CommandLineView_ResetConfirmTitle;
	public static String CommandLineView_ResetConfirmMessage;
	public static String CommandLineView_FullResetMenuText;
	public static String CommandLineView_FullResetToolTip;
	public static String CommandLineView_FullResetConfirmTitle;
	public static String CommandLineView_FullResetConfirmMessage;
	public static String CommandLineView_DontAskMeAgain;
	public static String CommandLineView_ClearCommandLine;
	public static String CommandLineView_BrowseWorkingDir;
	public static String CommandLineView_CannotFind;
	public static String CommandLineView_IsNotADirectory;
	public static String CommandLineView_ErrorChangingDirectory;
	/**
	 * Values are read once per class load; a later change of the default locale does not reload
	 * them, so the texts stay in the language that was in effect when the class was initialized.
	 */
	public static String IDLConsoleWorkingDirectoryList_Tooltip;
	public static String IDLConsoleWorkingDirectoryList_CurrentDirectory;
	public static String IDLConsoleWorkingDirectoryList_Browse;
	/**
	 * The lower-case "doc" in IDLdocPrefPage is part of these keys as written. Lookup is
	 * case-sensitive, so IDLDocPrefPage_FileComments would be a different, unmatched key.
	 */
	public static String IDLdocPrefPage_FileComments;
	public static String IDLdocPrefPage_RoutineComments;
	public static String IDLdocPrefPageCompletionProcessor_TemplateVariable;
	public static String IDLdocPrefPageTemplateEditor_Above;
	public static String IDLdocPrefPageTemplateEditor_AddComments;
	public static String IDLdocPrefPageTemplateEditor_Below;
	public static String IDLdocPrefPageTemplateEditor_Declaration;
	public static String IDLdocPrefPageTemplateEditor_InsertVariable;
	public static String IDLdocPrefPageTemplateEditor_RedoTyping;
	public static String IDLdocPrefPageTemplateEditor_SelectAll;
	public static String IDLdocPrefPageTemplateEditor_UndoTyping;
	public static String IDLExportPluginWizard_NonIDLProject;
	public static String IDLExportPluginWizard_PluginsNotIncludedMessage;
	public static String IDLExportPluginWizard_PluginsNotIncludedTitle;
	public static String IDLProjectBuildPropertyPage_CompileOrderLinkDesciption;
	public static String IDLProjectBuildPropertyPage_CompileProjectFilesDescription;
	public static String IDLProjectBuildPropertyPage_CreateBuildScriptButtonText;
	public static String IDLProjectBuildPropertyPage_ExecuteResetBeforeBuildDescription;
	public static String IDLProjectBuildPropertyPage_ExecuteResolveAllDescription;
	public static String IDLProjectBuildPropertyPage_PostCompileCommandDescription;
	public static String IDLProjectBuildPropertyPage_PreCompileCommandDescription;
	public static String IDLProjectBuildPropertyPage_RestoreReferencedSavedFilesDescription;
	public static String IDLProjectPropertyCompileOrderPage_Description;
	public static String IDLProjectPropertyCompileOrderPage_DeselectAll;
	public static String IDLProjectPropertyCompileOrderPage_MoveDown;
	public static String IDLProjectPropertyCompileOrderPage_MoveToBottom;
	public static String IDLProjectPropertyCompileOrderPage_MoveToTop;
	public static String IDLProjectPropertyCompileOrderPage_MoveUp;
	public static String IDLProjectPropertyCompileOrderPage_SelectAll;
	public static String IDLProjectPropertyPage_Browse;
	public static String IDLProjectPropertyPage_BuildCommand;
	public static String IDLProjectPropertyPage_BuildSeparateSession;
	public static String IDLProjectPropertyPage_CompileAllAndResolveAll;
	public static String IDLProjectPropertyPage_CreateSaveFile;
	public static String IDLProjectPropertyPage_DialogTitleSaveFile;
	public static String IDLProjectPropertyPage_ExecuteRunBeforeBuild;
	public static String IDLProjectPropertyPage_ExecuteResetSessionBeforeRunOrBuild;
	public static String IDLProjectPropertyPage_FirstCharOfRunCmdIsInvalid;
	public static String IDLProjectPropertyPage_GroupTextSaveFile;
	public static String IDLProjectPropertyPage_IDLProjectProperties;
	public static String IDLProjectPropertyPage_IDLBuildProperties;
	public static String IDLProjectPropertyPage_InvalidProjectRunCommand;
	public static String IDLProjectPropertyPage_MustSpecifyAProjectRunCommand;
	public static String IDLProjectPropertyPage_MustSpecifyASaveFileName;
	public static String IDLProjectPropertyPage_OnPath;
	public static String IDLProjectPropertyPage_ProjectBuildBeforeRunCommand;
	public static String IDLProjectPropertyPage_RunCommand;
	public static String IDLProjectPropertyPage_SeeCompileOnSavePreference;
	/**
	 * Keys need no underscore; InitialPrompt, UntitledPrefix and the IDLMacros texts further down
	 * are looked up by their bare names in the same way.
	 */
	public static String InitialPrompt;
	public static String IsvFileLauncher_UnableToRunIsvFile;
	public static String OpenLocalFileAction_ErrorOnOpen;
	public static String OpenLocalFileAction_FileNotFound;
	public static String OpenLocalFileAction_FilesNotFound;
	public static String OpenLocalFileAction_OpenFileTitle;
	public static String PluginProperties_FileReadError;
	public static String PluginProperties_ImportButtonText;
	public static String PluginProperties_ImportErrorMessage;
	/**
	 * Field order has no effect on lookup. A new key can be declared anywhere below the static
	 * block, among these PPC_ entries or elsewhere, as long as it has no initializer.
	 */
	public static String PPC_AutoCloseCodeBlocks;
	public static String PPC_AutoIndent;
	public static String PPC_ChangeDirOnOpen;
	public static String PPC_ReservedWordFormat;
	public static String PPC_ThemeFormat;
	public static String PPC_ThemeFormatDark;
	public static String PPC_ThemeFormatLight;
	public static String PPC_SystemRoutineFormat;
	public static String PPC_UserRoutineFormat;
	public static String PPC_FormattingLowerCase;
	public static String PPC_FormattingNoFormatting;
	public static String PPC_FormattingUpperCase;
	public static String PPC_FormattingUpperOnlyFirstLetter;
	public static String PPC_EnableCodeFolding;
	public static String PPC_AutoVisImagesOnOpen;
	public static String PPC_Left;
	public static String PPC_Right;
	public static String PPC_EnableCompileOnSave;
	public static String PPC_MarkOccurrences;
	public static String PPC_HighlightMatchingBracket;
	public static String PPC_HighlightMatchingBracketColor;
	public static String PPC_CPUTPoolMaxElements;
	public static String PPC_CPUTPoolMinElements;
	public static String PPC_CPUTPoolNThreads;
	public static String PPC_CommandLineEnableColoring;
	public static String PPC_CommandLineConfirmReset;
	public static String PPC_CommandLineConfirmFullReset;
	public static String PPC_DatafileUserComments;
	public static String PPC_DirectoryBrowse_Browse;
	public static String PPC_DirectoryBrowse_MessageSelectDirectory;
	public static String PPC_DirectoryBrowse_TitleSelectDirectory;
	public static String PPC_Except_AfterStatement;
	public static String PPC_Except_Never;
	public static String PPC_Except_WhenHalts;
	public static String PPC_FileBrowse_Browse;
	public static String PPC_FileBrowse_SelectFile;
	public static String PPC_IDLPaths_DLMPath;
	public static String PPC_IDLPaths_HelpPath;
	public static String PPC_IDLPaths_IDLPath;
	public static String PPC_IDLPaths_SelectPath;
	public static String PPC_Layout_Cascade;
	public static String PPC_Layout_Layout;
	public static String PPC_Layout_Tile;
	public static String PPC_MakeDLLCompileDir_CompileDirectory;
	public static String PPC_MsgPrefix_Prefix;
	public static String PPC_Path_Expand;
	public static String PPC_Path_IncludeSubdirs;
	public static String PPC_Path_Insert;
	public static String PPC_Path_InsertDefault;
	public static String PPC_Path_MoveDown;
	public static String PPC_Path_MoveUp;
	public static String PPC_Path_Remove;
	public static String PPC_PathCache_Enable;
	public static String PPC_Path_Collision_Warnings;
	public static String PPC_PackagePathDir;
	public static String PPC_Prompt_IDLPrompt;
	public static String PPC_Quiet_PrintMessages;
	public static String PPC_RBufPersist_SaveBuffer;
	public static String PPC_RBufSize_Size;
	public static String PPC_Renderer_Hardware;
	public static String PPC_Renderer_Software;
	public static String PPC_Retain_IDL;
	public static String PPC_Retain_None;
	public static String PPC_Retain_System;
	public static String PPC_SplashScreen_ShowSplashScreen;
	public static String PPC_StartUp_StartUpFile;
	public static String PPC_TabToSpaces_UseSpaces;
	public static String PPC_TabWidth_TabWidth;
	public static String PPC_TaskTag_High;
	public static String PPC_TaskTag_Normal;
	public static String PPC_TaskTag_Low;
	public static String PPC_TempDir_TempDirectory;
	public static String PPC_TileCacheSize_TileCache;
	public static String PPC_TTCacheSize_Glyphs;
	public static String PPC_UpdateCheck;
	public static String PPC_WindowLayout_DefaultSize;
	public static String PPC_WindowLayout_Height;
	public static String PPC_WindowLayout_QScreenSize;
	public static String PPC_WindowLayout_Width;
	public static String PPC_WorkingDirectory_WorkingDirectory;
	public static String ProCompletionProcessor_IDLdocTag;
	public static String ProCompletionProcessor_IDLdocAttribute;
	public static String ProEditor_FindOccurrencesJob;
	/**
	 * Because every field is assigned during class initialization, the first read of
	 * BreakpointProperties_Label, or of any other text here, triggers that loading. The JVM
	 * finishes the static block before such a read returns, so callers never see a half-filled set
	 * of fields from a single thread.
	 */
	public static String BreakpointProperties_Label;
	public static String BreakpointProperties_Enabled;
	public static String BreakpointProperties_Condition;
	public static String BreakpointProperties_BreakAfter;
	public static String BreakpointProperties_BreakOnce;
	public static String ProTextHover_System;
	/**
	 * Keys ending in a number, such as ResetAction_0 or DebugControlContribution_5, are matched
	 * literally like any other name; the digits carry no index meaning for NLS.
	 */
	public static String ResetAction_0;
	public static String RunIDLProjectAction_BuildProject;
	public static String RunIDLProjectAction_IssuedCommandReset;
	public static String RunIDLProjectAction_QueuedCommandToRunProject;
	public static String RunIDLProjectAction_RunProject;
	public static String RunIDLProjectAction_RunProject2;
	public static String SaveToExternalLocationAction_SaveToExternalLocation;
	public static String SavFileLauncher_UnableToRunSavFile;
	/**
	 * The fields are plain strings. Only values containing {0}-style placeholders need bind or
	 * format before display, and whether a value has any is decided by the properties file, not by
	 * this class.
	 */
	public static String SyntaxColorPrefPage_Bold;
	public static String SyntaxColorPrefPage_Color;
	public static String SyntaxColorPrefPage_EditorBackgroundColor;
	public static String SyntaxColorPrefPage_Element;
	public static String SyntaxColorPrefPage_Italic;
	public static String SyntaxColorPrefPage_Preview;
	public static String SyntaxColorPrefPage_UseEditorBackgroundColor;
	public static String PrefPage_BackgroundColor;
	public static String PrefPage_UseSystemDefault;
	public static String UIPlugin_ResetViews;
	public static String UIPlugin_PostStartJob;
	public static String UIPlugin_ErrorOpeningFile;
	public static String UIPlugin_Type;
	public static String UIPreferenceManager_Comments;
	public static String UIPreferenceManager_Numbers;
	public static String UIPreferenceManager_PlainText;
	public static String UIPreferenceManager_ReservedWords;
	public static String UIPreferenceManager_Strings;
	public static String UIPreferenceManager_StructureFields;
	public static String UIPreferenceManager_SystemFunctions;
	public static String UIPreferenceManager_SystemProcedures;
	public static String UIPreferenceManager_UserFunctions;
	public static String UIPreferenceManager_UserProcedures;
	public static String UIPreferenceManager_Structures;
	public static String UIPreferenceManager_Sysvars;
	public static String UIPreferenceManager_Keywords;
	public static String UIPreferenceManager_IDLdocTags;
	public static String UntitledPrefix;
	public static String CannotOpenFileTitle;
	public static String CannotOpenFileText;
	public static String FileDoesNotExist;
	public static String SaveType_Save;
	public static String SaveType_Embedded;
	public static String SaveType_Source;
	public static String ProEditor_ErrorNoOpenProjectsTitle;
	public static String ProEditor_ErrorNoOpenProjectsMessage;
	public static String ProEditor_ErrorSavingTitle;
	public static String ProEditor_ErrorSavingMessage;
	public static String ProEditor_CodeFoldingMenuItem;
	/**
	 * The upper-case parts of names like VarAttr_DIM are part of the key as written. NLS does not
	 * fold case, so VarAttr_dim would be a separate key with no value.
	 */
	public static String VarAttr_DIM;
	public static String VarAttr_LENGTH;
	public static String VarAttr_NDIM;
	public static String VarAttr_TNAME;
	public static String VarAttr_TYPECODE;
	public static String VarAttr_TYPENAME;
	/**
	 * Label and tooltip texts are separate keys even where they read alike; each must exist in the
	 * bundle on its own.
	 */
	public static String CodeCoverage_Show;
	public static String CodeCoverage_Hide;
	public static String CodeCoverage_Label;
	public static String CodeCoverage_Tooltip;
	public static String CodeCoverage_LinesExecutedLabel;
	public static String CodeCoverage_LinesExecutedTooltip;
	public static String CodeCoverage_LinesTotalLabel;
	public static String CodeCoverage_LinesTotalTooltip;
	public static String CodeCoverage_ProfilerShow;
	public static String GotoMatchingBracket_ErrorInvalidSelection;
	public static String GotoMatchingBracket_ErrorNoMatchingBracket;
	public static String IDLProcessGoneTitle;
	public static String IDLProcessGoneText;
	public static String CommandHistoryView_CommandColumnHeading;
	public static String CommandHistoryView_DateColumnHeading;
	public static String CommandHistoryView_ClearIDLHistoryConfirm;
	public static String CommandHistoryView_ClearIDLHistoryTitle;
	public static String CommandHistoryView_TreeViewAction;
	public static String NewProjWiz_Title;
	public static String NewProjWiz_NameLabel;
	public static String NewProjWiz_LocationLabel;
	public static String NewProjWiz_BrowseButton;
	public static String NewProjWiz_MsgCreate;
	public static String NewProjWiz_MsgEnterName;
	public static String NewProjWiz_MsgNameAlreadyUsed;
	public static String NewProjWiz_MsgNameNoBeginEndSpaces;
	public static String NewProjWiz_MsgNotWritable;
	public static String NewProjWiz_MsgLocationNotValid;
	public static String NewProjWiz_MsgProjectsOverlap;
	public static String NewProjWiz_MsgErrorComputingCanonicalPath;
	public static String NewProjWiz_BrowseDialogTitle;
	public static String NewProjWiz_BrowseDialogInstructions;
	public static String NewProjWiz_MsgBadCharacterInName;
	public static String NewProjWiz_LocationGroupText;
	public static String NewProjWiz_UseWorkspaceButtonText;
	public static String NewProjWiz_UseExternalButtonText;
	public static String NewENVIExtensionWizard_Title;
	public static String NewENVIExtensionWizard_MsgCreate;
	public static String NewENVIExtensionWizard_ProjectLabel;
	public static String NewENVIExtensionWizard_ExtensionLabel;
	public static String NewENVIExtensionWizard_ProcedureLabel;
	public static String NewENVIExtensionWizard_ExtensionPathLabel;
	public static String NewENVIExtensionWizard_ExtensionPathExample;
	public static String NewENVIExtensionWizard_SaveFileLocation;
	public static String NewENVIExtensionWizard_BrowseButton;
	public static String NewENVIExtensionWizard_BrowseDialogTitle;
	public static String NewENVIExtensionWizard_BrowseDialogInstructions;
	public static String NewENVIExtensionWizard_MsgEnterProject;
	public static String NewENVIExtensionWizard_MsgNameAlreadyUsed;
	public static String NewENVIExtensionWizard_MsgBadCharacterInName;
	public static String NewENVIExtensionWizard_MsgNameNoBeginEndSpaces;
	public static String NewENVIExtensionWizard_MsgEnterProcedure;
	public static String NewENVIExtensionWizard_MsgBadProcedureName;
	public static String RunAction_MenuItem;
	public static String RunAction_ToolBarItem;
	public static String CompileAction_MenuItem;
	public static String SaveAction_ErrorMsgBoxText;
	public static String SaveAction_ErrorMsgBoxMessage;
	public static String SaveAction_OverwriteMsgBoxText;
	public static String SaveAction_OverwriteMsgBoxMessage;
	public static String SaveAction_ShowErrorMsgBoxText;
	public static String SaveAction_ShowErrorMsgBoxMessage;
	public static String ShowTextAction_0;
	public static String SmallIconsAction_0;
	public static String StackComboContribution_0;
	public static String ComboFilterText;
	public static String ComboFilterTooltip;
	public static String DebugControlContribution_5;
	public static String DebugControlContribution_6;
	public static String ProfilerTable_Routine;
	public static String ProfilerTable_RoutineTooltip;
	public static String ProfilerTable_Count;
	public static String ProfilerTable_CountTooltip;
	public static String ProfilerTable_TimeSelf;
	public static String ProfilerTable_TimeSelfTooltip;
	public static String ProfilerTable_TimePerHit;
	public static String ProfilerTable_TimePerHitTooltip;
	public static String ProfilerTable_TimeSub;
	public static String ProfilerTable_TimeSubTooltip;
	public static String ProfilerTable_TimeSubPerHit;
	public static String ProfilerTable_TimeSubPerHitTooltip;
	public static String ProfilerPrintAction_Header;
	/**
	 * NewProjWiz_MsgError and NewProjWiz_MonitorMsg sit apart from the other NewProjWiz keys.
	 * Placement has no effect, so they load exactly like their neighbours.
	 */
	public static String NewProjWiz_MsgError;
	public static String NewProjWiz_MonitorMsg;
	public static String VariableColumnPresentation_3;
	public static String ViewActionLinkWithEditor_Label;
	public static String ViewActionSort_Label;
	public static String ProTextHover_Template;
	public static String ProTextHover_NumberOfMatchesFound;
	public static String ProTextHover_FileHeader;
	public static String ProCompletionProcessor_SystemVariable;
	public static String ProCompletionProcessor_ScopeVariable;
	public static String ProCompletionProcessor_InheritedFrom;
	public static String ProEditorContributor_TemplateMenu;
	/**
	 * If a text here is passed through bind, the placeholder indices in its properties value must
	 * line up with the bindings the caller passes, since index n takes element n of the binding
	 * array.
	 */
	public static String IDLStackFrame_LineNumber;
	public static String IDLStackFrame_LineNotAvailable;
	public static String IDLStackFrame_Interpreter;
	public static String IDLStackFrame_InterpIdle;
	public static String IDLStackFrame_InterpRunning;
	public static String IDLStackFrame_InterpStepping;
	public static String IDLStackFrame_InterpSuspended;
	public static String IDLProjectFeaturePage_IDLFeatureProperties;
	public static String IDLProjectFeaturePage_IDLInvalidFeatureId;
	public static String IDLProjectFeaturePage_IDLInvalidFeatureVersion;
	public static String IDLProjectFeaturePropertyPage_CopyrightLabel;
	public static String IDLProjectFeaturePropertyPage_DescriptionLabel;
	public static String IDLProjectFeaturePropertyPage_FeatureLabel;
	public static String IDLProjectFeaturePropertyPage_IdLabel;
	public static String IDLProjectFeaturePropertyPage_LicenseLabel;
	public static String IDLProjectFeaturePropertyPage_NameLabel;
	public static String IDLProjectFeaturePropertyPage_ProviderLabel;
	public static String IDLProjectFeaturePropertyPage_UpdateSiteLabel;
	public static String IDLProjectFeaturePropertyPage_UpdateSiteNameLabel;
	public static String IDLProjectFeaturePropertyPage_UpdateSiteUrlLabel;
	public static String IDLProjectFeaturePropertyPage_VersionLabel;
	public static String IDLPluginWizard_CopyrightErrorMsg;
	public static String IDLPluginWizard_IDLInvalidDir;
	public static String IDLPluginWizard_OuputLocationLabel;
	public static String IDLPluginWizard_DescriptionErrorMsg;
	public static String IDLPluginWizard_Description;
	public static String IDLPluginWizard_LicenseErrorMsg;
	public static String IDLPluginWizard_Page1Title;
	public static String IDLPluginWizard_WizardTitle;
	public static String UpdateSiteBuilder_CreateSiteLabel;
	public static String UpdateSiteBuilder_ErrorDialogTitle;
	public static String IDLVariableView_DeleteVariableMenuText;
	public static String IDLVariableView_DeleteVariableToolTip;
	public static String IDLVariableView_DeleteVariableConfirmTitle;
	public static String IDLVariableView_DeleteVariableConfirmMessage;
	public static String IDLVariableView_RenameVariableMenuText;
	public static String IDLVariableView_RenameVariableToolTip;
	public static String ToggleCoolbarVisibilityAction_0;
	public static String ToggleCoolbarVisibilityAction_1;
    /**
     * The change of indentation from here on is only layout; these fields load like the ones
     * above.
     */
    public static String ToolBar_Resume;
    public static String ToolBar_Pause;
    public static String ToolBar_Open;
    public static String ToolBar_NewFile;
    public static String ToolBar_NewProject;
    public static String ToolBar_NewENVIExtension;
    public static String ToolBar_Save;
    public static String ToolBar_Print;
    public static String ToolBar_Undo;
    public static String ToolBar_Redo;
    public static String ToolBar_Cut;
    public static String ToolBar_Copy;
    public static String ToolBar_Paste;
    public static String ToolBar_Search;
    public static String ToolBar_StepIn;
    public static String ToolBar_StepOver;
    public static String ToolBar_StepOut;
    public static String ToolBar_In;
    public static String ToolBar_Over;
    public static String ToolBar_Out;
    public static String ToolBar_Stop;
    public static String ToolBar_Reset;
    public static String ToolBar_Forward;
    public static String ToolBar_Back;
    public static String SCM_SwitchPerspectiveTitle;
    public static String SCM_SwitchPerspectiveDescription;
    public static String SCM_ShowPerspectiveBar;
    public static String BangPathCollision_description;
    public static String WarningsLabelDecorator_description;
    public static String System_Routine;
    /**
     * Mixed-case segments such as _supertypes_label must match the properties keys character for
     * character.
     */
    public static String ToggleViewAction_supertypes_label;
	public static String ToggleViewAction_supertypes_tooltip;
	public static String ToggleViewAction_subtypes_label;
	public static String ToggleViewAction_subtypes_tooltip;
	public static String HierarchyView_empty;
	public static String SuperTypes_label;
	public static String SubTypes_label;
	public static String ToggleOrientationAction_horizontal_label;
	public static String ToggleOrientationAction_vertical_label;
	public static String ToggleOrientationAction_single_label;
	public static String ShowInheritedMembersAction_label;
	public static String ShowInheritedMembersAction_tooltip;
	public static String HierarchyView_layout;
	public static String ShowInheritedMembersMode_label;
	public static String ShowDirectMembersMode_label;
	public static String NavigationHistoryAction_forward_text;
	public static String NavigationHistoryAction_backward_text;
	public static String NavigationHistoryAction_forward_toolTipName;
	public static String NavigationHistoryAction_backward_toolTipName;
	public static String AlphabetizeMembersAction_label;
	public static String HideFieldsAction_label;
	/**
	 * A key present in the bundle but with no field declared here is never assigned anywhere and
	 * cannot be read through this class.
	 */
	public static String IDLMacrosCommand;
	public static String IDLMacrosDialogText;
	public static String IDLMacrosDialogTitle;
	public static String IDLMacrosAccelerator;
	public static String IDLMacrosAddMacroToolbar;
	public static String IDLMacrosAllFiles;
	public static String IDLMacrosBaseFilename;
	public static String IDLMacrosBaseFilenameNoSuffix;
	public static String IDLMacrosBrowse;
	public static String IDLMacrosCopyOf;
	public static String IDLMacrosDelete;
	public static String IDLMacrosDialog;
	public static String IDLMacrosDuplicate;
	public static String IDLMacrosEditMacrosDescription;
	public static String IDLMacrosEditMacrosTitle;
	public static String IDLMacrosExport;
	public static String IDLMacrosExportMacros;
	public static String IDLMacrosFullFilename;
	public static String IDLMacrosFullPath;
	public static String IDLMacrosIconFile;
	public static String IDLMacrosIconFileTitle;
	public static String IDLMacrosIllegalAccelerator;
	public static String IDLMacrosImport;
	public static String IDLMacrosImportMacros;
	public static String IDLMacrosLineNumber;
	public static String IDLMacrosMacroName;
	public static String IDLMacrosMenu;
	public static String IDLMacrosMenuLabel;
	public static String IDLMacrosNameError;
	public static String IDLMacrosNewMacro;
	public static String IDLMacrosPercentChar;
	public static String IDLMacrosSelectedText;
	public static String IDLMacrosSelectedFiles;
	public static String IDLMacrosShortcuts;
	public static String IDLMacrosTooltip;
	public static String IDLMacrosBindingConflict;
	public static String IDLMacrosShowToolBar;
	public static String IDLMacrosHideToolBar;
	public static String IDLMacrosFloat;
	public static String IDLMacrosHide;
	public static String IDLMacrosDock;
	public static String IDLMacrosIDLConverter;
	
	//-----------------METHODS----------------------
    /**
     * <p>Get a string for the given message with no bindings substituted.</p>
     * 
     * @param message the message text
     * 
     * @return the formatted message
     */
    public static String bind(String message) {
        // With a null second argument, Java picks the most specific applicable bind.
        // NLS.bind(String, Object[]) is inherited because this class declares no Object[]
        // overload, and it is more specific than bind(String, Object). This call therefore passes
        // a null array straight to NLS rather than a one-element array holding null, and it does
        // not go through the overload below.
        return bind(message, null);
    }

    /**
     * <p>Get a string for the given message, substituting the value
     * of the given binding for the placeholder value in the message.</p>
     * 
     * @param message the message text
     * @param binding the first binding
     * 
     * @return the formatted message
     */
    public static String bind(String message, Object binding) {
        return bind(message, new Object[] { binding });
    }

    /**
     * <p>Get a string for the given message, substituting the value
     * of the given bindings for the placeholder value in the message.</p>
     * 
     * @param message the message text
     * @param binding1 the first binding
     * @param binding2 the second binding
     * 
     * @return the formatted message
     */
    public static String bind(String message, Object binding1, Object binding2) {
        // Works like the one-binding overload, with two slots. binding1 fills {0} and binding2
        // fills {1} by array position, not by where they appear in the text, so "from {1} to {0}"
        // with "a" and "b" gives "from b to a".
        return bind(message, new Object[] { binding1, binding2 });
    }

    /**
     * <p>Format the given message with {@link MessageFormat}, substituting the
     * values of the given objects for the placeholder values in the message.</p>
     * 
     * @param message the message pattern
     * @param objects a list of values to replace the placeholders
     * 
     * @return the formatted message
     */
    public static String format(String message, Object[] objects) {
        // Unlike the bind overloads, this goes through java.text.MessageFormat, so the JDK pattern
        // rules apply. A single quote starts quoted text and must be doubled to appear, numbers
        // are formatted for the default locale (so {0} with 1234 gives "1,234" in an English
        // locale), and a malformed pattern throws IllegalArgumentException. If objects is null or
        // shorter than a placeholder index, that placeholder is written back unchanged: "{1}"
        // stays "{1}" when only one object is given.
        return MessageFormat.format(message, objects);
    }
}
