/*
 * Creates an IDL project named PagesTest before each test and deletes it afterwards. Against it
 * the tests drive the new-project wizard page, the project and compile-order property pages, the
 * exclude-from-build toggle, marker creation and the update-site export. UI work runs through
 * Driver.onDisplay. Stored settings are checked after closing and reopening the project, so the
 * assertions read what was persisted, not what a page still holds. The file helper makes small
 * .pro files. checkboxes and texts find widgets by walking the control tree depth first, so an
 * index means creation order.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.tests.Driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.actions.ToggleExcludeFromBuildAction;
import com.cyroro.idldt.core.IDLProjectCompileProperties;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectPluginProperties;
import com.cyroro.idldt.core.IDLProjectProperties;
import com.cyroro.idldt.featurewizard.UpdateSiteBuilder;
import com.cyroro.idldt.project.NewProjectWizard;
import com.cyroro.idldt.project.NewProjectWizardPage;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The new-project wizard's page refuses names that are taken or malformed; the property pages of
 * an IDL project store what the user sets, so that it is there again after the project is closed
 * and opened; the compile order page and the context menu toggle set the compile order and the
 * exclusion from the build; the markers of the types the code names are problems or tasks; the
 * export writes the update site's XML.
 */
public class IDLProjectPagesTest {

	/**
	 * A new project per test, created in setUp and deleted in tearDown.
	 */
	private IProject m_project;

	@BeforeEach
	public void setUp() {
		// createIDLProject returns null on failure. The creation error message then becomes the
		// assertion's text.
		m_project = IDLProjectNature.createIDLProject("PagesTest", null, false);
		assertNotNull(m_project, IDLProjectNature.getProjectCreationErrorMessage());
	}

	@AfterEach
	public void tearDown() throws CoreException {
		// Deletes the project's content as well, so the next setUp can create a project of the
		// same name.
		m_project.delete(true, true, null);
	}

	@Test
	public void newProjectPageRefusesTakenAndMalformedNames() {
		Driver.onDisplay(() -> {
			NewProjectWizard wizard = new NewProjectWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
			dialog.create();
			try {
				NewProjectWizardPage page = (NewProjectWizardPage) wizard.getPages()[0];
				// The name field is the first Text control found in the page's control tree.
				Text name = texts(page.getControl()).get(0);
				// Each pair is a refused name and the message the page must show. "pagestest"
				// differs from the existing project only in case and is still refused as taken.
				String[][] refused = { { "pagestest", Messages.NewProjWiz_MsgNameAlreadyUsed },
						{ "a/b", Messages.NewProjWiz_MsgBadCharacterInName },
						{ " Other", Messages.NewProjWiz_MsgNameNoBeginEndSpaces },
						{ "", Messages.NewProjWiz_MsgEnterName } };
				// Each refused name also leaves the page incomplete. The name is passed as the
				// failure text, so a failing case identifies itself.
				for (String[] nameAndMessage : refused) {
					name.setText(nameAndMessage[0]);
					assertEquals(nameAndMessage[1], page.getMessage(), nameAndMessage[0]);
					assertFalse(page.isPageComplete(), nameAndMessage[0]);
				}
				// A free, well-formed name completes the page. The page's message is shown if it
				// does not.
				name.setText("Other");
				assertTrue(page.isPageComplete(), page.getMessage());
			} finally {
				dialog.close();
			}
		});
	}

	@Test
	public void projectPageSettingsOutliveClosingTheProject() throws Exception {
		Driver.onDisplay(() -> {
			Shell shell = new Shell();
			try {
				// The page is built directly in a throwaway shell, which the finally block
				// disposes.
				IDLProjectPropertyPage page = new IDLProjectPropertyPage();
				page.setElement(m_project);
				page.createControl(shell);
				List<Button> boxes = checkboxes(page.getControl());
				Text runCommand = texts(page.getControl()).get(0);
				assertFalse(boxes.get(0).getSelection());
				assertTrue(page.isValid(), page.getMessage());
				// A run command of only spaces makes the page invalid. Any non-blank command makes
				// it valid again.
				runCommand.setText("  ");
				assertFalse(page.isValid());
				runCommand.setText("hello, 1");
				assertTrue(page.isValid());
				for (Button box : boxes)
					box.setSelection(true);
				// performOk stores every setting. The project is then closed and reopened, so the
				// values below must come from storage.
				assertTrue(page.performOk());
			} finally {
				shell.dispose();
			}
		});
		m_project.close(null);
		m_project.open(null);
		// The run command and all three options checked on the page survive the reopen.
		IDLProjectProperties props = ((IDLProjectNature) m_project.getNature(IDLProjectNature.NATURE_ID)).getIDLProjectProperties();
		assertEquals("hello, 1", props.getRunCommand());
		assertTrue(props.isProjectPathManaged());
		assertTrue(props.isRunBeginsWithReset());
		assertTrue(props.getRunBeginsWithBuild());
	}

