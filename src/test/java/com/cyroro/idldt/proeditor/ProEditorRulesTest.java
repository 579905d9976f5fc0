/*
 * Runs the PRO editor's features against a small IDL file that is opened fresh in a real editor
 * before each test and closed again after it. TEXT holds a doc comment, a procedure that calls a
 * function and builds a structure, and that function, and most tests find their offsets in it with
 * indexOf. Document edits and widget calls go through ui so that they run on the display thread.
 * Content assist is checked by inserting one line above "n = ..." and asking a new completion
 * processor for proposals at the end of that line, with the document reset every time. One test
 * also compiles the file in the interpreter and stops it at a breakpoint, and it must resume the
 * interpreter before it ends.
 */
package com.cyroro.idldt.proeditor;

import static com.cyroro.idldt.tests.Workbench.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLBreakpointManager;
import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;
import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;
import com.cyroro.idldt.tests.Workbench;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of the PRO editor that its jobs rest on, on a file open in it. */
public class ProEditorRulesTest {
	/**
	 * Tests locate their offsets in this text, so changing it moves breakpoints, carets and the
	 * expected fold lengths.
	 */
	static final String TEXT = ";+\n; Demo.\n;-\npro rules_demo, name\n  print, (name[0] + 1)\n  n = rules_twice(name)\n  s = {rules_pt, px: 0, py: 0}\nend\n\n"
			+ "function rules_twice, v\n  return, v * 2\nend\n";
	IFile m_file;
	ProEditor m_editor;
	IDocument m_doc;

	@BeforeEach
	public void open() throws Exception {
		// Each test gets the file newly written and opened, so edits made by one test never reach
		// the next.
		m_file = Workbench.file("rules_demo.pro", TEXT);
		m_editor = Workbench.open(m_file);
		m_doc = ui(() -> m_editor.getViewer().getDocument());
	}

	@AfterEach
	public void close() throws Exception {
		Workbench.cleanUp();
	}

	/** Inserts text at an offset and returns the display strings proposed at the caret. */
	List<String> propose(int offset, String text, int caret) {
		return ui(() -> {
			m_doc.set(TEXT);
			m_doc.replace(offset, 0, text);
			List<String> list = new ArrayList<>();
			for (ICompletionProposal p : new ProCompletionProcessor().computeCompletionProposals(m_editor.getViewer(), caret))
				list.add(p.getDisplayString());
			return list;
		});
	}

	/** The display strings proposed at the end of a line inserted before the line "n = ...". */
	List<String> propose(String line) {
		// offset is the start of the "  n =" line and the caret goes at the end of the inserted
		// line; for "  x = !P", length 8, the caret is offset + 8, just before the added newline.
		int offset = TEXT.indexOf("  n =");
		return propose(offset, line + "\n", offset + line.length());
	}

	static boolean any(List<String> list, String prefix) {
		// Matches by prefix because display strings may carry more text after the name.
		return list.stream().anyMatch(s -> s.startsWith(prefix));
	}

	@Test
	public void contentAssistFollowsWhatPrecedesTheCaret() {
		List<String> sysvars = propose("  x = !P");
		assertTrue(any(sysvars, "!PATH") && any(sysvars, "!PI") && any(sysvars, "!PROMPT"), sysvars.toString());
		assertFalse(any(sysvars, "!DIR"), sysvars.toString());
		// Inserts "; :\n" at the start and puts the caret at 3, just after the colon inside a
		// comment, where doc tags and not code are expected.
		List<String> doc = propose(0, "; :\n", 3);
		assertTrue(any(doc, ":Params:") && any(doc, ":Returns:"), doc.toString());
		assertFalse(any(doc, "PRINT"), doc.toString());
		// s is the structure built from rules_pt in TEXT, so its fields px and py are expected
		// after "s.".
		List<String> fields = propose("  v = s.p");
		assertTrue(any(fields, "px") && any(fields, "py") && !any(fields, "PRINT"), fields.toString());
		List<String> names = propose("  t = {rules_");
		assertTrue(any(names, "rules_pt"), names.toString());
		// The dot in "s.px" must not turn the proposals for routine_info's argument into method
		// proposals.
		List<String> call = propose("  q = s.px + routine_info(");
		assertTrue(any(call, "SYSTEM") && any(call, "FUNCTIONS"), "a dot far left of the function is no method call: " + call);
		List<String> code = propose("  fo");
		assertTrue(any(code, "for") && any(code, "foreach"), code.toString());
	}

