package com.cyroro.idldt.featurewizard;

import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectPluginProperties;
import com.cyroro.idldt.ui.ArchiveUtils;
import com.cyroro.idldt.ui.DOMWriter;
import com.cyroro.idldt.ui.Messages;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * UpdateSiteBuilder creates an IDL plugin Eclipse update site for a given IDL
 * project or set of projects.
 */

public class UpdateSiteBuilder {

	/**
	 * Absolute path of the update site folder. After construction it is canonical and always ends
	 * with a separator, because other methods append "plugins" straight onto it and compare
	 * folders against it by string equality.
	 */
	private String outputDir;
	private IProject mainProject;
	private IDLProjectPluginProperties mainProjectProps;
	/**
	 * Name of the site folder itself, featureID + "_updatesite". getPluginCopyList uses it to skip
	 * that folder when the site sits in the project.
	 */
	String outputFolderName;
	private boolean isObjectValid;
	private static String INSTALL_HANDLER_JAR_NAME = "com.cyroro.idldt.idl.plugin.install.handler.jar"; //$NON-NLS-1$
	private static String INSTALL_HANDLER_CLASSPATH = "com.cyroro.idldt.plugin.install.handler.IDLPluginInstallHandler"; //$NON-NLS-1$
	private Exception exception = null;
	private Vector<String> nonIDLProjRefs = new Vector<String>();

	/**
	 * Construct an UpdateSiteBuilder object from the given IProject.
	 * 
	 * @param mainProject
	 *            project from which to create update site
	 */
	public UpdateSiteBuilder(IProject mainProject) {
		// The builder stays usable only if the main project has IDL feature properties and its
		// output path can be made canonical. Otherwise every public build step returns at once.
		isObjectValid = true;
		this.mainProject = mainProject;
		mainProjectProps = getFeatureProperties(mainProject);
		if (mainProjectProps == null)
			isObjectValid = false;

		try {
			if (isValid()) {
				// Example: output location "/work/out" and ID "com.x" give
				// "/work/out/com.x_updatesite/". The trailing separator is kept on both levels.
				File outputDirFile = new File(mainProjectProps
						.getFeatureOutputLocation());
				outputDir = outputDirFile.getCanonicalPath();
				if (!outputDir.endsWith(File.separator))
					outputDir += File.separator;
				outputFolderName = mainProjectProps.getFeatureID()
						+ "_updatesite"; //$NON-NLS-1$
				outputDir += outputFolderName + File.separator;
			}
		} catch (IOException e) {
			// A path that cannot be resolved leaves outputDir empty and marks the object invalid.
			outputDir = ""; //$NON-NLS-1$
			isObjectValid = false;
		}
	}

	/**
	 * Determine whether the given UpdateSiteBuilder was constructed with the
	 * correct parameters.
	 * 
	 * @return true if the object was constructed correctly.
	 */
	public boolean isValid() {
		return isObjectValid;
	}