	@Test
	public void compileOrderPageAndToggleSetOrderAndExclusion() throws Exception {
		// notes.txt is not a .pro file, so the compile order page lists only the three .pro files,
		// in path order.
		IFile a = file("a.pro");
		IFile b = file("b.pro");
		IFile c = file("sub/c.pro");
		IFile notes = file("notes.txt");
		Driver.onDisplay(() -> {
			// Opens the project's property dialog directly on the compile order page, given by its
			// page id.
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(null, m_project,
					"com.cyroro.idldt.ui.propertyPage.idl.compileorder", null, null); //$NON-NLS-1$
			try {
				IDLProjectPropertyCompileOrderPage page = (IDLProjectPropertyCompileOrderPage) dialog.getSelectedPage();
				List<String> labels = new ArrayList<String>();
				for (TreeItem item : page.viewer.getTree().getItems())
					labels.add(item.getText());
				assertEquals(Arrays.asList("a.pro", "b.pro", "sub/c.pro"), labels);
				assertEquals(3, page.viewer.getCheckedElements().length);
				page.viewer.setSelection(new StructuredSelection(c));
				// Moving c to the top and unchecking b should give the order c, a, b with b
				// excluded.
				page.moveSelectedElement(page.moveToTopButton);
				page.viewer.setChecked(b, false);
				assertTrue(page.performOk());
			} finally {
				dialog.close();
			}
		});
		m_project.close(null);
		m_project.open(null);
		// Read after reopening: all files in the stored order, then, from a copy, only those not
		// excluded.
		List<IFile> order = IDLProjectCompileProperties.getAllProjectFilesInCompileOrder(m_project);
		assertEquals(Arrays.asList(c, a, b), order);
		assertEquals(Arrays.asList(c, a), IDLProjectCompileProperties.removeExcludedFiles(new java.util.Vector<IFile>(order)));

		ToggleExcludeFromBuildAction toggle = new ToggleExcludeFromBuildAction();
		// A plain check-box action receives the enablement and checked state that the toggle sets.
		IAction action = new Action("", IAction.AS_CHECK_BOX) { //$NON-NLS-1$
		};
		// b is excluded, so with b and notes.txt selected the toggle is enabled and checked.
		// notes.txt does not change that.
		toggle.selectionChanged(action, new StructuredSelection(Arrays.asList(b, notes)));
		assertTrue(action.isEnabled());
		assertTrue(action.isChecked());
		// Unchecking and running the toggle includes b in the build again.
		action.setChecked(false);
		toggle.run(action);
		assertFalse(IDLProjectCompileProperties.isExcludedFromBuild(b));
		// Changing the exclusion outside the action, then calling the static update, refreshes the
		// action's checked state.
		IDLProjectCompileProperties.setExcludedFromBuild(b, true);
		ToggleExcludeFromBuildAction.update();
		assertTrue(action.isChecked());
		// With only the text file selected, the toggle is disabled and unchecked.
		toggle.selectionChanged(action, new StructuredSelection(notes));
		assertFalse(action.isEnabled());
		assertFalse(action.isChecked());
	}

