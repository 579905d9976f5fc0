/*
 * Checks IDL projects without compiling anything in the session. Each test gets a fresh ProjTest
 * project with path management on and deletes it afterwards. The file helper adds sources, and
 * nature reaches the project's IDL nature for its properties. The tests cover naming rules,
 * settings stored in the project, compile order and exclusion, generated build statements, feature
 * settings, the path manager's view of folders, the wizard with the property page, and the core
 * plug-in's product answer.
 */
package com.cyroro.idldt.core;

import com.cyroro.idldt.tests.Driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.projects.IDLProjectManager;
import com.cyroro.idldt.internal.ui.IDLProjectPropertyPage;
import com.cyroro.idldt.project.NewProjectWizard;
import com.cyroro.idldt.project.NewProjectWizardPage;
import com.cyroro.idldt.core.projects.IIDLPathManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * IDL projects as the wizards and property pages use them: creation with the nature and builder,
 * settings kept in the project, compile order and exclusion, the build statements, the feature
 * settings, IDL's path, the new project wizard and property page, and the core plug-in's product
 * answer.
 */
public class IDLProjectTest {

	private IProject m_project;

	/**
	 * Makes the parent folder when it is missing, then the file from UTF-8 text. A file at the
	 * project root needs no folder.
	 */
	private IFile file(String path, String text) throws CoreException {
		IFile f = m_project.getFile(path);
		if (!f.getParent().exists())
			((IFolder) f.getParent()).create(true, true, null);
		f.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return f;
	}

	private static IDLProjectNature nature(IProject project) throws CoreException {
		return (IDLProjectNature) project.getNature(IDLProjectNature.NATURE_ID);
	}

	@BeforeEach
	public void setUp() {
		m_project = IDLProjectNature.createIDLProject("ProjTest", null, true);
		// On failure the message tells why creation returned null.
		assertNotNull(m_project, IDLProjectNature.getProjectCreationErrorMessage());
	}

	@AfterEach
	public void tearDown() throws CoreException {
		m_project.delete(true, true, null);
	}

	@Test
	public void creationGivesNatureBuilderAndNames() throws CoreException {
		assertTrue(m_project.isOpen());
		assertTrue(IDLProjectNature.isIDLProject(m_project));
		IProjectDescription description = m_project.getDescription();
		// The IDL builder comes first in the build spec.
		assertEquals(IDLProjectBuilder.BUILDER_ID, description.getBuildSpec()[0].getBuilderName());
		// A successful creation leaves the error message empty, and each later failure sets it.
		assertEquals("", IDLProjectNature.getProjectCreationErrorMessage());
		// Names compare without case: projtest finds ProjTest, so creating PROJTEST fails with
		// null and a message naming it.
		assertTrue(IDLProjectNature.doesProjectExist("projtest"));
		assertNull(IDLProjectNature.createIDLProject("PROJTEST", null, false));
		assertTrue(IDLProjectNature.getProjectCreationErrorMessage().contains("PROJTEST"));
		// A slash makes the name invalid, so creation fails with some message.
		assertNull(IDLProjectNature.createIDLProject("bad/name", null, false));
		assertNotEquals("", IDLProjectNature.getProjectCreationErrorMessage());
		// The proposed name starts with IDLProject and is one that no project has yet.
		String name = IDLProjectNature.getNewProjectName();
		assertTrue(name.startsWith("IDLProject"));
		assertFalse(IDLProjectNature.doesProjectExist(name));
		// The nature hands out the same properties object each time, so settings made through it
		// are shared.
		assertSame(nature(m_project).getIDLProjectProperties(), nature(m_project).getIDLProjectProperties());
	}

	@Test
	public void projectAtAnOutsideLocation() throws Exception {
		File dir = Files.createTempDirectory("idlproj").toFile();
		// false turns path management off. That project is then not on the path, while the managed
		// ProjTest is.
		IProject project = IDLProjectNature.createIDLProject("OutsideTest", new Path(dir.getPath()), false);
		try {
			// Canonical paths are compared in case the temp directory is reached through a link.
			assertEquals(dir.getCanonicalPath(), project.getLocation().toFile().getCanonicalPath());
			assertFalse(nature(project).getIDLProjectProperties().isProjectPathManaged());
			assertFalse(IDLProjectManager.getInstance().isOnPath(project));
			assertTrue(IDLProjectManager.getInstance().isOnPath(m_project));
		} finally {
			project.delete(true, true, null);
		}
	}

