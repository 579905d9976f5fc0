/*
 * Runs the IDL project builds the user asks for. It skips automatic builds and generates the build
 * statements, then either queues them one by one on the shared IDL command queue or feeds them to
 * a new IDL process and copies that process's output to the log window handler. It returns no
 * projects, so it asks for no other project's changes on the next build.
 */
package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The builder of IDL projects. A full or incremental build (Project &gt; Build) runs the
 * statements of {@link IDLProjectBuildCommandsGenerator}: in the workbench's IDL session, or,
 * when the project asks for it, in an IDL process of its own whose output goes to the console.
 * An automatic build after each change does nothing, since the editor compiles files as they
 * are saved.
 */
public class IDLProjectBuilder extends IncrementalProjectBuilder {

	/** The id of the IDL project builder. */
	public static final String BUILDER_ID = "com.cyroro.idldt.core.IDLBuilder"; //$NON-NLS-1$

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		if (kind == AUTO_BUILD)
			return null;
		IProject project = getProject();
		IDLProjectNature nature = (IDLProjectNature) project.getNature(IDLProjectNature.NATURE_ID);
		List<String> commands = new IDLProjectBuildCommandsGenerator(project, false).generateCommandsFullBuild();
		if (nature.getIDLProjectProperties().isBuildInSeparateSession())
			buildInSeparateSession(project, commands, monitor);
		else {
			for (String command : commands)
				IPS.commands().queueExecuteString(command);
		}
		return null;
	}

	/**
	 * Runs the statements in a new IDL process started in the project folder, then EXIT, and
	 * writes what it prints to the console.
	 */
	private void buildInSeparateSession(IProject project, List<String> commands, IProgressMonitor monitor) throws CoreException {
		IIPSProxy idl = IPS.proxy();
		File program = new File(new File(idl.getIdlDir(), "bin"), "idl"); //$NON-NLS-1$ //$NON-NLS-2$
		// Error output is merged into standard output, so one reader collects everything the
		// process prints, in order.
		ProcessBuilder builder = new ProcessBuilder(program.getPath()).redirectErrorStream(true);
		IPath location = project.getLocation();
		if (location != null)
			builder.directory(location.toFile());
		try {
			Process process = builder.start();
			// Closing the writer at the end of this block ends the process's input after EXIT.
			try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
				for (String command : commands)
					in.write(command + "\n"); //$NON-NLS-1$
				in.write("EXIT\n"); //$NON-NLS-1$
			}
			StringBuilder output = new StringBuilder();
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				// Reading stops at the end of the output or when the user cancels; either way,
				// destroy then ends the process if it still runs.
				while ((line = out.readLine()) != null && !monitor.isCanceled())
					output.append(line).append(System.lineSeparator());
			}
			process.destroy();
			idl.getLogWindowHandler().idlOutput(0, output.toString());
		} catch (IOException e) {
			// A process that cannot start shows up as a build error that names the program path.
			throw new CoreException(new Status(IStatus.ERROR, IDLDTCorePlugin.PLUGIN_ID,
					"Cannot start IDL to build " + project.getName() + ": " + program, e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