	@Test
	public void markersOfTheCodesTypesAreProblemsAndTasks() throws Exception {
		// A path under the project's location for which no workspace file was created.
		String path = m_project.getLocation().append("outside.pro").toOSString(); //$NON-NLS-1$
		// Each marker type id paired with the base type it must extend. Every one must also be a
		// text marker.
		String[][] types = { { "com.cyroro.idldt.core.ui.marker.IDLCompileErrorMarker", IMarker.PROBLEM }, //$NON-NLS-1$
				{ "com.cyroro.idldt.core.ui.marker.IDLDupeRoutineWarningMarker", IMarker.PROBLEM }, //$NON-NLS-1$
				{ "com.cyroro.idldt.core.ui.marker.IDLTodoTaskMarker", IMarker.TASK } }; //$NON-NLS-1$
		for (String[] type : types) {
			IMarker marker = WorkspaceUtilities.createProblemMarker(path, type[0]);
			assertTrue(marker.isSubtypeOf(type[1]), type[0]);
			assertTrue(marker.isSubtypeOf(IMarker.TEXT), type[0]);
			// Exactly one marker of the base type is found at the path, the one just created.
			assertEquals(1, WorkspaceUtilities.getMarkersAsCollection(path, type[1]).size(), type[0]);
			// The marker is deleted each time, so the next type's count sees only its own marker.
			WorkspaceUtilities.deleteProblemMarker(marker);
			assertFalse(marker.exists());
		}
	}

	@Test
	public void exportWritesUpdateSiteXml() throws Exception {
		file("a.pro");
		File out = Files.createTempDirectory("site").toFile();
		IDLProjectPluginProperties props = ((IDLProjectNature) m_project.getNature(IDLProjectNature.NATURE_ID)).getIDLProjectFeatureProperties();
		props.setFeatureOutputLocation(out.getPath());
		props.setFeatureID("com.example.pages");
		props.setFeatureVersion("1.2.3");
		// The description and the update URL contain &, <, > and quotes. The XML must escape them
		// so that parsing it back yields the exact text.
		props.setFeatureDescription("Tools for A & B <2>");
		props.setFeatureUpdateURL("http://example.com/site?a=1&b=\"2\"");
		UpdateSiteBuilder builder = new UpdateSiteBuilder(m_project);
		builder.createUpdateSite(new NullProgressMonitor(), m_project);
		assertTrue(builder.success(), String.valueOf(builder.getException()));

		// Output layout: a directory named after the feature id plus _updatesite, holding
		// site.xml, features/<id>.feature_<version>.jar and plugins/<id>_<version>.jar.
		File siteDir = new File(out, "com.example.pages_updatesite");
		File site = new File(siteDir, "site.xml");
		// The file must start with the XML declaration naming UTF-8.
		assertTrue(Files.readString(site.toPath()).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(site).getDocumentElement();
		assertEquals("site", root.getTagName());
		Element description = (Element) root.getElementsByTagName("description").item(0);
		assertEquals("Tools for A & B <2>", description.getTextContent());
		assertEquals("http://example.com/site?a=1&b=\"2\"", description.getAttribute("url"));
		Element feature = (Element) root.getElementsByTagName("feature").item(0);
		assertEquals("features/com.example.pages.feature_1.2.3.jar", feature.getAttribute("url"));

		try (JarFile jar = new JarFile(new File(siteDir, "features/com.example.pages.feature_1.2.3.jar"))) {
			Element featureXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(jar.getInputStream(jar.getEntry("feature.xml"))).getDocumentElement();
			// The feature id is the set id plus ".feature", and its first plugin entry uses the
			// set id itself.
			assertEquals("com.example.pages.feature", featureXml.getAttribute("id"));
			assertEquals("com.example.pages", ((Element) featureXml.getElementsByTagName("plugin").item(0)).getAttribute("id"));
		}
		try (JarFile jar = new JarFile(new File(siteDir, "plugins/com.example.pages_1.2.3.jar"))) {
			// The plugin jar contains the project's a.pro at its root.
			assertNotNull(jar.getEntry("a.pro"));
		}
	}

	/**
	 * Creates a project file holding a minimal IDL procedure. Only the immediate parent folder is
	 * created if missing, which is enough for sub/c.pro.
	 */
	private IFile file(String path) throws CoreException {
		IFile file = m_project.getFile(path);
		if (!file.getParent().exists())
			((IFolder) file.getParent()).create(true, true, null);
		file.create(new ByteArrayInputStream("pro x\nend\n".getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/**
	 * A Button counts only with the SWT.CHECK style, so push buttons and radio buttons are
	 * skipped.
	 */
	private static List<Button> checkboxes(Control control) {
		List<Button> found = new ArrayList<Button>();
		if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0)
			found.add((Button) control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren())
				found.addAll(checkboxes(child));
		}
		return found;
	}

	private static List<Text> texts(Control control) {
		List<Text> found = new ArrayList<Text>();
		if (control instanceof Text)
			found.add((Text) control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren())
				found.addAll(texts(child));
		}
		return found;
	}
}
