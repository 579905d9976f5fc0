/*
 * Attaches IDL behaviour to a project: configure and deconfigure add the IDL builder to the build
 * spec and remove it again, and the two property getters create the settings objects the first
 * time they are asked for. The static side creates projects: createIDLProject validates the name
 * and location, creates and opens the project and then sets the nature, which makes the platform
 * run configure. Any failure message goes into a static field for getProjectCreationErrorMessage.
 * The name helpers compare names against the workspace ignoring case.
 */
package com.cyroro.idldt.core;

import com.cyroro.idldt.core.projects.IDLProjectManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

/**
 * The nature of an IDL project: it gives the project the IDL builder, its run and build settings
 * ({@link IDLProjectProperties}) and its feature settings ({@link IDLProjectPluginProperties}).
 * Its static methods create IDL projects.
 */
public class IDLProjectNature implements IProjectNature {

	/** The id of the IDL project nature. */
	public static final String NATURE_ID = "com.cyroro.idldt.core.IDLNature"; //$NON-NLS-1$

	/** The name of the project made when the workspace has no IDL project. */
	public static final String DEFAULT_PROJECT_NAME = "Default"; //$NON-NLS-1$

	/** The stem of the names {@link #getNewProjectName()} proposes. */
	private static final String NEW_PROJECT_NAME = "IDLProject"; //$NON-NLS-1$

	/**
	 * Shared by all creation calls and describes only the latest one, so it should be read right
	 * after that call.
	 */
	private static String s_creationErrorMessage = ""; //$NON-NLS-1$

	private IProject m_project;
	private IDLProjectProperties m_properties;
	private IDLProjectPluginProperties m_featureProperties;

	@Override
	public void configure() throws CoreException {
		IProjectDescription description = m_project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		// Returns early when the builder is already listed, so configuring twice adds it once.
		for (ICommand command : commands) {
			if (IDLProjectBuilder.BUILDER_ID.equals(command.getBuilderName()))
				return;
		}
		ICommand command = description.newCommand();
		command.setBuilderName(IDLProjectBuilder.BUILDER_ID);
		// The builder goes after any builders the project already has.
		ICommand[] newCommands = Arrays.copyOf(commands, commands.length + 1);
		newCommands[commands.length] = command;
		description.setBuildSpec(newCommands);
		m_project.setDescription(description, null);
	}

	@Override
	public void deconfigure() throws CoreException {
		IProjectDescription description = m_project.getDescription();
		List<ICommand> commands = new ArrayList<ICommand>();
		for (ICommand command : description.getBuildSpec()) {
			// Every entry with the builder id is dropped, duplicates included, and the other
			// builders keep their order.
			if (!IDLProjectBuilder.BUILDER_ID.equals(command.getBuilderName()))
				commands.add(command);
		}
		description.setBuildSpec(commands.toArray(new ICommand[0]));
		m_project.setDescription(description, null);
	}

	@Override
	public IProject getProject() {
		return m_project;
	}

	@Override
	public void setProject(IProject project) {
		m_project = project;
	}

	/**
	 * @return The project's run and build settings.
	 */
	public synchronized IDLProjectProperties getIDLProjectProperties() {
		// Made on the first request and kept, so all callers share one settings object; the lock
		// means concurrent first calls create only one.
		if (m_properties == null)
			m_properties = new IDLProjectProperties(m_project);
		return m_properties;
	}

	/**
	 * @return The project's feature settings, for exporting it as a plug-in.
	 */
	public synchronized IDLProjectPluginProperties getIDLProjectFeatureProperties() {
		if (m_featureProperties == null)
			m_featureProperties = new IDLProjectPluginProperties(m_project);
		return m_featureProperties;
	}

