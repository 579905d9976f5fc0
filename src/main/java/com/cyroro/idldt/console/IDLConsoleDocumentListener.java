/*
 * Tracks where the editable command line starts in the console document and turns line delimiters
 * entered there into executed commands. documentAboutToBeChanged shifts m_commandLineOffset for
 * edits before it, documentChanged sets it when the prompt is appended and spots delimiters, and
 * runCommandLine splits off the command, reshapes the document through the QueueProcessingJob and
 * sends the command to the viewer. Every runnable posted to the display compares the job it
 * captured with m_job, so work queued for a replaced document is dropped. The m_disconnected count
 * decides whether a change counts as user input.
 */
package com.cyroro.idldt.console;

import java.util.List;

import org.eclipse.debug.ui.console.IConsoleLineTracker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * Watches the console document and keeps its last part, the prompt and the command line after
 * it, apart from the output before it. The document has the output, then the prompt, then the
 * command line up to the end. Output, prompts and queued input are written by a
 * QueueProcessingJob; while it writes, the listener is disconnected and the viewer does not pass
 * the changes on to its text listeners, so they are not taken for typing.
 * <p>
 * A line delimiter typed or pasted into the command line runs the command line: the command is
 * kept in the document as history, a new prompt follows, the command goes to the history and to
 * the interpreter (which runs it or hands it to a waiting READ), and pasted text after the first
 * line is queued onto the new command line.
 */
public class IDLConsoleDocumentListener implements IDocumentListener {

	/**
	 * Kinds of text the console writes, each with its own style.
	 */
	public enum ConsoleTextType {
		COMMAND_ECHO, STDOUT, STDERR
	}

	private final IDLConsoleViewer m_viewer;
	private final IDLConsolePrompt m_prompt;
	private final IDLConsoleHistory m_history;
	/**
	 * Handed to each new QueueProcessingJob that setDocument creates.
	 */
	private final List<IConsoleLineTracker> m_trackers;

	private IDocument m_doc;
	private QueueProcessingJob m_job;

	/** Document offset where the command line starts, -1 while no prompt is in the document. */
	private int m_commandLineOffset = -1;

	/**
	 * Above 0 while the job writes. It inserts queued input the other way round, reconnecting
	 * inside its own disconnected pass, so the count is below 0 while a queued line goes in.
	 */
	private int m_disconnected = 0;

	/**
	 * Set on every change, whatever its source, and read through getLastChangeMillis.
	 */
	private long m_lastChangeMillis = System.currentTimeMillis();

	public IDLConsoleDocumentListener(IDLConsoleViewer viewer, IDLConsolePrompt prompt, IDLConsoleHistory history,
			List<IConsoleLineTracker> trackers) {
		m_viewer = viewer;
		m_prompt = prompt;
		m_history = history;
		m_trackers = trackers;
	}

