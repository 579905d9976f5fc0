/*
 * Reads and writes the run, build and save-file settings of one IDL project, kept in that
 * project's preferences node for this plug-in. Every public getter calls getBoolean or getString
 * with a getDefault… value, so an unset key yields its default. Every setter goes through
 * setBoolean or setString, which put the value and flush the node at once. The node is fetched
 * again from a new ProjectScope on each access, so no state is cached here besides the project.
 * Subclasses such as IDLProjectPluginProperties add their own keys to the same node through these
 * protected helpers.
 */
package com.cyroro.idldt.core;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The run and build settings of an IDL project. They are kept in the project's own preferences
 * (.settings/com.cyroro.idldt.core.prefs in the project folder), so they travel with the
 * project; a setting never set has its default.
 */
public class IDLProjectProperties {

	/**
	 * These are the preference keys under which each setting is stored in the project's node.
	 * Changing a key's text orphans the value already saved under the old key, and that setting
	 * falls back to its default.
	 */
	static final String KEY_PATH_MANAGED = "projectPathManaged"; //$NON-NLS-1$
	static final String KEY_RUN_COMMAND = "runCommand"; //$NON-NLS-1$
	static final String KEY_RUN_BEGINS_WITH_BUILD = "runBeginsWithBuild"; //$NON-NLS-1$
	static final String KEY_RUN_BEGINS_WITH_RESET = "runBeginsWithReset"; //$NON-NLS-1$
	static final String KEY_BUILD_IN_SEPARATE_SESSION = "buildInSeparateSession"; //$NON-NLS-1$
	static final String KEY_BUILD_BEGINS_WITH_RESET = "buildBeginsWithReset"; //$NON-NLS-1$
	static final String KEY_CREATE_SAVE_FILE = "createSaveFile"; //$NON-NLS-1$
	static final String KEY_SAVE_FILE_OUTPUT_PATH = "saveFileOutputPath"; //$NON-NLS-1$
	static final String KEY_RESOLVE_DEPENDENCIES = "resolveDependencies"; //$NON-NLS-1$
	static final String KEY_PRE_COMPILE_COMMAND = "preCompileCommand"; //$NON-NLS-1$
	static final String KEY_POST_COMPILE_COMMAND = "postCompileCommand"; //$NON-NLS-1$
	static final String KEY_RESTORE_REFERENCED_PROJECTS = "restoreReferencedProjects"; //$NON-NLS-1$
	static final String KEY_COMPILE_PROJECT_FILES = "compileProjectFiles"; //$NON-NLS-1$

	/** The prefix of a save file path relative to the project folder. */
	private static final String DOT = "."; //$NON-NLS-1$

	/**
	 * This is the only state the class holds. All settings are read from and written to the
	 * project's preferences on every call.
	 */
	private final IProject m_project;

	/**
	 * @param project The IDL project.
	 */
	public IDLProjectProperties(IProject project) {
		m_project = project;
	}

	/**
	 * @return The project whose settings these are.
	 */
	public IProject getProject() {
		return m_project;
	}

	/**
	 * @return The project's own preferences node for this plug-in.
	 */
	protected IEclipsePreferences getNode() {
		// A fresh ProjectScope is built on each call, so reads always see the project's current
		// preferences. The node is scoped to the plug-in id, which keeps these keys apart from
		// other plug-ins' project settings.
		return new ProjectScope(m_project).getNode(IDLDTCorePlugin.PLUGIN_ID);
	}

	protected boolean getBoolean(String key, boolean def) {
		// When the key is absent, def is returned. The getDefault… methods are therefore consulted
		// only until a setter stores a value.
		return getNode().getBoolean(key, def);
	}

	protected String getString(String key, String def) {
		return getNode().get(key, def);
	}

	protected void setBoolean(String key, boolean value) {
		IEclipsePreferences node = getNode();
		node.putBoolean(key, value);
		flush(node);
	}

	protected void setString(String key, String value) {
		IEclipsePreferences node = getNode();
		// A null value is stored as "". Afterwards the key exists, so getString returns "" rather
		// than the default, and no setter here removes a key to restore the default.
		node.put(key, value == null ? "" : value); //$NON-NLS-1$
		flush(node);
	}

	private static void flush(IEclipsePreferences node) {
		try {
			// Each set writes the node out right away, so one settings change reaches the
			// project's .settings file without a separate save step. A BackingStoreException is
			// only logged and not rethrown, so setters never fail for the caller.
			node.flush();
		} catch (BackingStoreException e) {
			Platform.getLog(IDLProjectProperties.class).error("Cannot store IDL project properties", e); //$NON-NLS-1$
		}
	}

