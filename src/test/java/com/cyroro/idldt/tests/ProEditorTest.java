/*
 * Drives the PRO editor as a user would: each test first waits for the interpreter, redirects the
 * session's log output into a Recorder, and opens greet.pro, written from GREET, in a ProEditor;
 * close restores the previous log handler and cleans up the workbench. The tests check syntax
 * colors against the preference store, routine proposals after a typed prefix, the outline's two
 * routines, word help and the update check reaching the interpreter's output, coverage annotations
 * after running greet, and the problems decorator on a file that fails to compile. Widget access
 * goes through Workbench.ui and waiting through Workbench.waitFor.
 */
package com.cyroro.idldt.tests;

import static com.cyroro.idldt.tests.Workbench.ui;
import static com.cyroro.idldt.tests.Workbench.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;
import com.cyroro.idldt.proeditor.pro.ProToken;
import com.cyroro.idldt.ui.IDLCheckUpdates;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The PRO editor as a user meets it: a .pro file opened in it, colored from the preferences,
 * content assist, the outline, help on a word and the check for updates sent to the interpreter,
 * and the code coverage markers.
 */
public class ProEditorTest {
	static final String GREET = "; Greets twice.\npro greet, name\n  print, 'Hello ', name\n  n = 2 * 21\nend\n\n"
			+ "function twice, v\n  return, v * 2\nend\n";
	/**
	 * Collects whatever the interpreter writes to the log in m_out, so tests can poll for expected
	 * output.
	 */
	InterpreterConnectionTest.Recorder m_rec = new InterpreterConnectionTest.Recorder();
	IOutputLogHandler m_oldLog;
	ProEditor m_editor;

	@BeforeEach
	public void open() throws Exception {
		InterpreterConnectionTest.awaitServerReady();
		// Kept so close can put the session's own log handler back after each test.
		m_oldLog = IPS.proxy().getLogWindowHandler();
		IPS.proxy().setLogWindowHandler(m_rec);
		m_editor = Workbench.open(Workbench.file("greet.pro", GREET));
	}

	@AfterEach
	public void close() throws Exception {
		IPS.proxy().setLogWindowHandler(m_oldLog);
		Workbench.cleanUp();
	}

	@Test
	public void keywordAndCommentHaveThePreferenceColors() {
		ui(() -> {
			StyledText text = m_editor.getViewer().getTextWidget();
			assertEquals(PreferenceConverter.getColor(UIPreferenceManager.getPreferenceStore(), ProToken.RESERVED_WORD),
					text.getStyleRangeAtOffset(GREET.indexOf("pro")).foreground.getRGB());
			assertEquals(PreferenceConverter.getColor(UIPreferenceManager.getPreferenceStore(), ProToken.COMMENT),
					text.getStyleRangeAtOffset(GREET.indexOf("Greets")).foreground.getRGB());
			int end = GREET.indexOf("end");
			m_editor.getViewer().getDocument().replace(end, 0, "  t = `a${b\n"); // its } is not typed yet
			m_editor.getViewer().getDocument().replace(end, 0, "  u = {a: 1} + n\n");
			assertEquals(text.getStyleRangeAtOffset(GREET.indexOf("*")).foreground,
					text.getStyleRangeAtOffset(end + "  u = {a: 1} ".length()).foreground, "a brace of code ends no template string");
			return null;
		});
	}

	@Test
	public void contentAssistProposesRoutinesAfterAPrefix() {
		List<String> proposals = ui(() -> {
			int offset = GREET.indexOf("  n =");
			m_editor.getViewer().getDocument().replace(offset, 0, "  pri\n");
			List<String> list = new ArrayList<>();
			for (ICompletionProposal p : new ProCompletionProcessor().computeCompletionProposals(m_editor.getViewer(), offset + 5))
				list.add(p.getDisplayString());
			return list;
		});
		assertTrue(proposals.stream().anyMatch(p -> p.startsWith("PRINT")), proposals.toString());
		// Every proposal must start with the prefix, ignoring case, and PRINT must be among them.
		assertTrue(proposals.stream().allMatch(p -> p.toLowerCase().startsWith("pri")), proposals.toString());
	}