	/**
	 * Attaches to a document, or detaches with null. A document that already ends in a prompt
	 * line (a console shown again) keeps it as the command line. The first prompt and any output
	 * that came before the viewer are written once the viewer has finished setting up.
	 */
	public void setDocument(IDocument doc) {
		if (m_doc != null) {
			m_doc.removeDocumentListener(this);
		}
		m_doc = doc;
		// Clearing the job first makes runnables posted for the old document find m_job changed
		// and do nothing.
		m_job = null;
		m_commandLineOffset = -1;
		if (doc == null) {
			return;
		}
		try {
			IRegion last = doc.getLineInformation(doc.getNumberOfLines() - 1);
			// Only the last line is searched, and lastIndexOf takes the last prompt on it;
			// example: a last line at offset 100 with a 5-character prompt at column 0 gives a
			// command line offset of 105.
			int promptStart = doc.get(last.getOffset(), last.getLength()).lastIndexOf(m_prompt.toString());
			if (promptStart >= 0) {
				m_commandLineOffset = last.getOffset() + promptStart + m_prompt.getLength();
			}
		} catch (BadLocationException e) {
			IDLConsoleViewer.log(e);
		}
		doc.addDocumentListener(this);
		final QueueProcessingJob job = new QueueProcessingJob(doc, m_viewer, m_trackers, m_prompt);
		m_job = job;
		// Deferred to the display queue so it runs after the viewer's setup; a later setDocument
		// or a disposed widget cancels it.
		m_viewer.getTextWidget().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (m_job == job && !m_viewer.getTextWidget().isDisposed()) {
					job.process();
					m_viewer.getConsole().displayCachedText();
				}
			}
		});
	}

	/**
	 * Moves the command line offset with changes before it; a change that takes away the end of
	 * the prompt leaves no command line until the next prompt.
	 */
	public void documentAboutToBeChanged(DocumentEvent event) {
		int offset = event.getOffset();
		if (m_commandLineOffset < 0 || offset >= m_commandLineOffset) {
			return;
		}
		// Example: with the command line at 50, deleting 10 characters at 10 moves it to 40,
		// inserting "abc" at 0 moves it to 53, and deleting 10 characters at 45 covers the
		// prompt's end and clears it.
		if (event.getLength() > 0 && offset + event.getLength() >= m_commandLineOffset) {
			m_commandLineOffset = -1;
		} else {
			m_commandLineOffset += textOf(event).length() - event.getLength();
		}
	}

	/**
	 * Finds the prompt the job appends (the prompt text at the end, in the column the job
	 * recorded for it) and the line delimiters typed, pasted or queued into the command line.
	 */
	public void documentChanged(DocumentEvent event) {
		m_lastChangeMillis = System.currentTimeMillis();
		String text = textOf(event);
		int offset = event.getOffset();
		try {
			// Only an insertion of exactly the prompt text, at the document end and in the column
			// the job recorded, is taken as the new prompt; it returns here so the prompt is not
			// scanned for delimiters.
			if (event.getLength() == 0 && text.equals(m_prompt.toString())
					&& offset + text.length() == m_doc.getLength()
					&& offset - m_doc.getLineInformationOfOffset(offset).getOffset() == m_prompt.getLineOffset()) {
				m_commandLineOffset = offset + text.length();
				return;
			}
		} catch (BadLocationException e) {
			IDLConsoleViewer.log(e);
		}
		// Skipped: the job's own writes, changes while there is no command line, edits before it,
		// and text with no CR or LF.
		if (m_disconnected > 0 || m_commandLineOffset < 0 || offset < m_commandLineOffset
				|| (text.indexOf('\n') < 0 && text.indexOf('\r') < 0)) {
			return;
		}
		if (m_disconnected < 0) {
			// a queued line: run it after the job has finished inserting it
			m_viewer.getTextWidget().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (m_job != null) {
						runCommandLine(false);
					}
				}
			});
			return;
		}
		// typed or pasted: run it as soon as this change has reached every listener. A lone
		// delimiter (the Enter key) runs the whole line, wherever the caret was in it.
		final boolean wholeLine = TextUtilities.equals(m_doc.getLegalLineDelimiters(), text) >= 0;
		if (m_doc instanceof IDocumentExtension) {
			((IDocumentExtension) m_doc).registerPostNotificationReplace(this, new IDocumentExtension.IReplace() {
				public void perform(IDocument document, IDocumentListener owner) {
					runCommandLine(wholeLine);
				}
			});
		} else {
			runCommandLine(wholeLine);
		}
	}

	/**
	 * Runs the first line of the command line. The rest of the command line goes back into the
	 * queue, unless wholeLine joins it to the command.
	 */
	void runCommandLine(boolean wholeLine) {
		String line = getCommandLine();
		int end = 0;
		// Finds the first CR or LF; without one there is nothing to run.
		while (end < line.length() && line.charAt(end) != '\n' && line.charAt(end) != '\r') {
			end++;
		}
		if (end == line.length()) {
			return;
		}
		// A CRLF pair is handled as one delimiter, so "a\r\nb" splits into the command "a" and the
		// rest "b".
		int delimiterLength = line.startsWith("\r\n", end) ? 2 : 1; //$NON-NLS-1$
		String command = line.substring(0, end);
		String rest = line.substring(end + delimiterLength);
		// Example: Enter pressed inside "print" after "pri" gives the line "pri\nnt", and joining
		// makes the command "print".
		if (wholeLine) {
			command = command + rest;
			rest = ""; //$NON-NLS-1$
		}
		try {
			// With wholeLine only the delimiter is removed; otherwise everything from the
			// delimiter on goes, e.g. 2 characters of "a\nb", and "b" is queued after the new
			// prompt.
			m_doc.replace(m_commandLineOffset + end, wholeLine ? delimiterLength : line.length() - end, ""); //$NON-NLS-1$
		} catch (BadLocationException e) {
			IDLConsoleViewer.log(e);
			return;
		}
		// Colored now, while m_commandLineOffset still points at the command, before the return
		// and the new prompt are appended.
		m_job.colorUserText(m_commandLineOffset, command);
		// A line that answers a waiting READ is not added to the command history.
		if (!m_viewer.isExpectingTextLine()) {
			m_history.add(command);
		}
		m_viewer.setLastCommandRun(command);
		// The return and the new prompt are written and processed before the rest is queued, so
		// the queued text goes onto the new command line; the command is sent to the interpreter
		// last.
		m_job.addReturnAndPrompt();
		m_job.process();
		if (rest.length() > 0) {
			queue(rest);
		}
		m_viewer.sendTextLine(command);
	}

	/**
	 * Writes the interpreter's command echo, output and error text above the prompt.
	 */
	public void processResult(InterpreterResponse response) {
		// Without a document there is no job and the response is not written; null or empty parts
		// are skipped, and the rest are written as echo, then output, then error.
		if (m_job == null) {
			return;
		}
		if (response.m_command_echo != null && response.m_command_echo.length() > 0) {
			m_job.processText(response.m_command_echo, ConsoleTextType.COMMAND_ECHO);
		}
		if (response.m_out != null && response.m_out.length() > 0) {
			m_job.processText(response.m_out, ConsoleTextType.STDOUT);
		}
		if (response.m_err != null && response.m_err.length() > 0) {
			m_job.processText(response.m_err, ConsoleTextType.STDERR);
		}
	}

	/**
	 * Queues text to be inserted at the caret on the command line, as if typed; a line delimiter
	 * in it runs the command line.
	 */
	public void queue(String text) {
		final QueueProcessingJob job = m_job;
		if (job == null) {
			return;
		}
		// The text is stored in the job at once but processed later on the display thread, and
		// skipped if the job has been replaced by then.
		job.insertLine(text);
		m_viewer.getTextWidget().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (m_job == job) {
					job.process();
				}
			}
		});
	}

	public String getCommandLine() {
		try {
			return m_doc.get(getCommandLineOffset(), getCommandLineLength());
		} catch (BadLocationException e) {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Replaces the text of the command line.
	 */
	public void setCommandLine(String text) {
		try {
			m_doc.replace(getCommandLineOffset(), getCommandLineLength(), text);
		} catch (BadLocationException e) {
			IDLConsoleViewer.log(e);
		}
	}

	/**
	 * @return the start of the command line; while no prompt marks it, the empty command line at
	 *         the end of the document
	 * @throws BadLocationException while no document is set
	 */
	public int getCommandLineOffset() throws BadLocationException {
		if (m_doc == null) {
			throw new BadLocationException();
		}
		// A missing offset, or one beyond the document length, gives an empty command line at the
		// document end.
		return m_commandLineOffset < 0 || m_commandLineOffset > m_doc.getLength() ? m_doc.getLength() : m_commandLineOffset;
	}

	public int getCommandLineLength() throws BadLocationException {
		return m_doc.getLength() - getCommandLineOffset();
	}

	public int getLastLineOffset() throws BadLocationException {
		return m_doc.getLineOffset(m_doc.getNumberOfLines() - 1);
	}

	/**
	 * @return the lines of text without their delimiters; a delimiter at the end adds no line
	 */
	public String[] getLinesOfText(String text) {
		// Example: "a\r\nb\n" gives ["a", "b"], because String.split drops trailing empty strings.
		return text.split("\r\n|\r|\n"); //$NON-NLS-1$
	}

	public String getDelimeter() {
		return getDefaultLineDelimiter(m_doc);
	}

	public static String getDefaultLineDelimiter(IDocument doc) {
		return TextUtilities.getDefaultLineDelimiter(doc);
	}

	public long getLastChangeMillis() {
		return m_lastChangeMillis;
	}

	/**
	 * Shows the new prompt on the next write, which this starts.
	 */
	public void setPrompt(String prompt) {
		if (m_job != null) {
			m_job.setNewPromptString(prompt);
		}
	}

	/**
	 * Once the document is longer than highWaterMark, the oldest lines are cut until it is about
	 * lowWaterMark long; -1 for both keeps everything.
	 */
	public void setWaterMarks(int lowWaterMark, int highWaterMark) {
		if (m_job != null) {
			m_job.setWaterMarks(lowWaterMark, highWaterMark);
		}
	}

	/** Shows the prompt as busy: the interpreter is running. */
	public void busyInvitation() {
		if (m_job != null) {
			m_job.busyInvitation();
		}
	}

	/** Shows the prompt as ready for a command. */
	public void normalInvitation() {
		if (m_job != null) {
			m_job.normalInvitation();
		}
	}

	/** Empties the console and shows a new prompt. */
	public void clear() {
		if (m_job != null) {
			m_job.clear();
		}
	}

	public void startDisconnected() {
		// Calls nest: each start needs a matching stop, the viewer is disconnected while the count
		// is above 0, and it is reconnected at 0 or below.
		m_disconnected++;
		updateViewerConnection();
	}

	public void stopDisconnected() {
		m_disconnected--;
		updateViewerConnection();
	}

	private void updateViewerConnection() {
		if (m_disconnected > 0) {
			m_viewer.startDisconnected();
		} else {
			m_viewer.stopDisconnected();
		}
	}

	private static String textOf(DocumentEvent event) {
		// A null text is treated as empty, so the length arithmetic and searches need no null
		// checks.
		return event.getText() == null ? "" : event.getText(); //$NON-NLS-1$
	}
}