	// ---- the project on IDL's path

	/** @return True when the project's folders are put on IDL's path; true by default. */
	public boolean isProjectPathManaged() {
		return getBoolean(KEY_PATH_MANAGED, isDefaultProjectPathManaged());
	}

	/** @return The default: true. */
	public boolean isDefaultProjectPathManaged() {
		return true;
	}

	/** @param managed True to put the project's folders on IDL's path. */
	public void setProjectPathManagement(boolean managed) {
		setBoolean(KEY_PATH_MANAGED, managed);
	}

	// ---- run

	/** @return The IDL statement that runs the project; "" when none. */
	public String getRunCommand() {
		return getString(KEY_RUN_COMMAND, getDefaultRunCommand());
	}

	/** @return The default: a call of the project's own procedure, named after the project. */
	public String getDefaultRunCommand() {
		// The default run statement is just the project name, for example "myproj" for a project
		// called myproj.
		return m_project.getName();
	}

	/** @param command The IDL statement that runs the project. */
	public void setRunCommand(String command) {
		setString(KEY_RUN_COMMAND, command);
	}

	/** @return True when a run builds the project first. */
	public boolean getRunBeginsWithBuild() {
		return getBoolean(KEY_RUN_BEGINS_WITH_BUILD, getDefaultRunBeginsWithBuild());
	}

	/** @return The default: false. */
	public boolean getDefaultRunBeginsWithBuild() {
		return false;
	}

	/** @param build True to build the project before each run. */
	public void setRunBeginsWithBuild(boolean build) {
		setBoolean(KEY_RUN_BEGINS_WITH_BUILD, build);
	}

	/** @return True when a run resets the IDL session first. */
	public boolean isRunBeginsWithReset() {
		return getBoolean(KEY_RUN_BEGINS_WITH_RESET, getDefaultRunExecuteResetSession());
	}

	/** @return The default: false. */
	public boolean getDefaultRunExecuteResetSession() {
		return false;
	}

	/** @param reset True to reset the IDL session before each run. */
	public void setRunBeginsWithReset(boolean reset) {
		setBoolean(KEY_RUN_BEGINS_WITH_RESET, reset);
	}

	// ---- build

	/** @return True when the build runs in an IDL process of its own. */
	public boolean isBuildInSeparateSession() {
		return getBoolean(KEY_BUILD_IN_SEPARATE_SESSION, isDefaultBuildInSeparateSession());
	}

	/** @return The default: false, the build runs in the workbench's IDL session. */
	public boolean isDefaultBuildInSeparateSession() {
		return false;
	}

	/** @param separate True to build in an IDL process of its own. */
	public void setBuildInSeparateSession(boolean separate) {
		setBoolean(KEY_BUILD_IN_SEPARATE_SESSION, separate);
	}

	/** @return True when the build starts with .RESET_SESSION. */
	public boolean isBuildBeginsWithReset() {
		return getBoolean(KEY_BUILD_BEGINS_WITH_RESET, getDefaultBuildExecuteResetSession());
	}

	/** @return The default: false. */
	public boolean getDefaultBuildExecuteResetSession() {
		return false;
	}

	/** @param reset True to start each build with .RESET_SESSION. */
	public void setBuildBeginsWithReset(boolean reset) {
		setBoolean(KEY_BUILD_BEGINS_WITH_RESET, reset);
	}

	/** @return True when the build compiles the project's .pro files in compile order. */
	public boolean getCompileProjectFiles() {
		return getBoolean(KEY_COMPILE_PROJECT_FILES, getDefaultCompileProjectFiles());
	}

	/** @return The default: true. */
	public boolean getDefaultCompileProjectFiles() {
		return true;
	}

	/** @param compile True to compile the project's files in each build. */
	public void setCompileProjectFiles(boolean compile) {
		setBoolean(KEY_COMPILE_PROJECT_FILES, compile);
	}

	/** @return True when the build resolves the routines the compiled ones call (RESOLVE_ALL). */
	public boolean getResolveDependencies() {
		return getBoolean(KEY_RESOLVE_DEPENDENCIES, getDefaultResolveDependencies());
	}

	/** @return The default: false. */
	public boolean getDefaultResolveDependencies() {
		return false;
	}