	@Test
	public void outlineListsTheTwoRoutines() throws Exception {
		// The outline view is shown first so that the editor's outline page has a control to read.
		ui(() -> Workbench.page().showView(IPageLayout.ID_OUTLINE));
		Tree tree = ui(() -> (Tree) ((IContentOutlinePage) m_editor.getAdapter(IContentOutlinePage.class)).getControl());
		// The outline fills in later, so the test waits for one unit node holding both routines; a
		// function's label gets "( )".
		waitFor(() -> tree.getItemCount() == 1 && tree.getItem(0).getItemCount() == 2);
		ui(() -> {
			TreeItem unit = tree.getItem(0);
			assertEquals("greet.pro", unit.getText());
			assertEquals("greet", unit.getItem(0).getText());
			assertEquals("twice( )", unit.getItem(1).getText());
			return null;
		});
	}

	@Test
	public void helpOnAWordAndTheUpdateCheckGoToTheInterpreter() throws Exception {
		ui(() -> {
			// The caret is put two characters into "print"; help must find the whole word around
			// it and the interpreter writes PRINT's usage line to the log.
			m_editor.selectAndReveal(GREET.indexOf("print") + 2, 0);
			m_editor.showHelpSelection();
			return null;
		});
		waitFor(() -> m_rec.m_out.toString().contains("PRINT, Expression ; Writes expressions to the output\n"));
		// The update check is run with no action and must report through the log that there is no
		// update site.
		new IDLCheckUpdates().run(null);
		waitFor(() -> m_rec.m_out.toString().contains("no update site to check"));
	}

	@Test
	public void codeCoverageMarksTheLinesRunAndNotRun() throws Exception {
		InterpreterConnectionTest.run(".compile '" + m_editor.getEditorInput().getAdapter(IFile.class)
				.getLocation().toOSString() + "'");
		InterpreterConnectionTest.run("greet, 'a'");
		IAnnotationModel model = ui(() -> m_editor.getDocumentProvider().getAnnotationModel(m_editor.getEditorInput()));
		IHandlerService handlers = ui(() -> m_editor.getSite().getService(IHandlerService.class));
		// The command toggles coverage display; the finally block runs it again to turn it off,
		// after which no coverage annotation may remain.
		ui(() -> handlers.executeCommand("com.cyroro.idldt.ui.commands.codeCoverage", null));
		try {
			waitFor(() -> coverage(model).size() == 3);
			assertEquals("[codecoveragenotrun 8, codecoveragerun 3, codecoveragerun 4]", coverage(model).toString());
		} finally {
			ui(() -> handlers.executeCommand("com.cyroro.idldt.ui.commands.codeCoverage", null));
		}
		waitFor(() -> coverage(model).isEmpty());
	}

	@Test
	public void compileErrorDecoratesTheFile() throws Exception {
		// The unclosed parenthesis makes the compile fail; the decorator must return null before
		// the compile and an image once the error is reported.
		IFile file = Workbench.file("broken.pro", "pro broken\n  x = (1 +\nend\n");
		String compile = ".compile '" + file.getLocation().toOSString() + "'";
		ILabelDecorator decorator = ui(() -> PlatformUI.getWorkbench().getDecoratorManager()
				.getLabelDecorator("com.cyroro.idldt.ui.problemsLabelDecorator"));
		Image image = ui(() -> PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE));
		assertNull(ui(() -> decorator.decorateImage(image, file)));
		InterpreterConnectionTest.run(compile);
		try {
			waitFor(() -> decorator.decorateImage(image, file) != null);
		} finally {
			// Valid contents are written back and compiled again so the error and its decoration
			// are cleared, checked by the last wait.
			file.setContents(new java.io.ByteArrayInputStream("pro broken\nend\n".getBytes()), true, false, null);
			InterpreterConnectionTest.run(compile);
		}
		waitFor(() -> decorator.decorateImage(image, file) == null);
	}

	/** The code coverage annotations of the model, each as its type and line, sorted. */
	List<String> coverage(IAnnotationModel model) {
		List<String> list = new ArrayList<>();
		for (Iterator<Annotation> i = model.getAnnotationIterator(); i.hasNext();) {
			Annotation a = i.next();
			if (a.getType().startsWith("com.cyroro.idldt.ui.codecoverage"))
				list.add(a.getType().substring(20) + " " + (GREET.substring(0, model.getPosition(a).getOffset()).split("\n", -1).length));
		}
		// Natural order puts "codecoveragenotrun 8" before "codecoveragerun 3", which the expected
		// string depends on.
		list.sort(null);
		return list;
	}
}
