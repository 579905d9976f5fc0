/*
 * Checks the IDL project jobs end to end: each test waits for the interpreter, creates a fresh
 * project named JobsTest with the IDL nature and keeps its properties, and tearDown deletes the
 * project with its contents. The tests drive the build and feature property pages and check what
 * they store, run the project's run command in the session and read the result back as a session
 * variable, count decorator overlays on excluded files and path folders, wait for
 * duplicate-routine warnings to appear and go, and run the export wizard into a temporary folder.
 * The static helpers poll with a timeout, read session variables, collect widgets of a type and
 * count overlays; other tests can use the public ones.
 */
package com.cyroro.idldt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.actions.RunIDLProjectAction;
import com.cyroro.idldt.core.IDLProjectCompileProperties;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectProperties;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.featurewizard.IDLExportPluginWizard;
import com.cyroro.idldt.internal.ui.IDLProjectBuildPropertyPage;
import com.cyroro.idldt.internal.ui.IDLProjectFeaturePropertyPage;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.jdml.ips.IDLVariable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The IDL project jobs as the program joins them: the build and feature pages store what the user
 * sets, Run Project runs the run command in the session, the decorators mark excluded files and
 * folders on the path, the collision detector warns of routines defined twice on the path, and the
 * export wizard writes the update site.
 */
public class ProjectJobsTest {

	private IProject m_project;
	private IDLProjectProperties m_props;

	/**
	 * The condition is checked before each 100 ms sleep, so a condition already true returns at
	 * once; after 30 seconds the assertion fails naming what was awaited.
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/**
	 * Reads the variable from the running session as a string, or null when the session has no
	 * variable of that name.
	 */
	public static String variable(String name) {
		IDLVariable var = IPS.commands().getIDLVariable(name);
		return var == null ? null : var.getString();
	}

	/**
	 * Collects depth first in child order and includes the starting control itself when it is of
	 * the type.
	 */
	public static <T extends Control> List<T> controls(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(controls(child, type));
		return found;
	}

