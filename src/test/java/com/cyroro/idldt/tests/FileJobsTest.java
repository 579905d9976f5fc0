/*
 * Runs the workbench's file actions against a fresh IDL project and checks their effect in
 * editors, the breakpoint manager and the interpreter. Wizards come from the new-wizard registry
 * and are initialised with an empty selection before use. Widget and editor work goes through
 * Driver on the display thread, and waits on the interpreter use ProjectJobsTest.waitFor. tearDown
 * closes all editors without saving and deletes the project with its contents, so files made in
 * one test never reach the next.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.ProjectJobsTest.controls;
import static com.cyroro.idldt.tests.ProjectJobsTest.variable;
import static com.cyroro.idldt.tests.ProjectJobsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectProperties;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLBreakpointManager;
import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;
import com.cyroro.idldt.internal.ui.NonExistentProEditorInput;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.actions.OpenWithProEditorAction;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The file jobs as the program joins them: the new untitled file wizard, opening any file with the
 * IDL editor, the launchers that hand save, session and data files to the interpreter, and the ENVI
 * extension wizard's project made from its template.
 */
public class FileJobsTest {

	private IProject m_project;

	/**
	 * create fails when the file already exists, so each name is used once per test.
	 */
	private IFile file(String name, byte[] content) throws CoreException {
		IFile file = m_project.getFile(name);
		file.create(new ByteArrayInputStream(content), true, null);
		return file;
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static IWizard newWizard(String id) throws CoreException {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// The descriptor builds a new wizard instance, and init runs before its pages or
		// performFinish are used.
		INewWizard wizard = (INewWizard) workbench.getNewWizardRegistry().findWizard(id).createWizard();
		wizard.init(workbench, StructuredSelection.EMPTY);
		return wizard;
	}

	@BeforeEach
	public void setUp() throws Exception {
		// Waits until the interpreter is initialised, since some tests hand files to it.
		waitFor("the interpreter", () -> IPS.proxy().isInitialized());
		m_project = IDLProjectNature.createIDLProject("FilesTest", null, true);
	}

	@AfterEach
	public void tearDown() throws CoreException {
		Driver.onDisplay(() -> page().closeAllEditors(false));
		m_project.delete(true, true, null);
	}

	@Test
	public void newFileWizardOpensAnUntitledFileThatNamesItsLocation() {
		Driver.onDisplay(() -> {
			try {
				IWizardDescriptor wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(UIPlugin.ID_NEW_UNTITLED_PRO_WIZARD);
				// The untitled wizard has no pages and may finish early, so finishing it opens the
				// editor at once.
				assertTrue(wizard.canFinishEarly() && !wizard.hasPages());
				assertTrue(newWizard(UIPlugin.ID_NEW_UNTITLED_PRO_WIZARD).performFinish());
			} catch (CoreException e) {
				throw new AssertionError(e);
			}
			ProEditor editor = (ProEditor) page().getActiveEditor();
			assertTrue(editor.getEditorInput() instanceof NonExistentProEditorInput);
			assertTrue(editor.getTitle().startsWith("Untitled"), editor.getTitle()); //$NON-NLS-1$
			// The untitled editor has no file behind it, yet its input still yields an absolute
			// path ending in .pro.
			assertTrue(WorkspaceUtilities.getEditorsAbsolutePath(editor.getEditorInput()).lastSegment().endsWith(".pro")); //$NON-NLS-1$
		});
	}

	@Test
	public void breakpointsOfAnUntitledFileMoveToTheFileItIsSavedAs() throws Exception {
		IEditorInput input = Driver.ui(() -> {
			newWizard(UIPlugin.ID_NEW_UNTITLED_PRO_WIZARD).performFinish();
			return page().getActiveEditor().getEditorInput();
		});
		String untitled = WorkspaceUtilities.getEditorsAbsolutePath(input).toOSString();
		IDLBreakpointManager.getBreakpointManager().addBreakpoint(new IDLExternalLineBreakpoint(new Path(untitled), 1, 0));
		IFile saved = file("saved.pro", "pro saved\nend\n".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		ProEditorUtilities.transferBreakpoints(input, new FileEditorInput(saved));
		assertEquals(0, IDLBreakpointManager.getAllFromFile(untitled).length);
		IIDLBreakpoint[] moved = IDLBreakpointManager.getAllFromFile(saved.getLocation().toOSString());
		assertEquals(1, moved.length);
		// The moved breakpoint is removed so it does not carry into later tests.
		IDLBreakpointManager.getBreakpointManager().removeBreakpoint(moved[0], true);
	}

	@Test
	public void openWithIDLEditorOpensOneFile() throws Exception {
		IFile notes = file("notes.txt", "x = 1\n".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		IFile other = file("other.txt", new byte[0]); //$NON-NLS-1$
		Driver.onDisplay(() -> {
			// Closing everything first makes a null active editor mean that nothing was opened.
			page().closeAllEditors(false);
			OpenWithProEditorAction open = new OpenWithProEditorAction();
			// selectionChanged and run take an action, so an empty one is passed; only the
			// selection decides what happens.
			Action proxy = new Action() {
			};
			open.selectionChanged(proxy, new StructuredSelection(Arrays.asList(notes, other)));
			open.run(proxy);
			// With two files selected, nothing opens.
			assertNull(page().getActiveEditor(), "two files");
			open.selectionChanged(proxy, new StructuredSelection(notes));
			// With one file selected, it opens in the PRO editor even though it is a .txt file.
			open.run(proxy);
			assertTrue(page().getActiveEditor() instanceof ProEditor);
			assertEquals(notes, ((FileEditorInput) page().getActiveEditor().getEditorInput()).getFile());
		});
	}

	@Test
	public void launchersHandSaveSessionAndDataFilesToTheInterpreter() throws Exception {
		String dir = m_project.getLocation().toOSString();
		// Queued in order: make two variables, save each into the project's folder as a.sav and
		// b.isv, then delete them, so they can only come back from the files.
		IPS.commands().queueSilentExecuteString("launch_sav = 11 & launch_isv = 'session'", false, true); //$NON-NLS-1$
		IPS.commands().queueSilentExecuteString("save, launch_sav, filename='" + dir + "/a.sav'", false, true); //$NON-NLS-1$ //$NON-NLS-2$
		IPS.commands().queueSilentExecuteString("save, launch_isv, filename='" + dir + "/b.isv'", false, true); //$NON-NLS-1$ //$NON-NLS-2$
		IPS.commands().queueSilentExecuteString("delvar, launch_sav, launch_isv", false, true); //$NON-NLS-1$
		// b.isv is written by the later save command, so the wait ends once both saves have been
		// done.
		waitFor("the save files", () -> m_project.getLocation().append("b.isv").toFile().isFile()); //$NON-NLS-1$
		// launch_pic.png is written with a.sav's bytes through the workspace, so the project knows
		// it.
		file("launch_pic.png", Files.readAllBytes(m_project.getLocation().append("a.sav").toFile().toPath())); //$NON-NLS-1$ //$NON-NLS-2$
		// a.sav and b.isv were written outside the workspace, so a refresh lets the project see
		// them.
		m_project.refreshLocal(IResource.DEPTH_ONE, null);
		Driver.onDisplay(() -> {
			for (String name : List.of("a.sav", "b.isv", "launch_pic.png")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				try {
					// Opening each file gives no editor; the file goes to the interpreter instead,
					// which the wait below checks.
					assertNull(IDE.openEditor(page(), m_project.getFile(name)), name);
				} catch (PartInitException e) {
					throw new AssertionError(e);
				}
			}
		});
		// Restoring the two files brings the variables back with their saved values, and handing
		// over launch_pic.png makes a variable LAUNCH_PIC.
		waitFor("the restored variables and the read data", () -> "11".equals(variable("launch_sav")) //$NON-NLS-1$ //$NON-NLS-2$
				&& "session".equals(variable("launch_isv")) && variable("LAUNCH_PIC") != null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The interpreter's variables outlive the project, so they are deleted here.
		IPS.commands().queueSilentExecuteString("delvar, launch_sav, launch_isv, launch_pic", false, true); //$NON-NLS-1$
	}

	@Test
	public void enviExtensionWizardMakesAProjectFromItsTemplate() throws Exception {
		// A fresh directory for the extension's save file, checked against the project properties
		// below.
		String saveDir = Files.createTempDirectory("envi").toString(); //$NON-NLS-1$
		Driver.onDisplay(() -> {
			try {
				IWizard wizard = newWizard("com.cyroro.idldt.core.ui.newENVIExtensionWizard"); //$NON-NLS-1$
				WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
				dialog.create();
				// The first page's text fields are filled in the order controls returns them:
				// project name, extension label, routine and file name, path, and save directory;
				// a change in the page's layout changes that mapping.
				List<Text> fields = controls(wizard.getPages()[0].getControl(), Text.class);
				String[] values = { "EnviTest", "Test Extension", "envi_test_ext", "/Extensions/Test", saveDir }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				for (int i = 0; i < values.length; i++)
					fields.get(i).setText(values[i]);
				// If finishing is refused, the page's error message becomes the failure text.
				assertTrue(wizard.canFinish(), wizard.getPages()[0].getErrorMessage());
				assertTrue(wizard.performFinish());
				dialog.close();
			} catch (CoreException e) {
				throw new AssertionError(e);
			}
		});
		IProject envi = ResourcesPlugin.getWorkspace().getRoot().getProject("EnviTest"); //$NON-NLS-1$
		// The project is deleted in finally so a failed check does not leave it in the workspace.
		try {
			String code = Files.readString(envi.getFile("envi_test_ext.pro").getLocation().toFile().toPath()); //$NON-NLS-1$
			assertTrue(code.contains("pro envi_test_ext"), code); //$NON-NLS-1$
			// The template's routine carries the entered label, routine name and PATH.
			assertTrue(code.contains("'Test Extension', 'envi_test_ext', PATH='/Extensions/Test'"), code); //$NON-NLS-1$
			IDLProjectProperties props = ((IDLProjectNature) envi.getNature(IDLProjectNature.NATURE_ID)).getIDLProjectProperties();
			assertEquals("e = ENVI()", props.getRunCommand()); //$NON-NLS-1$
			// The save file is the routine name plus .sav, placed in the chosen directory.
			assertEquals(saveDir + "/envi_test_ext.sav", props.getSaveFileOutputPathWithoutDotSubstitution()); //$NON-NLS-1$
			assertNotNull(envi.getNature(IDLProjectNature.NATURE_ID));
		} finally {
			Driver.onDisplay(() -> page().closeAllEditors(false));
			envi.delete(true, true, null);
		}
	}
}