	/** @param resolve True to resolve all dependencies in each build. */
	public void setResolveDependencies(boolean resolve) {
		setBoolean(KEY_RESOLVE_DEPENDENCIES, resolve);
	}

	/** @return True when the build restores the save files of the referenced IDL projects. */
	public boolean getRestoreReferencedProjects() {
		return getBoolean(KEY_RESTORE_REFERENCED_PROJECTS, getDefaultRestoreReferencedProjects());
	}

	/** @return The default: false. */
	public boolean getDefaultRestoreReferencedProjects() {
		return false;
	}

	/** @param restore True to restore the referenced projects' save files in each build. */
	public void setRestoreReferencedProjects(boolean restore) {
		setBoolean(KEY_RESTORE_REFERENCED_PROJECTS, restore);
	}

	/** @return The IDL statement run before the files are compiled; "" when none. */
	public String getPreCompileCommand() {
		return getString(KEY_PRE_COMPILE_COMMAND, getDefaultPreCompileCommand());
	}

	/** @return The default: none. */
	public String getDefaultPreCompileCommand() {
		return ""; //$NON-NLS-1$
	}

	/** @param command The IDL statement run before the files are compiled. */
	public void setPreCompileCommand(String command) {
		setString(KEY_PRE_COMPILE_COMMAND, command);
	}

	/** @return The IDL statement run after the files are compiled; "" when none. */
	public String getPostCompileCommand() {
		return getString(KEY_POST_COMPILE_COMMAND, getDefaultPostCompileCommand());
	}

	/** @return The default: none. */
	public String getDefaultPostCompileCommand() {
		return ""; //$NON-NLS-1$
	}

	/** @param command The IDL statement run after the files are compiled. */
	public void setPostCompileCommand(String command) {
		setString(KEY_POST_COMPILE_COMMAND, command);
	}

	// ---- save file

	/** @return True when the build ends by saving the compiled routines to a save file. */
	public boolean isCreateSaveFile() {
		return getBoolean(KEY_CREATE_SAVE_FILE, isDefaultCreateSaveFile());
	}

	/** @return The default: false. */
	public boolean isDefaultCreateSaveFile() {
		return false;
	}

	/** @param create True to save the compiled routines at the end of each build. */
	public void setCreateSaveFile(boolean create) {
		setBoolean(KEY_CREATE_SAVE_FILE, create);
	}

	/**
	 * @return The save file's path as set: absolute, or relative to the project folder, e.g.
	 * "./myproject.sav".
	 */
	public String getSaveFileOutputPathWithoutDotSubstitution() {
		return getString(KEY_SAVE_FILE_OUTPUT_PATH, getDefaultSaveFileOutputPath());
	}

	/**
	 * @return The save file's absolute path: a relative path is taken from the project folder.
	 */
	public String getSaveFileOutputPath() {
		// The stored text may be relative, so it is resolved against the project folder here.
		String path = getSaveFileOutputPathWithoutDotSubstitution();
		IPath location = m_project.getLocation();
		// The path is returned unchanged when it is empty, already absolute by java.io.File rules,
		// or when the project has no local location to resolve against. Callers therefore still
		// receive a relative path in that last case.
		if (path.length() == 0 || new File(path).isAbsolute() || location == null)
			return path;
		// A leading "./" or ".\" (DOT plus a separator, two characters) is cut off before
		// appending. For example, "./myproj.sav" becomes "myproj.sav". Other relative forms, such
		// as "out/a.sav", are appended as they stand.
		if (path.startsWith(DOT + "/") || path.startsWith(DOT + "\\")) //$NON-NLS-1$ //$NON-NLS-2$
			path = path.substring(2);
		// With the project at /work/myproj, "myproj.sav" resolves to /work/myproj/myproj.sav,
		// written with the platform's separators.
		return location.append(path).toOSString();
	}

	/** @return The default: "./" followed by the project name and ".sav". */
	public String getDefaultSaveFileOutputPath() {
		// For a project named myproj, the default is "./myproj.sav", which getSaveFileOutputPath
		// resolves into the project folder.
		return DOT + "/" + m_project.getName() + ".sav"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @param path The save file's path, absolute or relative to the project folder. */
	public void setSaveFileOutputPath(String path) {
		// Surrounding blanks are trimmed, so "  ./a.sav " is stored as "./a.sav". A null path
		// reaches setString as null and is stored as "".
		setString(KEY_SAVE_FILE_OUTPUT_PATH, path == null ? null : path.trim());
	}
}