	@Test
	public void contentAssistOffersTheVariablesOfTheStoppedRoutine() throws Exception {
		IDLThread thread = IPS.proxy().getDebugTarget().getThread();
		// The breakpoint can only be hit once the file is compiled in the interpreter.
		IPS.commands().queueSilentExecuteString(".compile '" + m_file.getLocation().toOSString() + "'", false, true);
		IDLExternalLineBreakpoint bp = new IDLExternalLineBreakpoint(m_file.getLocation(), 6, TEXT.indexOf("  n ="));
		IDLBreakpointManager.getBreakpointManager().addBreakpoint(bp);
		try {
			// Calls the procedure up to 100 times, 100 ms apart, which gives about ten seconds for
			// the breakpoint to suspend the thread.
			for (int i = 0; i < 100 && !thread.isSuspended(); i++) {
				IPS.commands().queueSilentExecuteString("rules_demo, [4]", false, true);
				Thread.sleep(100);
			}
			List<String> vars = propose("  na");
			// A variable of the stopped routine is shown as its name followed by " - " and more
			// text.
			assertTrue(vars.stream().anyMatch(s -> s.startsWith("name - ")), vars.toString());
		} finally {
			IDLBreakpointManager.getBreakpointManager().removeBreakpoint(bp, true);
			if (thread.isSuspended())
				thread.terminate();
			// Waits until the thread has resumed and IDL is available again, so that later tests
			// find an idle interpreter.
			Workbench.waitFor(() -> !thread.isSuspended() && IPS.proxy().isIDLAvailable());
		}
	}

	@Test
	public void enterIndentsAndClosesTheBlock() {
		String text = ui(() -> {
			// The first "\nend\n" in TEXT closes the procedure, so the inserted line becomes the
			// last line of its body.
			int end = TEXT.indexOf("\nend\n");
			m_doc.replace(end, 0, "\n  if n gt 2 then begin");
			// The inserted text is 23 characters, 1 newline, 2 spaces and 20 for "if n gt 2 then
			// begin", so end + 23 puts the caret at the end of that line.
			m_editor.getViewer().getTextWidget().setCaretOffset(end + 23);
			// Inserting through the widget, not the document, is what triggers the editor's
			// handling of Enter.
			m_editor.getViewer().getTextWidget().insert("\n");
			return m_doc.get();
		});
		assertTrue(text.contains("  if n gt 2 then begin\n    \n  endif\nend\n"), text);
	}

	@Test
	public void enterOnTheLastLineClosesTheBlock() {
		String text = ui(() -> {
			// The document ends without a newline, so this covers Enter on the very last line.
			m_doc.set("pro last\n  if x then begin");
			m_editor.getViewer().getTextWidget().setCaretOffset(m_doc.getLength());
			m_editor.getViewer().getTextWidget().insert("\n");
			return m_doc.get();
		});
		assertEquals("pro last\n  if x then begin\n    \n  endif", text);
	}

	@Test
	public void tabIndentsToThePreviousLineOrOneStop() {
		ui(() -> {
			// end is the start of the procedure's "end" line; the newline inserted there leaves an
			// empty line at end.
			int end = TEXT.indexOf("\nend\n") + 1;
			m_doc.replace(end, 0, "\n");
			m_editor.selectAndReveal(end, 0);
			// The first tab copies the two-space indent of the line above.
			m_editor.getAction("IndentOnTab").run();
			assertEquals("  \nend", m_doc.get(end, 6));
			m_editor.selectAndReveal(end + 2, 0);
			m_editor.getAction("IndentOnTab").run();
			// A second tab from column 2 adds one more indent of two spaces, giving four.
			assertEquals("    \nend", m_doc.get(end, 8));
			return null;
		});
	}

	@Test
	public void matchingBracketMovesBetweenThePair() {
		ui(() -> {
			// open is the "(" before name[0] and close is the matching ")", 4 characters after the
			// start of " + 1)".
			int open = TEXT.indexOf("(name[0]"), close = TEXT.indexOf(" + 1)") + 4;
			m_editor.selectAndReveal(open + 1, 0);
			m_editor.gotoMatchingBracket();
			assertEquals(close + 1, caret());
			m_editor.gotoMatchingBracket();
			assertEquals(open + 1, caret());
			// With a three-character selection starting at the bracket, the selection offset is
			// expected to stay at open.
			m_editor.selectAndReveal(open, 3);
			m_editor.gotoMatchingBracket();
			assertEquals(open, caret());
			return null;
		});
	}

	int caret() {
		// The offset of the current selection, which is the caret when nothing is selected.
		return ((ITextSelection) m_editor.getSelectionProvider().getSelection()).getOffset();
	}

	@Test
	public void occurrencesAreWholeWordsOfAnyCase() {
		ui(() -> {
			// The added line puts "Name" in another case and "NAME_2", which only contains the
			// word, into the function.
			m_doc.replace(TEXT.indexOf("  return"), 0, "  NAME_2 = V + Name\n");
			m_editor.updateOccurrenceAnnotations(new TextSelection(m_doc, TEXT.indexOf("name"), 0));
			// The caret is in the first "name", the procedure's parameter; the three lowercase
			// uses and "Name" are marked, while "NAME_2" is not.
			assertEquals("[name, name, name, Name]", occurrences());
			m_editor.updateOccurrenceAnnotations(new TextSelection(m_doc, TEXT.indexOf("print"), 0));
			assertEquals("[]", occurrences());
			return null;
		});
	}

