/*
 * Scans console lines as they arrive for the two location formats the interpreter prints and puts
 * a hyperlink over the file part of each match. lineAppended reads the lines of each appended
 * region, and addLink turns a match into a SourceLink placed at the path's offset in the document;
 * activating the link opens the file and selects the line. init must run before lineAppended,
 * which reads the console that init stores.
 */
package com.cyroro.idldt.console;

import com.cyroro.idldt.ui.IDLEditorUtilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.debug.ui.console.IConsole;
import org.eclipse.debug.ui.console.IConsoleLineTracker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Turns the source locations that the interpreter prints into links that open the file at the
 * line: "At: FILE, Line N" after an error, and the traceback lines "% ... NAME  N FILE.pro".
 */
public class IDLConsoleLineTracker implements IConsoleLineTracker {

	private static final Pattern AT_LINE = Pattern.compile("At:\\s*(\\S.*?),\\s*Line\\s+(\\d+)", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is a number with white space around it and group 2 the .pro path that ends the line:
	 * "% Called from P  12 /a/p.pro" gives 12 and /a/p.pro.
	 */
	private static final Pattern TRACEBACK = Pattern.compile("^%.*?\\s(\\d+)\\s+(\\S.*?\\.pro)\\s*$", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE);

	private IConsole m_console;

	public void init(IConsole console) {
		m_console = console;
	}

	/**
	 * Looks at the lines of the region that are complete (that end before the region does), so
	 * a line written in pieces is looked at once, when its end arrives.
	 */
	public void lineAppended(IRegion region) {
		IDocument doc = m_console.getDocument();
		try {
			int last = doc.getLineOfOffset(region.getOffset() + region.getLength());
			for (int line = doc.getLineOfOffset(region.getOffset()); line < last; line++) {
				IRegion info = doc.getLineInformation(line);
				String text = doc.get(info.getOffset(), info.getLength());
				Matcher m = AT_LINE.matcher(text);
				if (m.find()) {
					// An At: match takes precedence over a traceback match, and the link covers
					// only the path group, offset from the start of the line.
					addLink(info.getOffset(), m.start(1), m.end(1), m.group(1), m.group(2));
				} else if ((m = TRACEBACK.matcher(text)).find()) {
					addLink(info.getOffset(), m.start(2), m.end(2), m.group(2), m.group(1));
				}
			}
		} catch (BadLocationException e) {
			IDLConsoleViewer.log(e);
		}
	}

	private void addLink(int lineOffset, int start, int end, String path, String line) {
		m_console.addLink(new SourceLink(path, Integer.parseInt(line)), lineOffset + start, end - start);
	}

	public void dispose() {
		m_console = null;
	}

	/**
	 * Opens a file in its editor and selects a line of it.
	 */
	static class SourceLink implements IHyperlink {
		private final String m_path;
		private final int m_line;

		SourceLink(String path, int line) {
			m_path = path;
			m_line = line;
		}

		public void linkActivated() {
			IEditorPart editor = IDLEditorUtilities.openNativeFileInEditor(m_path);
			if (editor instanceof ITextEditor && m_line > 0) {
				ITextEditor textEditor = (ITextEditor) editor;
				IDocument doc = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
				try {
					// Editor lines count from 0 and printed lines from 1, which is also why a line
					// number of 0 is skipped above.
					IRegion info = doc.getLineInformation(m_line - 1);
					IDLEditorUtilities.highlightEditorArea(editor, info.getOffset(), info.getLength());
				} catch (BadLocationException e) {
					// the file has fewer lines now: it stays open where it was
				}
			}
		}

		// The viewer shows the hand cursor over a link; entering or leaving it needs nothing more.
		public void linkEntered() {
		}

		public void linkExited() {
		}
	}
}