	@Test
	public void settingsHaveDefaultsAndAreKeptInTheProject() throws Exception {
		IDLProjectProperties props = nature(m_project).getIDLProjectProperties();
		assertTrue(props.isProjectPathManaged());
		// By default the run command is the project name and the save file is ./ProjTest.sav.
		// getSaveFileOutputPath turns the leading dot into the project location.
		assertEquals("ProjTest", props.getRunCommand());
		assertTrue(props.getCompileProjectFiles());
		assertFalse(props.isCreateSaveFile());
		assertEquals("./ProjTest.sav", props.getSaveFileOutputPathWithoutDotSubstitution());
		assertEquals(m_project.getLocation().append("ProjTest.sav").toOSString(), props.getSaveFileOutputPath());

		props.setRunCommand("hello");
		props.setRunBeginsWithReset(true);
		props.setSaveFileOutputPath("/tmp/x.sav");
		// A fresh properties object reads what the first one set, because the values are kept in
		// the project's .settings file.
		IDLProjectProperties fresh = new IDLProjectProperties(m_project);
		assertEquals("hello", fresh.getRunCommand());
		assertTrue(fresh.isRunBeginsWithReset());
		assertEquals("/tmp/x.sav", fresh.getSaveFileOutputPath());
		String prefs = Files.readString(m_project.getLocation().append(".settings/com.cyroro.idldt.core.prefs").toFile().toPath());
		assertTrue(prefs.contains("runCommand=hello"), prefs);
	}

	@Test
	public void compileOrderAndExclusion() throws CoreException {
		IFile b = file("b.pro", "pro b\nend\n");
		IFile a = file("sub/a.pro", "pro a\nend\n");
		IFile c = file("c.pro", "pro c\nend\n");
		file("notes.txt", "x");
		// Without indexes, files are ordered by file name whatever their folder, so sub/a.pro
		// comes before b.pro. notes.txt is no source and is left out.
		assertEquals(Arrays.asList(a, b, c), IDLProjectCompileProperties.getAllProjectFilesInCompileOrder(m_project));
		IDLProjectCompileProperties.setCompileOrderIndex(c, 1);
		IDLProjectCompileProperties.setCompileOrderIndex(b, 2);
		// Indexed files come first by index, c then b, and the unindexed a follows.
		Vector<IFile> all = IDLProjectCompileProperties.getAllProjectFilesInCompileOrder(m_project);
		assertEquals(Arrays.asList(c, b, a), all);
		IDLProjectCompileProperties.setExcludedFromBuild(b, true);
		assertTrue(IDLProjectCompileProperties.isExcludedFromBuild(b));
		// Exclusion is kept as a persistent property holding the text true.
		assertEquals("true", b.getPersistentProperty(IDLProjectCompileProperties.EXCLUDE_FROM_BUILD));
		// removeExcludedFiles returns a list without b and leaves the given vector with its three
		// files.
		assertEquals(Arrays.asList(c, a), IDLProjectCompileProperties.removeExcludedFiles(all));
		assertEquals(3, all.size());
	}

	@Test
	public void buildStatementsFollowTheSettings() throws CoreException {
		IFile a = file("a.pro", "pro a\nend\n");
		IFile b = file("b.pro", "pro b\nend\n");
		IDLProjectCompileProperties.setExcludedFromBuild(b, true);
		IDLProjectProperties props = nature(m_project).getIDLProjectProperties();
		IDLProjectBuildCommandsGenerator g = new IDLProjectBuildCommandsGenerator(m_project, true);
		// With the defaults, only the compile of the non-excluded a.pro is generated, its path in
		// single quotes.
		assertEquals(Arrays.asList(".COMPILE '" + a.getLocation().toOSString() + "'"), g.generateCommandsFullBuild());

		props.setBuildBeginsWithReset(true);
		props.setPreCompileCommand(" x = 1 ");
		props.setPostCompileCommand("print, x");
		props.setResolveDependencies(true);
		props.setCreateSaveFile(true);
		props.setSaveFileOutputPath("./it's.sav");
		List<String> commands = g.generateCommandsFullBuild();
		// The order is reset, the trimmed pre-compile statement, the compiles, RESOLVE_ALL, the
		// post-compile statement, then SAVE. In the save path the dot becomes the project
		// location, and the single quote is doubled, it''s, inside the single-quoted name.
		assertEquals(Arrays.asList(".RESET_SESSION", "x = 1", ".COMPILE '" + a.getLocation().toOSString() + "'",
				"RESOLVE_ALL, /CONTINUE_ON_ERROR, /QUIET", "print, x",
				"SAVE, /ROUTINES, FILENAME='" + m_project.getLocation().append("it''s.sav").toOSString() + "'"), commands);
		String script = g.getViewableScript();
		// The viewable script heads the statements with a comment line naming the project,
		// followed by the platform's line separator.
		assertTrue(script.startsWith("; Build commands of the IDL project ProjTest" + System.lineSeparator() + ".RESET_SESSION"), script);
	}