	/**
	 * Only the direct parent folder is created when missing, so the paths used here are at most
	 * one folder deep; a file at the top has the project, which exists, as its parent.
	 */
	private IFile file(String path, String text) throws CoreException {
		IFile file = m_project.getFile(path);
		if (!file.getParent().exists())
			((IFolder) file.getParent()).create(true, true, null);
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/**
	 * Searches the whole workspace and gives each duplicate-routine warning as its routine name, a
	 * space and its file path.
	 */
	private static List<String> collisions() throws CoreException {
		List<String> names = new ArrayList<String>();
		for (IMarker marker : ResourcesPlugin.getWorkspace().getRoot().findMarkers(
				"com.cyroro.idldt.core.ui.marker.IDLDupeRoutineWarningMarker", false, IResource.DEPTH_INFINITE)) //$NON-NLS-1$
			names.add(marker.getAttribute("ROUTINE_NAME", "") + " " + marker.getAttribute("EXTERNAL_FILE_PATH", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		return names;
	}

	/** The number of overlays the registered decorator puts on the element. */
	private static int overlays(String decoratorId, Object element) throws CoreException {
		// The IDecoration is a dynamic proxy that counts addOverlay calls and ignores every other
		// call; the decorator class is looked up by id in the extension registry and a new
		// instance decorates the element, so the count does not depend on the decorator being
		// enabled.
		int[] count = { 0 };
		IDecoration decoration = (IDecoration) Proxy.newProxyInstance(IDecoration.class.getClassLoader(),
				new Class<?>[] { IDecoration.class }, (proxy, method, args) -> {
					if (method.getName().equals("addOverlay")) //$NON-NLS-1$
						count[0]++;
					return null;
				});
		for (IConfigurationElement declared : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.decorators")) //$NON-NLS-1$
			if (decoratorId.equals(declared.getAttribute("id"))) //$NON-NLS-1$
				((ILightweightLabelDecorator) declared.createExecutableExtension("class")).decorate(element, decoration); //$NON-NLS-1$
		return count[0];
	}

	@BeforeEach
	public void setUp() throws Exception {
		// The project is created only once the interpreter is up, since the project's path work
		// and the tests talk to the session.
		waitFor("the interpreter", () -> IPS.proxy().isInitialized());
		m_project = IDLProjectNature.createIDLProject("JobsTest", null, true);
		m_props = ((IDLProjectNature) m_project.getNature(IDLProjectNature.NATURE_ID)).getIDLProjectProperties();
	}

	@AfterEach
	public void tearDown() throws CoreException {
		// Deleting with contents removes the files so the next test can create the same project
		// again.
		m_project.delete(true, true, null);
	}

	@Test
	public void buildAndFeaturePagesStoreTheirSettings() throws Exception {
		Driver.onDisplay(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(null, m_project,
					"com.cyroro.idldt.ui.propertyPage.idl.build", null, null); //$NON-NLS-1$
			try {
				IDLProjectBuildPropertyPage build = (IDLProjectBuildPropertyPage) dialog.getSelectedPage();
				// The save-file name field is the text that ends in ".sav", found by its default
				// value.
				Text name = controls(build.getControl(), Text.class).stream().filter(t -> t.getText().endsWith(".sav")).findFirst().get(); //$NON-NLS-1$
				for (Button box : controls(build.getControl(), Button.class))
					if (Messages.IDLProjectPropertyPage_CreateSaveFile.equals(box.getText())) {
						box.setSelection(true);
						box.notifyListeners(SWT.Selection, new Event());
						// With the box ticked a blank name must make the page invalid; unticking
						// must make it valid again, as an unticked box needs no name.
						name.setText(" "); //$NON-NLS-1$
						assertFalse(build.isValid());
						box.setSelection(false);
						box.notifyListeners(SWT.Selection, new Event());
						assertTrue(build.isValid(), "an unticked box needs no name: " + build.getMessage()); //$NON-NLS-1$
						name.setText("jobs.sav"); //$NON-NLS-1$
						box.setSelection(true);
					}
				// performOk stores the page's values, read back through the project properties
				// after the dialog closes.
				assertTrue(build.performOk());
			} finally {
				dialog.close();
			}
			dialog = PreferencesUtil.createPropertyDialogOn(null, m_project, "com.cyroro.idldt.ui.propertyPage.idl.feature", null, null); //$NON-NLS-1$
			try {
				IDLProjectFeaturePropertyPage feature = (IDLProjectFeaturePropertyPage) dialog.getSelectedPage();
				// The feature ID is the page's first text field and defaults to the project name.
				Text id = controls(feature.getControl(), Text.class).get(0);
				assertEquals("JobsTest", id.getText()); //$NON-NLS-1$
				id.setText("com.example.jobs"); //$NON-NLS-1$
				assertTrue(feature.performOk());
			} finally {
				dialog.close();
			}
		});
		assertTrue(m_props.isCreateSaveFile());
		assertEquals("com.example.jobs", //$NON-NLS-1$
				((IDLProjectNature) m_project.getNature(IDLProjectNature.NATURE_ID)).getIDLProjectFeatureProperties().getFeatureID());
	}

	@Test
	public void runProjectRunsTheRunCommandInTheSession() throws Exception {
		// selectionChanged enables and labels the Action it is given, so its state shows what the
		// workbench would show.
		Action proxy = new Action() {
		};
		RunIDLProjectAction run = new RunIDLProjectAction();
		// A blank run command must leave the action disabled for the project.
		m_props.setRunCommand(" "); //$NON-NLS-1$
		Driver.onDisplay(() -> {
			run.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			run.selectionChanged(proxy, new StructuredSelection(m_project));
		});
		assertFalse(proxy.isEnabled(), "a project without a run command");
		m_props.setRunCommand("jobs_ran = 6 * 7"); //$NON-NLS-1$
		Driver.onDisplay(() -> run.selectionChanged(proxy, new StructuredSelection(m_project)));
		assertTrue(proxy.isEnabled());
		// The label is the Run Project message followed by the project name.
		assertEquals(Messages.RunIDLProjectAction_RunProject + " JobsTest", proxy.getText()); //$NON-NLS-1$
		Driver.onDisplay(() -> run.run(proxy));
		// The run command sets jobs_ran to 6 * 7 in the session, so the variable reading 42 shows
		// it ran there.
		waitFor("the run command", () -> "42".equals(variable("jobs_ran"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void decoratorsMarkExcludedFilesAndFoldersOnThePath() throws Exception {
		// src holds a PRO file and so goes on the path; doc holds only a text file and must not.
		IFile pro = file("src/a.pro", "pro a\nend\n"); //$NON-NLS-1$ //$NON-NLS-2$
		file("doc/readme.txt", "about a"); //$NON-NLS-1$ //$NON-NLS-2$
		String excluded = "com.cyroro.idldt.core.ui.excludedFromBuildDecorator", onPath = "com.cyroro.idldt.core.ui.onPathDecorator"; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, overlays(excluded, pro));
		// Marking the file excluded from the build must add exactly one overlay from the excluded
		// decorator.
		IDLProjectCompileProperties.setExcludedFromBuild(pro, true);
		assertEquals(1, overlays(excluded, pro));
		// The path is updated asynchronously, so the test waits for src to be on it before
		// counting overlays; only folders on the path get the overlay, never a file.
		waitFor("the source folder on the path", () -> IPS.proxy().getProjectManager().isOnPath(m_project.getFolder("src"))); //$NON-NLS-1$
		assertEquals(1, overlays(onPath, m_project.getFolder("src"))); //$NON-NLS-1$
		assertEquals(0, overlays(onPath, m_project.getFolder("doc"))); //$NON-NLS-1$
		assertEquals(0, overlays(onPath, pro));
	}

	@Test
	public void collisionDetectorWarnsOfRoutinesDefinedTwiceOnThePath() throws Exception {
		file("one.pro", "pro jobs_twice\nend\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// jobs_twice is defined in both files, giving one warning per file, and two.pro also
		// defines print, which collides with the system PRINT, giving a warning for each side, the
		// system one labeled with the System_Routine message.
		IFile two = file("two.pro", "pro jobs_twice\nend\n\npro print\nend\n"); //$NON-NLS-1$ //$NON-NLS-2$
		String one = m_project.getFile("one.pro").getLocation().toOSString(), second = two.getLocation().toOSString(); //$NON-NLS-1$
		// PRINT is an interpreter system routine: a user PRINT on the path shadows it.
		waitFor("the warnings", () -> {
			try {
				List<String> names = collisions();
				return names.contains("jobs_twice " + one) && names.contains("jobs_twice " + second) //$NON-NLS-1$ //$NON-NLS-2$
						&& names.contains("print " + second) && names.contains("PRINT " + Messages.System_Routine); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (CoreException e) {
				throw new AssertionError(e);
			}
		});
		// With two.pro gone, one.pro alone defines nothing twice, so every warning must go.
		two.delete(true, null);
		waitFor("the warnings to go", () -> {
			try {
				return collisions().isEmpty();
			} catch (CoreException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void exportWizardWritesTheUpdateSite() throws Exception {
		file("a.pro", "pro a\nend\n"); //$NON-NLS-1$ //$NON-NLS-2$
		File out = Files.createTempDirectory("jobsite").toFile(); //$NON-NLS-1$
		((IDLProjectNature) m_project.getNature(IDLProjectNature.NATURE_ID)).getIDLProjectFeatureProperties().setFeatureOutputLocation(out.getPath());
		Driver.onDisplay(() -> {
			IDLExportPluginWizard wizard = new IDLExportPluginWizard();
			wizard.init(m_project);
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			dialog.create();
			try {
				// performFinish runs the export; it must write the update site folder named after
				// the project with site.xml and the project's plug-in jar at version 1.0.0.
				assertTrue(wizard.performFinish());
			} finally {
				dialog.close();
			}
		});
		assertTrue(new File(out, "JobsTest_updatesite/site.xml").isFile()); //$NON-NLS-1$
		assertTrue(new File(out, "JobsTest_updatesite/plugins/JobsTest_1.0.0.jar").isFile()); //$NON-NLS-1$
	}
}
