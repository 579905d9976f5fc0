/*
 * Builds the list of IDL statements for a project build from the project's IDL properties and
 * renders that list as a script. generateCommandsFullBuild refills the list held in the instance,
 * and getCommands and getViewableScript read it afterwards, so both return nothing before the
 * first generate. The quoting helpers turn names and paths into IDL string literals.
 */
package com.cyroro.idldt.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Writes the IDL statements that build an IDL project from its build properties, in this order:
 * .RESET_SESSION, the pre-compile command, RESTORE of the referenced IDL projects' save files,
 * .COMPILE of each file in compile order less the excluded ones, RESOLVE_ALL, the post-compile
 * command, and SAVE of the compiled routines; each step only where the properties ask for it.
 */
public class IDLProjectBuildCommandsGenerator {

	private final IProject m_project;
	private final boolean m_forViewing;
	private final List<String> m_commands = new ArrayList<String>();

	/**
	 * @param project An IDL project.
	 * @param forViewing True when the statements are shown to the user, who then sees a heading
	 * comment too.
	 */
	public IDLProjectBuildCommandsGenerator(IProject project, boolean forViewing) {
		m_project = project;
		m_forViewing = forViewing;
	}

	/**
	 * Writes the statements of a full build, replacing those written before.
	 *
	 * @return The statements, in order.
	 */
	public List<String> generateCommandsFullBuild() {
		m_commands.clear();
		IDLProjectProperties props = getProperties(m_project);
		// A project that is closed or lacks the IDL nature gives an empty list.
		if (props == null)
			return getCommands();

		if (props.isBuildBeginsWithReset())
			m_commands.add(".RESET_SESSION"); //$NON-NLS-1$
		addStatement(props.getPreCompileCommand());
		if (props.getRestoreReferencedProjects()) {
			try {
				// If the referenced projects cannot be read, the exception comes before any
				// RESTORE is added, and the build goes on without them.
				for (IProject referenced : m_project.getReferencedProjects()) {
					IDLProjectProperties refProps = getProperties(referenced);
					if (refProps != null && refProps.isCreateSaveFile())
						m_commands.add("RESTORE, " + quote(refProps.getSaveFileOutputPath())); //$NON-NLS-1$
				}
			} catch (CoreException e) {
				// no references
			}
		}
		if (props.getCompileProjectFiles()) {
			for (IFile file : IDLProjectCompileProperties.removeExcludedFiles(
					IDLProjectCompileProperties.getAllProjectFilesInCompileOrder(m_project))) {
				IPath location = file.getLocation();
				// A file with no local file-system location cannot be compiled by path and is
				// skipped.
				if (location != null)
					m_commands.add(".COMPILE " + quoteFileName(location.toOSString())); //$NON-NLS-1$
			}
		}
		if (props.getResolveDependencies())
			m_commands.add("RESOLVE_ALL, /CONTINUE_ON_ERROR, /QUIET"); //$NON-NLS-1$
		addStatement(props.getPostCompileCommand());
		// The SAVE is added only when a path is set; an empty path leaves it out even when the
		// option is on.
		if (props.isCreateSaveFile() && props.getSaveFileOutputPath().length() > 0)
			m_commands.add("SAVE, /ROUTINES, FILENAME=" + quote(props.getSaveFileOutputPath())); //$NON-NLS-1$
		return getCommands();
	}

	/**
	 * @return The statements written last, in order.
	 */
	public List<String> getCommands() {
		// A copy, so a caller that changes the list leaves the stored statements as they are.
		return new ArrayList<String>(m_commands);
	}

	/**
	 * @return The statements written last, one a line, as a script; for viewing, under a comment
	 * that names the project.
	 */
	public String getViewableScript() {
		String nl = System.lineSeparator();
		StringBuilder script = new StringBuilder();
		if (m_forViewing)
			script.append("; Build commands of the IDL project ").append(m_project.getName()).append(nl); //$NON-NLS-1$
		for (String command : m_commands)
			script.append(command).append(nl);
		return script.toString();
	}

	private void addStatement(String statement) {
		// Pre-compile and post-compile commands are trimmed, and null or blank ones add nothing.
		if (statement != null && statement.trim().length() > 0)
			m_commands.add(statement.trim());
	}

	/**
	 * @param text A string.
	 * @return It as an IDL string literal in single quotes, e.g. 'it''s'.
	 */
	public static String quote(String text) {
		return "'" + text.replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * @param path A file path.
	 * @return It quoted for .COMPILE, which takes no doubled quotes: in single quotes, or in
	 * double quotes when it holds a single quote.
	 */
	private static String quoteFileName(String path) {
		// E.g. C:\idl\a.pro becomes 'C:\idl\a.pro', and /data/it's/a.pro becomes
		// "/data/it's/a.pro".
		return path.indexOf('\'') < 0 ? "'" + path + "'" : '"' + path + '"'; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static IDLProjectProperties getProperties(IProject project) {
		// A nature object of another class, or a failure to read the project, counts as no IDL
		// project and gives null.
		try {
			if (project.isAccessible() && project.hasNature(IDLProjectNature.NATURE_ID))
				return ((IDLProjectNature) project.getNature(IDLProjectNature.NATURE_ID)).getIDLProjectProperties();
		} catch (CoreException | ClassCastException e) {
			// not an IDL project
		}
		return null;
	}
}