	/**
	 * Determine if the given IProject is an IDLProjectNature
	 * 
	 * @param project
	 *            IProject to test
	 * @return true if the argument is an IDLProjectNature.
	 */
	private boolean isIDLProject(IProject project) {
		// Any failure to read the nature, including a project that is closed or missing, counts as
		// not an IDL project.
		IDLProjectNature nature = null;
		try {
			nature = (IDLProjectNature) project
					.getNature("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
		} catch (CoreException e) {
		} // Do nothing.
		catch (Exception e) {
			nature = null;
		}
		if (nature != null)
			return true;
		else
			return false;
	}

	/**
	 * Get the IDLProjectPluginProperties object that contains the feature
	 * properties defined in the given IProject. The return value will be null
	 * if the IProject is not an IDLProjectNature.
	 * 
	 * @param proj
	 *            IProject from which to get properties
	 * @return IDLProjectPluginProperties object containing the feature
	 *         properties
	 */
	private IDLProjectPluginProperties getFeatureProperties(IProject proj) {
		// Non-IDL projects get null here. A nature that cannot be found makes the dereference
		// throw, and that is caught as well. Callers that chain straight onto the result therefore
		// require an IDL project.
		IDLProjectNature nature = null;
		IDLProjectPluginProperties props = null;
		try {
			nature = (IDLProjectNature) proj
					.getNature("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
			props = nature.getIDLProjectFeatureProperties();
		} catch (CoreException e) {
			props = null;
		} catch (Exception e) {
			props = null;
		}
		return props;
	}

	/**
	 * Create the proper folder name for the feature associated with the given
	 * IDLProjectPluginProperties object in the given site directory.
	 * 
	 * @param props
	 *            IDLProjectPluginProperties corresponding to a project feature
	 * @param siteDir
	 *            directory path that is the base for the update site
	 */
	public String buildFeatureFolderName(IDLProjectPluginProperties props,
			String siteDir) {
		// Adds a separator only when siteDir lacks one. Example: "/s/", ID "com.x", version "1.0"
		// give "/s/features/com.x.feature_1.0". createSiteXML writes the same name with ".jar" as
		// the feature URL, so the two must agree.
		return siteDir + (siteDir.endsWith(File.separator) ? "" : File.separator) + "features" + File.separator + //$NON-NLS-1$ //$NON-NLS-2$
				props.getFeatureID() + ".feature_" + props.getFeatureVersion(); //$NON-NLS-1$
	}

	/**
	 * Create the proper folder name for the plugin associated with the given
	 * IProject in the given site directory.
	 * 
	 * @param workingProject
	 *            project corresponding to the plugin for which we are creating
	 *            a folder name
	 * @param siteDir
	 *            directory path that is the base for the update site
	 */
	public String buildPluginFolderName(IProject workingProject, String siteDir) {
		// Unlike buildFeatureFolderName, this adds no separator, so siteDir must already end with
		// one. Example: "/s/" gives "/s/plugins/com.x_1.0".
		return siteDir + "plugins" + File.separator + //$NON-NLS-1$
				getFeatureProperties(workingProject).getFeatureID() + "_" + //$NON-NLS-1$
				getFeatureProperties(workingProject).getFeatureVersion();
	}

	/**
	 * Create the update site.
	 * 
	 * @param monitor
	 *            IProgressMonitor to allow us to report to the UI and check for
	 *            cancellation
	 * @param project
	 *            IProject from which to create site
	 */
	public void createUpdateSite(IProgressMonitor monitor, IProject project) {
		try {
			if (!isValid())
				return;

			// Three work units, one per step. The monitor must be non-null here, although
			// checkCancel accepts null. The steps run in order: the feature, then the plugins it
			// lists, then site.xml, which points at the feature JAR.
			monitor.beginTask(Messages.UpdateSiteBuilder_CreateSiteLabel, 3);
			checkCancel(monitor);
			createFeature(project, outputDir);
			monitor.worked(1);

			checkCancel(monitor);
			createAllPlugins(project, outputDir, monitor);
			monitor.worked(1);

			checkCancel(monitor);
			createSiteXML(project, outputDir);
			monitor.worked(1);
			return;

		} catch (OperationCanceledException ex) {
			// Canceling is allowed.
		} catch (Exception e) {
			// Failures are logged and kept for getException() instead of being thrown to the
			// caller.
			IStatus status = new Status(IStatus.ERROR,
					"com.cyroro.idldt.core", 0, e.getMessage(), e); //$NON-NLS-1$
			IDLDTCorePlugin.getDefault().getLog().log(status);
			exception = e;
			return;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Determine whether the construction of the update site was successful.
	 * 
	 * @return true if the update site was created successfully.
	 */
	public boolean success() {
		if (exception == null)
			return true;
		else
			return false;
	}

	/**
	 * Return the exception thrown by UpdateSiteBuilder in case of an error. If
	 * there was no error, the return value will be null.
	 * 
	 * @return Exception object thrown by UpdateSiteBuilder
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Add the given project name to the non-IDL project list.
	 * 
	 * The list records referenced projects of the main project that are not
	 * IDL projects and therefore get no plugin element in the feature.
	 * 
	 * @param projectName
	 *            name of the non-IDL project
	 */
	private void addNonIDLProjectToList(String projectName) {
		nonIDLProjRefs.add(projectName);
	}

	/**
	 * Return the list of non-IDL projects that are dependencies of the
	 * user-selected main project. Appropriate for use with a Eclipse MessageBox
	 * control.
	 * 
	 * @see #addNonIDLProjectToList(String)
	 * 
	 * @return String containing non-IDL project names, each separated by a
	 *         newline
	 */
	public String getNonIDLProjectList() {
		String returnValue = ""; //$NON-NLS-1$
		Iterator<String> iterator = nonIDLProjRefs.iterator();
		while (iterator.hasNext())
			returnValue += "\n" + iterator.next(); //$NON-NLS-1$
		return returnValue;
	}

	/**
	 * Create a feature with supporting files in the given folder for the given
	 * IProject.
	 * 
	 * @param siteOutputDir
	 *            site output directory
	 * @param project
	 *            IProject for which we are creating a feature
	 * 
	 * @throws FileNotFoundException
	 * @throws IllegalArgumentException
	 * @throws CoreException
	 * @throws Exception
	 */
	public void createFeature(IProject project, String siteOutputDir)
			throws FileNotFoundException, IllegalArgumentException,
			CoreException, Exception {
		IDLProjectPluginProperties props = getFeatureProperties(project);

		// Folder name that represents the feature directory.
		String featureFolder = buildFeatureFolderName(props, siteOutputDir);

		// Create the features folder.
		File featuresFolder = new File(featureFolder);
		// The folder must exist before feature.xml and the install handler JAR are written into
		// it.
		if (!featuresFolder.exists())
			featuresFolder.mkdirs();

		// Create feature.xml, install handler JAR; then, package in a JAR
		// and delete files from the directory.
		createFeatureXML(project, siteOutputDir);
		createInstallHandlerJAR(project, siteOutputDir);
		ArchiveUtils.createJarFromDirectory(featureFolder + File.separator,
				featureFolder + ".jar"); //$NON-NLS-1$
		deleteDirTree(new File(featureFolder), true, true);
	}

	/**
	 * Create the feature.xml file for the given project in the given site
	 * output directory.
	 * 
	 * @param project
	 *            IProject for which to create feature
	 * @param siteOutputDir
	 *            site output directory
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 * @throws CoreException
	 * @throws IOException
	 */
	public void createFeatureXML(IProject project, String siteOutputDir)
			throws ParserConfigurationException, TransformerException,
			CoreException, IOException {
		IDLProjectPluginProperties props = getFeatureProperties(project);
		String updateURL = props.getFeatureUpdateURL();
		String siteName = props.getFeatureUpdateSiteName();

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory
				.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		Element featureElement = document.createElement("feature"); //$NON-NLS-1$
		// The feature ID gets a ".feature" suffix, so it differs from the plugin of the same
		// project, which uses the bare feature ID.
		featureElement.setAttribute("id", props.getFeatureID() + ".feature"); //$NON-NLS-1$ //$NON-NLS-2$
		featureElement.setAttribute("label", props.getFeatureName()); //$NON-NLS-1$
		featureElement.setAttribute("version", props.getFeatureVersion()); //$NON-NLS-1$
		String providerName = props.getFeatureProvider();
		// Optional values (provider, update URL, site name) are omitted when empty and never
		// written as empty attributes.
		if (!providerName.equals("")) //$NON-NLS-1$
			featureElement.setAttribute("provider-name", //$NON-NLS-1$
					props.getFeatureProvider());

		document.appendChild(featureElement);

		Element installHandlerElement = document
				.createElement("install-handler"); //$NON-NLS-1$
		installHandlerElement.setAttribute("library", INSTALL_HANDLER_JAR_NAME); //$NON-NLS-1$
		installHandlerElement.setAttribute("handler", //$NON-NLS-1$
				INSTALL_HANDLER_CLASSPATH);
		featureElement.appendChild(installHandlerElement);

		Element descriptionElement = document.createElement("description"); //$NON-NLS-1$
		descriptionElement.appendChild(document.createTextNode(props
				.getFeatureDescription()));
		if (!updateURL.equals("")) //$NON-NLS-1$
			descriptionElement.setAttribute("url", //$NON-NLS-1$
					props.getFeatureUpdateURL());
		featureElement.appendChild(descriptionElement);

		Element copyrightElement = document.createElement("copyright"); //$NON-NLS-1$
		copyrightElement.appendChild(document.createTextNode(props
				.getFeatureCopyright()));
		featureElement.appendChild(copyrightElement);

		Element licenseElement = document.createElement("license"); //$NON-NLS-1$
		licenseElement.appendChild(document.createTextNode(props
				.getFeatureLicense()));
		featureElement.appendChild(licenseElement);

		if (!updateURL.equals("")) { //$NON-NLS-1$
			Element urlElement = document.createElement("url"); //$NON-NLS-1$
			Element updateElement = document.createElement("update"); //$NON-NLS-1$
			updateElement.setAttribute("url", updateURL); //$NON-NLS-1$
			if (!siteName.equals("")) //$NON-NLS-1$
				updateElement.setAttribute("label", siteName); //$NON-NLS-1$
			urlElement.appendChild(updateElement);
			featureElement.appendChild(urlElement);
		}

		// Append the main project.
		featureElement.appendChild(createPluginElement(document, project));

		// Append all IDL project references.
		IProject[] references = project.getReferencedProjects();
		// The plugin elements here must match the plugins built by createAllPlugins: the main
		// project plus each referenced IDL project. Non-IDL references get no element. Their names
		// are appended on every call, so calling this twice lists them twice.
		for (int count = 0; count < references.length; count++)
			if (isIDLProject(references[count]))
				featureElement.appendChild(createPluginElement(document,
						references[count]));
			else
				addNonIDLProjectToList(references[count].getName());

		// Format and write feature.xml.
		document.getDocumentElement().normalize();
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty("indent", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
		transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", //$NON-NLS-1$
				"3"); //$NON-NLS-1$
		writeXMLElementToFile(featureElement, buildFeatureFolderName(props,
				siteOutputDir)
				+ File.separator + "feature.xml"); //$NON-NLS-1$
	}

	/**
	 * Create a plugin XML element for the given IProject.
	 * 
	 * @param document
	 *            parent Document
	 * @param project
	 *            project from which to create plugin element
	 * @return an XML Element ("plugin")
	 */
	private Element createPluginElement(Document document, IProject project) {
		Element pluginElement = document.createElement("plugin"); //$NON-NLS-1$
		// Plugin ID and version must equal Bundle-SymbolicName and Bundle-Version written by
		// createPluginManifestFile.
		pluginElement.setAttribute("id", getFeatureProperties(project) //$NON-NLS-1$
				.getFeatureID());
		pluginElement.setAttribute("version", getFeatureProperties(project) //$NON-NLS-1$
				.getFeatureVersion());
		return pluginElement;
	}

	/**
	 * Create all plugins for the main project and all referenced IDL projects.
	 * 
	 * @param project
	 *            main IProject from which to create plugins
	 * @param siteDir
	 *            site output directory
	 * @param monitor
	 *            IProgressMonitor for UI interface and cancellation checking
	 * @throws CoreException
	 * @throws Exception
	 */
	public void createAllPlugins(IProject project, String siteDir,
			IProgressMonitor monitor) throws CoreException, Exception {
		// Builds the main project first, then only the referenced IDL projects, in step with the
		// plugin elements in feature.xml.
		createSinglePlugin(project, project, siteDir, monitor);
		IProject[] references = project.getReferencedProjects();
		for (int count = 0; count < references.length; count++)
			if (isIDLProject(references[count]))
				createSinglePlugin(references[count], project, siteDir, monitor);
	}

	/**
	 * Create a single plugin for the given IProject.
	 * 
	 * @param workingProject
	 *            IProject for which we are creating a plugin
	 * @param mainProject
	 *            the "starting" IProject from which we may be collecting files
	 *            for the plugin
	 * @param siteDir
	 *            site output directory
	 * @param monitor
	 *            IProgresMonitor for UI interface and cancellation checking
	 * @throws Exception
	 */
	public void createSinglePlugin(IProject workingProject, IProject mainProject,
			String siteDir, IProgressMonitor monitor) throws Exception {
		String pluginFolderName = buildPluginFolderName(workingProject,
				siteDir);
		checkCancel(monitor);

		// Create the 'plugins' and 'plugins/META-INF' folders.
		File pluginFolder = new File(pluginFolderName + File.separator + "META-INF"); //$NON-NLS-1$
		if (!pluginFolder.exists())
			pluginFolder.mkdirs();

		// Create the manifest file in the 'META-INF' folder.
		createPluginManifestFile(workingProject, mainProject, siteDir);
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(
				pluginFolderName + ".jar")); //$NON-NLS-1$
		File manifest = new File(pluginFolderName + File.separator + "META-INF" //$NON-NLS-1$
				+ File.separator + "MANIFEST.MF"); //$NON-NLS-1$
		ArchiveUtils.addFileEntry(jos, "META-INF/MANIFEST.MF", //$NON-NLS-1$
				manifest.lastModified());
		ArchiveUtils.addFileToArchive(jos, manifest);
		jos.closeEntry();
		// The stream stays open so the project files can still be added after the manifest.
		deleteDirTree(new File(pluginFolderName), true, true);

		// We can't use the regular IResource.copy(..) method here because
		// we have to filter out certain files. Instead, copy and filter them
		// manually by adding them to a JAR file.

		Vector<IResource> filesToCopy = getPluginCopyList(workingProject,
				siteDir, monitor);
		// copyProjectFilesToPluginJar closes jos itself unless the list is empty. The close below
		// covers that case.
		copyProjectFilesToPluginJar(filesToCopy, jos, monitor);
		jos.close();
	}

	/**
	 * Return a Vector containing all files that need to be copied to the given
	 * plugin.
	 * 
	 * @param workingProject
	 *            IProject we are packaging in the update site
	 * @param siteDir
	 *            site output directory, excluded from the copy
	 * @param monitor
	 *            IProgressMonitor we can use to find out whether the operation
	 *            was canceled
	 * @return Vector of IResources that need to be copied for this project
	 * @throws CoreException
	 * @throws IOException
	 */
	private Vector<IResource> getPluginCopyList(IProject workingProject, String siteDir,
			IProgressMonitor monitor) throws CoreException, IOException {
		final Vector<IResource> list = new Vector<IResource>();
		// Canonical path plus a trailing separator, the same form as siteDir, so plain string
		// equality can compare them.
		final String workingProjectDir = new File(workingProject
				.getLocation().toOSString()).getCanonicalPath() + File.separator;
		workingProject.accept(new IResourceVisitor() {
			public boolean visit(IResource resource) throws CoreException {
				boolean continueVisit = true;
				checkCancel(monitor);
				
				if (resource.getType() == IResource.FOLDER) {
					// Returning false from visit() stops the walk from descending into that
					// folder.
					continueVisit = visitDirectory(resource);
				}

				if (resource.getType() == IResource.FILE) {
					if (okToAddFile(resource))
						list.add(resource);
				}
				return continueVisit;
			}

			/**
			 * Return true if the given IResource (file) should be added to the
			 * copy list
			 * 
			 * @param resource
			 * @return true if OK to add IResource to list of items to copy
			 */
			private boolean okToAddFile(IResource resource) {
				boolean result = true;
				// Don't include the .project file.
				if (resource.getName().equals(".project")) //$NON-NLS-1$
					result = false;
				return result;
			}

			/**
			 * Return true if it is OK to visit the given IResource as a folder
			 * 
			 * @param resource
			 * @return true if OK to visit folder
			 */
			private boolean visitDirectory(IResource resource) {
				boolean result = true;
				String name = resource.getName();

				try {
					// Canonical form is required so that "dir" can equal siteDir.
					String dir = new File(resource.getLocation().toOSString())
							.getCanonicalPath() + File.separator;
					// Skips the generated site folder, so the update site is never packed into a
					// plugin built from the project that contains it.
					if ((isOutputDirSameAsProject())
							&& (name.equals(outputFolderName))) {
						result = false;
					} else if (dir.equals(siteDir)) {
						result = false;
					} 
				} catch (IOException e) {
					// If we can't resolve the path of the resource, return true.
				}

				return result;
			}
			
			/**
			 * returns true if the output directory is the same directory as the project
			 * @return true if the site directory equals the project directory
			 */
			private boolean isOutputDirSameAsProject() {
				return siteDir.equals(workingProjectDir);
			}

		});

		return list;
	}

	/**
	 * Create the plugin manifest file for the given IProject.
	 * 
	 * @param workingProject
	 *            workingProject for which we're creating a plugin manifest
	 *            file
	 * @param mainProject
	 *            "starting" IProject from which we may be collecting files for
	 *            the plugin
	 * @param siteDir
	 *            location of site output directory
	 * @throws IOException
	 * @throws Exception
	 */
	public void createPluginManifestFile(IProject workingProject, IProject mainProject,
			String siteDir) throws IOException, Exception {
		String pluginFolderName = buildPluginFolderName(workingProject, siteDir);
		IDLProjectPluginProperties props = getFeatureProperties(workingProject);

		Vector<String> lines = new Vector<String>();
		// Bundle-ManifestVersion 2 marks an OSGi R4 manifest, which is needed for
		// Bundle-SymbolicName.
		lines.add("Manifest-Version: 1.0"); //$NON-NLS-1$
		lines.add("Bundle-ManifestVersion: 2"); //$NON-NLS-1$
		lines.add("Bundle-Name: " + props.getFeatureName()); //$NON-NLS-1$
		lines.add("Bundle-SymbolicName: " + props.getFeatureID()); //$NON-NLS-1$
		lines.add("Bundle-Version: " + props.getFeatureVersion()); //$NON-NLS-1$
		// Written even when the provider is empty, unlike feature.xml, which omits it.
		lines.add("Bundle-Vendor: " + props.getFeatureProvider()); //$NON-NLS-1$

		File pluginManifest = new File(pluginFolderName + File.separator
				+ "META-INF" + File.separator + "MANIFEST.MF"); //$NON-NLS-1$ //$NON-NLS-2$
		// The META-INF folder must already exist. createSinglePlugin creates it before calling
		// this.
		writeStringCollectionToFile(pluginManifest, lines, "UTF8"); //$NON-NLS-1$
	}

	/**
	 * Recursively delete a directory tree
	 * 
	 * @param dir
	 *            File object representing a directory tree to delete
	 * @param delete_dir
	 *            flag indicating whether to delete directories
	 * @param delete_root
	 *            flag indicating whether to delete the root of the directory
	 *            tree
	 * @throws FileNotFoundException
	 * @throws IllegalArgumentException
	 */
	public void deleteDirTree(File dir, boolean delete_dir, boolean delete_root)
			throws FileNotFoundException, IllegalArgumentException {
		// listFiles returns null when dir is not a readable directory. Then only the root delete
		// below is attempted.
		File[] filelist = dir.listFiles();
		File tmpFile = null;

		if (filelist != null) {
			for (int count = 0; count < filelist.length; count++) {
				tmpFile = filelist[count];
				if (tmpFile.isDirectory()) {
					// Subfolders are always treated as roots of their own tree. With delete_dir
					// false, only files are removed and every folder remains. Failed deletes are
					// ignored.
					deleteDirTree(tmpFile, delete_dir, true);
				} else if (tmpFile.isFile()) {
					tmpFile.delete();
				}
			}
		}

		if (delete_dir && delete_root)
			dir.delete();
	}

	/**
	 * Write the elements of an ArrayList or other collection class to a file,
	 * one string per line.
	 * 
	 * @param file
	 *            File object to write to
	 * @param collection
	 *            A collection class
	 * @throws IOException
	 * @throws Exception
	 */
	public void writeStringCollectionToFile(File file,
			AbstractCollection<String> collection, String charsetName)
			throws IOException, Exception {
		Iterator<String> iterator = collection.iterator();
		// println ends each line with the platform line separator.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(file), charsetName));
		PrintWriter pw = new PrintWriter(bw);
		while (iterator.hasNext())
			pw.println(iterator.next());

		pw.close();
	}

	/**
	 * Add the given project files to the plugin JAR, using their project
	 * relative paths as entry names, and close the JAR stream.
	 * 
	 * @param fileList
	 *            resources to add
	 * @param jos
	 *            plugin JAR output stream
	 * @param monitor
	 *            IProgressMonitor for cancellation checking
	 * @throws IOException
	 */
	public void copyProjectFilesToPluginJar(Vector<IResource> fileList,
			JarOutputStream jos, IProgressMonitor monitor) throws IOException {
		File current = null;
		Object obj = null;
		Iterator<IResource> iterator = fileList.iterator();
		// An empty list returns without closing jos, so the caller must close it.
		if (fileList.size() == 0)
			return;
		while (iterator.hasNext()) {
			obj = iterator.next();
			if (obj instanceof IResource) {
				checkCancel(monitor);
				IResource currentResource = (IResource) obj;
				if (currentResource.getType() == IResource.FILE) {
					current = new File(currentResource.getLocation()
							.toOSString());
					// Entry names are project-relative with "/" separators, so the JAR keeps the
					// project layout.
					ArchiveUtils.addFileEntry(jos, currentResource
							.getProjectRelativePath().toString(), current
							.lastModified());
					ArchiveUtils.addFileToArchive(jos, current);
					jos.closeEntry();
				}
			}
		}
		// Closes the caller's stream. Nothing more can be added to the JAR after this.
		jos.close();
	}

	/**
	 * Copies the entire contents of the source directory to the destination
	 * directory. Excludes the contents of the given directory.
	 * 
	 * @param source
	 *            File object representing a source directory to copy
	 * @param destination
	 *            File object representing the destination directory
	 * @throws IOException
	 */
	public void copyDirectory(File source, File destination, File excludeDir)
			throws IOException {
		// source must be an existing directory. listFiles returns null otherwise.
		File[] list = source.listFiles();
		for (int count = 0; count < list.length; count++) {
			// Skips excludeDir and any folder named "features" or "plugins", in any case. This
			// keeps existing site content out of the copy.
			if ((list[count].isDirectory())
					&& (!list[count].getCanonicalPath().equals(excludeDir
							.getCanonicalPath()))
					&& (!list[count].getName().toLowerCase().equals("features")) //$NON-NLS-1$
					&& (!list[count].getName().toLowerCase().equals("plugins"))) { //$NON-NLS-1$
				// Create a new directory and descend into the source.
				File newDir = new File(destination.getCanonicalPath()
						+ File.separator + list[count].getName());
				newDir.mkdirs();
				copyDirectory(list[count], newDir, excludeDir);
			} else if (!list[count].isDirectory()
					&& !list[count].getName().equals(".project") //$NON-NLS-1$
					&& !list[count].getName().toLowerCase().equals("site.xml")) { //$NON-NLS-1$
				// Copies the file if it is not a directory.
				File sourceFile = new File(list[count].getCanonicalPath());
				File destFile = new File(destination.getCanonicalPath()
						+ File.separator + sourceFile.getName());
				copyFile(sourceFile, destFile);
			}
		}
	}

	/**
	 * Copies the source file to the destination file.
	 * 
	 * @param source
	 *            File object representing a source file to copy
	 * @param destination
	 *            File object representing the destination (output) file
	 * @throws IOException
	 */
	public void copyFile(File source, File destination) throws IOException {
		// The destination is created or truncated before the source is opened.
		FileOutputStream fos = new FileOutputStream(destination);
		FileInputStream fis = new FileInputStream(source);
		byte[] buffer = new byte[8196];
		int nRead;

		while (true) {
			nRead = fis.read(buffer, 0, buffer.length);
			// read returns -1 at end of stream, which ends the loop.
			if (nRead <= 0)
				break;
			fos.write(buffer, 0, nRead);
		}
		fis.close();
		fos.close();
	}

	/**
	 * Check whether a given IProgressMonitor has been cancelled.
	 * 
	 * @param monitor
	 *            IProgressMonitor (can be null)
	 * @throws OperationCanceledException
	 */
	protected void checkCancel(IProgressMonitor monitor)
			throws OperationCanceledException {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	/**
	 * Create the site.xml file.
	 * 
	 * @param project
	 *            main project
	 * @param siteDir
	 *            directory in which we're building the update site
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public void createSiteXML(IProject project, String siteDir)
			throws ParserConfigurationException, IOException {

		IDLProjectPluginProperties props = getFeatureProperties(project);

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory
				.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		// Root Element.
		Element rootElement = document.createElement("site"); //$NON-NLS-1$
		document.appendChild(rootElement);

		// Description.
		Element descriptionElement = document.createElement("description"); //$NON-NLS-1$
		descriptionElement.appendChild(document.createTextNode(props
				.getFeatureDescription()));
		// The description gets a URL only when an update URL is set, as in feature.xml.
		if (!props.getFeatureUpdateURL().equals("")) //$NON-NLS-1$
			descriptionElement.setAttribute("url", //$NON-NLS-1$
					props.getFeatureUpdateURL());

		// Feature element.
		Element featureElement = document.createElement("feature"); //$NON-NLS-1$
		// Relative to the site folder. It must match the JAR built by createFeature from
		// buildFeatureFolderName.
		featureElement.setAttribute("url", //$NON-NLS-1$
				"features/" + props.getFeatureID() + ".feature_" + //$NON-NLS-1$ //$NON-NLS-2$
						props.getFeatureVersion() + ".jar"); //$NON-NLS-1$
		featureElement.setAttribute("id", props.getFeatureID() + ".feature"); //$NON-NLS-1$ //$NON-NLS-2$
		featureElement.setAttribute("version", props.getFeatureVersion()); //$NON-NLS-1$

		// Category.
		Element categoryElement = document.createElement("category"); //$NON-NLS-1$
		// The category name must equal the category-def name for the feature to appear under that
		// category.
		categoryElement.setAttribute("name", "IDLWorkbenchPlugins"); //$NON-NLS-1$ //$NON-NLS-2$

		// Category definition.
		Element catDefElement = document.createElement("category-def"); //$NON-NLS-1$
		catDefElement.setAttribute("name", "IDLWorkbenchPlugins"); //$NON-NLS-1$ //$NON-NLS-2$
		catDefElement.setAttribute("label", "IDL Workbench Plugins"); //$NON-NLS-1$ //$NON-NLS-2$

		rootElement.appendChild(descriptionElement);
		rootElement.appendChild(featureElement);
		featureElement.appendChild(categoryElement);
		rootElement.appendChild(catDefElement);

		document.getDocumentElement().normalize();
		// siteDir already ends with a separator, so this path holds two in a row.
		writeXMLElementToFile(rootElement, siteDir + File.separator
				+ "site.xml"); //$NON-NLS-1$
	}

	/**
	 * Format and write an XML Element to the given file (specified by
	 * filename). Assumes a valid path and uses a generic output stream rather
	 * than a File object.
	 * 
	 * @param element
	 *            (root) XML Element to write
	 * @param filename
	 *            filename to which to write the element
	 * @throws IOException
	 */
	private void writeXMLElementToFile(Element element, String filename)
			throws IOException {
		OutputStreamWriter osw = null;
		DOMWriter domWriter = null;
		try {
			// Writes UTF-8 bytes. The DOMWriter is closed before the underlying writer.
			osw = new OutputStreamWriter(new FileOutputStream(filename), "UTF8"); //$NON-NLS-1$
			domWriter = new DOMWriter(osw);
			domWriter.print(element);
			osw.flush();
		} finally {
			if (domWriter != null)
				domWriter.close();
			if (osw != null)
				osw.close();
		}
	}

	/**
	 * Generate the plugin install handler. Files are copied from the
	 * com.cyroro.idldt.core.ui plugin.
	 * 
	 * @param project
	 *            main IProject
	 */
	protected void createInstallHandlerJAR(IProject project,
			String siteOutputDir) throws FileNotFoundException, IOException {
		// Entry names are kept without any "bin/" prefix, so the JAR has the package layout that
		// the handler class name in feature.xml expects.
		String[] identifiers = {
				"com/cyroro/idldt/plugin/install/handler/IDLPluginInstallHandler.class", //$NON-NLS-1$
				"com/cyroro/idldt/plugin/install/handler/IDLPluginInstallHandlerFileFilter.class" }; //$NON-NLS-1$
		IPath path;
		String prefix = ""; //$NON-NLS-1$
		// The path is built from the outputDir field, not from siteOutputDir. The feature folder
		// must already exist, and createFeature creates it first.
		String featureFolderName = buildFeatureFolderName(
				getFeatureProperties(project), outputDir);
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(
				featureFolderName + File.separator + INSTALL_HANDLER_JAR_NAME));
		Bundle bundle = Platform.getBundle("com.cyroro.idldt.core.ui"); //$NON-NLS-1$
		// When the bundle is not packed as a JAR, the class files are looked up under "bin/".
		if (!FileLocator.getBundleFile(bundle).getName().endsWith(".jar")) //$NON-NLS-1$
			prefix = "bin/"; //$NON-NLS-1$

		for (int index = 0; index < identifiers.length; index++) {
			path = new Path(prefix + identifiers[index]);
			URL fileURL = FileLocator.find(bundle, path, null);
			// A class file that cannot be found is skipped, and the JAR is still written without
			// it.
			if (fileURL != null) {
				// Each entry is stamped with the current time, not the source file's time.
				Date date = new Date();
				InputStream is = fileURL.openStream();
				ArchiveUtils.addFileEntry(jos, identifiers[index],
						date.getTime());
				ArchiveUtils.addFileToArchive(jos, is);
				jos.closeEntry();
			}
		}
		jos.close();
	}
}