	/**
	 * Creates and opens an IDL project.
	 *
	 * @param name The project name.
	 * @param location The project folder, or null for a folder of that name in the workspace.
	 * @param addToPath True to put the project's folders on IDL's path.
	 * @return The project, or null when it could not be made; then
	 * {@link #getProjectCreationErrorMessage()} says why.
	 */
	public static synchronized IProject createIDLProject(String name, IPath location, boolean addToPath) {
		// Cleared first, so "" afterwards means the call succeeded.
		s_creationErrorMessage = ""; //$NON-NLS-1$
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IStatus nameStatus = workspace.validateName(name, org.eclipse.core.resources.IResource.PROJECT);
		if (!nameStatus.isOK()) {
			s_creationErrorMessage = nameStatus.getMessage();
			return null;
		}
		// The check ignores case, so an existing "default" also blocks creating "Default".
		if (doesProjectExist(name)) {
			s_creationErrorMessage = "A project named " + name + " already exists."; //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		IProject project = workspace.getRoot().getProject(name);
		try {
			IProjectDescription description = workspace.newProjectDescription(name);
			// A location equal to the workspace's own folder for that name is left unset, which
			// keeps the project at the default location.
			if (location != null && !workspace.getRoot().getLocation().append(name).equals(location))
				description.setLocation(location);
			// A description with no location set returns null here, which the check treats as the
			// default location.
			IStatus locationStatus = workspace.validateProjectLocation(project, description.getLocation());
			if (!locationStatus.isOK()) {
				s_creationErrorMessage = locationStatus.getMessage();
				return null;
			}
			project.create(description, null);
			project.open(null);
			// Natures set on a project description after the project is open are configured.
			description = project.getDescription();
			description.setNatureIds(new String[] { NATURE_ID });
			project.setDescription(description, null);
			// After setDescription the nature exists and has been configured, so its properties
			// can be set right away.
			IDLProjectNature nature = (IDLProjectNature) project.getNature(NATURE_ID);
			nature.getIDLProjectProperties().setProjectPathManagement(addToPath);
			IDLProjectManager.getInstance().touch(project);
			return project;
		} catch (CoreException e) {
			// The message comes from the failing status, and the error is also written to the log.
			s_creationErrorMessage = e.getStatus().getMessage();
			IDLDTCorePlugin.log(e);
			return null;
		}
	}

	/**
	 * @return Why the last {@link #createIDLProject(String, IPath, boolean)} failed; "" when it
	 * did not.
	 */
	public static String getProjectCreationErrorMessage() {
		return s_creationErrorMessage;
	}

	/**
	 * Creates the project {@value #DEFAULT_PROJECT_NAME}, on IDL's path, when the workspace has
	 * no IDL project.
	 */
	public static synchronized void createDefaultProjectIfNecessary() {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			// Only open IDL projects count, so a workspace whose IDL projects are all closed still
			// gets the default project.
			if (isIDLProject(project))
				return;
		}
		// Nothing is made when a project of that name, IDL or not, already exists.
		if (!doesProjectExist(DEFAULT_PROJECT_NAME))
			createIDLProject(DEFAULT_PROJECT_NAME, null, true);
	}

	/**
	 * @param name A project name.
	 * @return True when the workspace has a project of that name, ignoring case.
	 */
	public static boolean doesProjectExist(String name) {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.getName().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * @return A name no project has, "IDLProject" followed by the lowest free number from 1.
	 */
	public static String getNewProjectName() {
		// E.g. with IDLProject1 and IDLProject2 present, the loop returns IDLProject3; it ends
		// because the workspace holds a finite number of projects.
		for (int i = 1;; i++) {
			String name = NEW_PROJECT_NAME + i;
			if (!doesProjectExist(name))
				return name;
		}
	}

	/**
	 * @param project A project.
	 * @return True when it is open and has the IDL nature.
	 */
	public static boolean isIDLProject(IProject project) {
		try {
			// isOpen is checked before hasNature, which throws for a closed project; any failure
			// reads as not an IDL project.
			return project != null && project.isOpen() && project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}
}