	@Test
	public void featureSettings() throws CoreException {
		IDLProjectPluginProperties props = nature(m_project).getIDLProjectFeatureProperties();
		// The feature defaults are the project name as id, version 1.0.0, the project location as
		// output and a non-empty license.
		assertEquals("ProjTest", props.getFeatureID());
		assertEquals("1.0.0", props.getFeatureVersion());
		assertEquals(m_project.getLocation().toOSString(), props.getFeatureOutputLocation());
		assertFalse(props.getFeatureLicense().isEmpty());
		props.setFeatureID("com.example.proj");
		// The id is stored in the project, so a new properties object reads it back.
		assertEquals("com.example.proj", new IDLProjectPluginProperties(m_project).getFeatureID());
		IProject odd = ResourcesPlugin.getWorkspace().getRoot().getProject("my proj-2");
		// The default id turns the space and the hyphen into underscores. The project need not
		// exist for this.
		assertEquals("my_proj_2", new IDLProjectPluginProperties(odd).getDefaultFeatureID());
	}

	@Test
	public void idlPathHasTheManagedProjectsFolders() throws Exception {
		file("src/a.pro", "pro a\nend\n");
		file("doc/readme.txt", "x");
		IDLProjectManager manager = IDLProjectManager.getInstance();
		manager.touch(m_project);
		IIDLPathManager path = manager.getPathManager();
		// Touching puts the project location and src, which holds a .pro file, on the path, but
		// not doc, which holds only a text file.
		assertTrue(path.isOnPath(m_project.getLocation().toOSString()));
		assertTrue(manager.isOnPath(m_project.getFolder("src")));
		assertFalse(manager.isOnPath(m_project.getFolder("doc")));
		// A null compilation unit counts as on the path.
		assertTrue(path.isOnPath((com.cyroro.idldt.core.dom.IIDLCompilationUnit) null));

		nature(m_project).getIDLProjectProperties().setProjectPathManagement(false);
		manager.touch(m_project);
		// Without management, a touch takes the project and its folders off, and getPath no longer
		// holds the location.
		assertFalse(manager.isOnPath(m_project));
		assertFalse(manager.isOnPath(m_project.getFolder("src")));
		assertFalse(Arrays.asList(path.getPath()).contains(m_project.getLocation().toFile().getCanonicalPath()));
	}

	@Test
	public void newProjectWizardAndPropertyPage() throws Exception {
		// The name is read before the wizard opens, to compare with the name the wizard proposes.
		String name = IDLProjectNature.getNewProjectName();
		// A CoreException inside the display work is rethrown as an AssertionError so that it
		// fails the test.
		Driver.onDisplay(() -> {
			IWorkbench workbench = PlatformUI.getWorkbench();
			Shell shell = workbench.getActiveWorkbenchWindow().getShell();
			try {
				IWizard wizard = workbench.getNewWizardRegistry().findWizard("com.cyroro.idldt.core.ui.newProjectWizard").createWizard();
				assertTrue(wizard instanceof NewProjectWizard);
				((NewProjectWizard) wizard).init(workbench, StructuredSelection.EMPTY);
				WizardDialog dialog = new WizardDialog(shell, wizard);
				dialog.create();
				assertEquals(name, ((NewProjectWizardPage) wizard.getPages()[0]).getProjectName());
				// The wizard can finish with the proposed name unchanged, and finishing creates
				// that project.
				assertTrue(wizard.canFinish());
				assertTrue(wizard.performFinish());
				dialog.close();

				// A property dialog opened on ProjTest with the IDL page id has that page
				// selected.
				PreferenceDialog properties = PreferencesUtil.createPropertyDialogOn(shell, m_project, "com.cyroro.idldt.ui.propertyPage.idl", null, null);
				assertTrue(properties.getSelectedPage() instanceof IDLProjectPropertyPage);
				properties.close();
			} catch (CoreException e) {
				throw new AssertionError(e);
			}
		});
		// The project the wizard made is checked, then deleted even if the check fails.
		IProject made = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		try {
			assertTrue(IDLProjectNature.isIDLProject(made));
		} finally {
			made.delete(true, true, null);
		}
	}

	@Test
	public void coreAnswersTheProduct() {
		// The running product counts as the IDL workbench.
		assertTrue(IDLDTCorePlugin.isIDLWorkbenchProduct());
		assertNotNull(IDLDTCorePlugin.getDefault());
		assertNotNull(IDLDTCorePlugin.getWorkbench());
	}
}