	String occurrences() {
		IAnnotationModel model = m_editor.getDocumentProvider().getAnnotationModel(m_editor.getEditorInput());
		List<Position> positions = new ArrayList<>();
		for (Iterator<Annotation> i = model.getAnnotationIterator(); i.hasNext();) {
			Annotation a = i.next();
			if (a.getType().equals("com.cyroro.idldt.ui.occurrences"))
				positions.add(model.getPosition(a));
		}
		// The model's iterator gives no particular order, so positions are sorted by offset to
		// make the result stable.
		positions.sort((a, b) -> a.getOffset() - b.getOffset());
		List<String> words = new ArrayList<>();
		for (Position p : positions)
			words.add(m_doc.get().substring(p.getOffset(), p.getOffset() + p.getLength()));
		return words.toString();
	}

	@Test
	public void foldingCoversCommentBlocksAndRoutines() {
		ui(() -> {
			// The doc comment at the top is ";+\n" (3), "; Demo.\n" (8) and ";-\n" (3), so its
			// fold is offset 0 with length 14.
			assertEquals("[0:14]", positions(m_editor.getFoldingPositionsForCommentBlocks()));
			int pro = TEXT.indexOf("pro "), fn = TEXT.indexOf("function");
			// The procedure's fold stops one character before "function", leaving the blank line
			// between the routines out, while the function's fold runs to the end of the text.
			assertEquals("[" + pro + ":" + (fn - 1 - pro) + ", " + fn + ":" + (TEXT.length() - fn) + "]",
					positions(m_editor.getFoldingPositionsFromDOM()));
			m_doc.set(";\nx = 1\n; one line\n");
			// Two one-line comments separated by code make no fold.
			assertEquals("[]", positions(m_editor.getFoldingPositionsForCommentBlocks()));
			return null;
		});
	}

	static String positions(List<Position> positions) {
		List<String> list = new ArrayList<>();
		for (Position p : positions)
			list.add(p.getOffset() + ":" + p.getLength());
		return list.toString();
	}

	@Test
	public void hoverAndHyperlinkFindTheRoutine() {
		ui(() -> {
			int print = TEXT.indexOf("print");
			String hover = new ProTextHover(m_editor).getHoverInfo(m_editor.getViewer(), new Region(print, 5));
			assertTrue(hover.contains("Writes expressions to the output"), hover);
			// A hover with zero length inside the doc comment gives null.
			assertNull(new ProTextHover(m_editor).getHoverInfo(m_editor.getViewer(), new Region(TEXT.indexOf("Demo"), 0)));
			IHyperlink[] links = new IDLElementHyperlinkDetector().detectHyperlinks(m_editor.getViewer(),
					new Region(TEXT.indexOf("rules_twice(") + 2, 0), false);
			assertEquals("rules_twice", links[0].getHyperlinkText().toLowerCase());
			links[0].open();
			// Following the link moves the caret onto the function's declaration line; only the
			// start of that line is compared, not the exact caret offset.
			assertEquals(TEXT.indexOf("function rules_twice"), m_doc.getLineOffset(m_doc.getLineOfOffset(caret())));
			return null;
		});
	}

	@Test
	public void hoverShowsTheDocsOfADocumentedRoutine() throws Exception {
		String text = ";+\n; Greets someone.\n;\n; :Params:\n;    who : in, required\n;       The one greeted.\n"
				+ "; :Keywords:\n;    loud : in, optional\n;       Shouts it.\n;-\npro rules_hello, who, loud=loud\n"
				+ "  print, who\nend\n\nrules_hello, 'a'\nend\n";
		ProEditor editor = Workbench.open(Workbench.file("rules_hello.pro", text));
		String shown = ui(() -> {
			ProTextHover hover = new ProTextHover(editor);
			// lastIndexOf picks the call at the bottom, not the declaration, so the docs are shown
			// where the routine is used.
			String info = hover.getHoverInfo(editor.getViewer(), new Region(text.lastIndexOf("rules_hello"), 11));
			Shell parent = new Shell(editor.getSite().getShell());
			try {
				hover.getHoverControlCreator().createInformationControl(parent).setInformation(info);
				// The control is expected to open as the parent's first child shell, whose first
				// composite holds the styled text.
				return ((StyledText) ((Composite) parent.getShells()[0].getChildren()[0]).getChildren()[0]).getText();
			} finally {
				// Disposing the parent also disposes the hover's shell created under it.
				parent.dispose();
			}
		});
		for (String part : new String[] { "Greets someone.", "who", "in, required", "The one greeted.", "loud", "Shouts it." })
			assertTrue(shown.contains(part), shown);
	}
}
