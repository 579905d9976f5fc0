/*
 * Runs the editor's action delegates against a small procedure that is opened fresh before each
 * test, selecting a range first and then running the delegate the way a menu would. Checks compare
 * the whole document text or the enabled state of a plain Action, which stands in for the menu
 * item a delegate updates. One test calls the declaration action's line parser directly, with no
 * editor involved.
 */
package com.cyroro.idldt.proeditor.actions;

import static com.cyroro.idldt.tests.Workbench.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.tests.Workbench;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The PRO editor's actions as its menus run them, on a file open in it. */
public class EditorActionsTest {
	/**
	 * A procedure with two positional parameters and a keyword, followed by a blank line and a
	 * line that is already a comment.
	 */
	static final String TEXT = "pro acts_demo, a, b, KEY=k\n  x = a\n\n  ; note\n  y = b\nend\n";
	ProEditor m_editor;
	IDocument m_doc;
	/**
	 * A bare Action handed to the delegates as their menu item; the help test reads back the
	 * enabled state a delegate sets on it.
	 */
	IAction m_action = new Action() {
	};

	@BeforeEach
	public void open() throws Exception {
		m_editor = Workbench.open(Workbench.file("acts_demo.pro", TEXT));
		m_doc = ui(() -> m_editor.getViewer().getDocument());
	}

	@AfterEach
	public void close() throws Exception {
		Workbench.cleanUp();
	}

	/** Selects a range and runs an editor action delegate on it, as the menu does. */
	void run(ProEditorActionDelegate delegate, int offset, int length) {
		ui(() -> {
			// The selection is made before the delegate is bound and run, because the delegate
			// works on the editor's current selection.
			m_editor.selectAndReveal(offset, length);
			delegate.setActiveEditor(m_action, m_editor);
			delegate.run(m_action);
			return null;
		});
	}

	@Test
	public void toggleCommentCommentsUnlessEveryNonBlankLineIs() {
		ToggleCommentAction toggle = new ToggleCommentAction();
		int from = TEXT.indexOf("  x"), to = TEXT.indexOf("  y");
		// The range ends at the start of the "  y" line, so that line is left alone; the blank
		// line and the line already commented still get a ";" because one line was not yet
		// commented.
		run(toggle, from, to - from);
		assertEquals("pro acts_demo, a, b, KEY=k\n;  x = a\n;\n;  ; note\n  y = b\nend\n", m_doc.get());
		// The three added ";" move the "  y" line start 3 characters on, so adding 3 covers the
		// same three lines, now all commented, and running again removes the comments.
		run(toggle, from, to - from + 3);
		assertEquals(TEXT, m_doc.get());
	}

	@Test
	public void routineCommentListsItsParametersAndKeywordsAbove() {
		// The caret only sits inside the routine's body; the header is still placed above the pro
		// line.
		run(new AddRoutineCommentsAction(), TEXT.indexOf("x = a"), 0);
		String text = m_doc.get();
		assertTrue(text.startsWith(";+\n"), text);
		assertTrue(text.contains("acts_demo") && text.contains(":Params:\n;    a\n;    b") && text.contains(":Keywords:\n;    KEY"), text);
		// The header ends with ";-\n" directly before the unchanged original text.
		assertTrue(text.endsWith(";-\n" + TEXT), text);
	}

	@Test
	public void classNameOfADeclarationLine() {
		OpenDeclarationAction open = new OpenDeclarationAction();
		// The class name comes back in lower case, whether taken from "Foo::" or from a "__define"
		// suffix.
		assertEquals("foo", open.getClassNameFromLine("PRO Foo::Bar, x"));
		assertEquals("foo", open.getClassNameFromLine("  function foo__define"));
		assertNull(open.getClassNameFromLine("pro plain, x"));
		// "::" on a line that is not a declaration does not count.
		assertNull(open.getClassNameFromLine("x = a::b"));
	}

	@Test
	public void helpOnSelectedTextOnlyForOneLine() {
		IDLHelpSelectedTextAction help = new IDLHelpSelectedTextAction();
		ui(() -> {
			help.init(Workbench.page().getWorkbenchWindow());
			m_editor.selectAndReveal(TEXT.indexOf("x = a"), 5);
			// selectionChanged is passed null, so the action reads the selection from the editor
			// itself.
			help.selectionChanged(m_action, null);
			assertTrue(m_action.isEnabled());
			// Twelve characters from "x = a" run past the end of the line, which disables the
			// action.
			m_editor.selectAndReveal(TEXT.indexOf("x = a"), 12);
			help.selectionChanged(m_action, null);
			assertFalse(m_action.isEnabled());
			// An empty selection also disables it.
			m_editor.selectAndReveal(TEXT.indexOf("x = a"), 0);
			help.selectionChanged(m_action, null);
			assertFalse(m_action.isEnabled());
			return null;
		});
	}
}
