/*
 * Builds the entries of the code assist list and turns each into the proposal the viewer shows and
 * applies. An entry either wraps a finished proposal, or it creates a NameProposal the first time
 * getProposal is called. That inner class reads the enclosing entry's name, type, word part and
 * flags, so apply needs no further input. Entries sort by group, then by name ignoring case, then
 * by exact type, and equals and hashCode use the same fields, so a sorted set keeps one entry per
 * name and type. apply must run before getSelection, which places the caret from the offsets apply
 * stored.
 */
package com.cyroro.idldt.proeditor.pro;

import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.proeditor.utils.DOMWordRule;
import com.cyroro.idldt.proeditor.utils.ProWordPartDetector;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * One entry of the code assist list, kept in a sorted set until the list is shown.
 * <p>
 * The type gives the kind of the entry and its place in the list: the tens are the group (0
 * scope variables, 1 keywords, 3 classes and attributes, 4 templates, 5 system variables, 6 words
 * of the document, 7 routines, 8 and 9 methods of the class and of its superclasses, 10
 * structures, 11 reserved words, 12 IDLdoc tags), and within a group the entries go by name.
 * The units tell procedures (0) from functions (1) and classes (2). Two entries are the same when
 * group, name (ignoring case) and type agree; an entry also equals a string equal to its name
 * ignoring case.
 * <p>
 * The inserted text replaces the word typed so far and gets the case of the formatting
 * preference of its kind (for IDLdoc entries, only the ":" tags; template variables keep theirs). A function gets its parentheses, with the caret between them when the
 * function takes arguments, and a keyword gets its '=' unless a '/' precedes it. On a line of an
 * executive command (".compile name") names are inserted bare.
 */
public class Proposal implements Comparable<Proposal> {
	private final String m_name;
	private final int m_type;
	/**
	 * Set by the wrapping constructor and otherwise made once by getProposal, so the fields of the
	 * name constructor are never read for a wrapped proposal.
	 */
	private ICompletionProposal m_proposal;
	/**
	 * Null for a wrapped proposal; NameProposal takes the replaced offset, the typed text, the
	 * viewer and the slash flag from it.
	 */
	private ProWordPartDetector m_wordPart;
	private boolean m_isCommandLine;
	private boolean m_isExecutiveCommand;
	private String m_additionalInfo;
	private String m_description;
	/**
	 * Read only for functions in apply; the default false puts the caret after the ')'.
	 */
	private boolean m_functionHasArgs;

	/**
	 * Wraps a ready proposal, such as a template proposal.
	 * @param proposal The proposal.
	 * @param type The type, which places it in the list.
	 */
	public Proposal(ICompletionProposal proposal, int type) {
		m_proposal = proposal;
		m_name = proposal.getDisplayString();
		m_type = type;
	}

	/**
	 * @param wordPart The word typed before the caret, which the proposal replaces.
	 * @param isCommandLine True for the command line of the console, where only the text after
	 *        the prompt may be replaced.
	 * @param isExecutiveCommand True on the line of an executive command.
	 * @param name The name to insert.
	 * @param type The type of the entry.
	 * @param additionalInfo The text shown beside the list for this entry, or null.
	 * @param description The text shown after the name in the list, or null.
	 */
	public Proposal(ProWordPartDetector wordPart, boolean isCommandLine, boolean isExecutiveCommand,
			String name, int type, String additionalInfo, String description) {
		m_wordPart = wordPart;
		m_isCommandLine = isCommandLine;
		m_isExecutiveCommand = isExecutiveCommand;
		m_name = name;
		m_type = type;
		m_additionalInfo = additionalInfo;
		m_description = description;
	}

	/**
	 * @param hasArgs True when the function takes arguments, so the caret goes between its
	 *        parentheses.
	 */
	public void setFunctionHasArgs(boolean hasArgs) {
		m_functionHasArgs = hasArgs;
	}

	/**
	 * @return The proposal to show in the list.
	 */
	public ICompletionProposal getProposal() {
		// Created once and reused, so getSelection later reads the offsets that apply stored in
		// this same object.
		if (m_proposal == null)
			m_proposal = new NameProposal();
		return m_proposal;
	}

	public int compareTo(Proposal other) {
		// The group decides first, so type 71 sorts before 80 whatever the names; the full type
		// only breaks ties, so "plot" as 70 and as 71 stay two entries.
		int result = Integer.compare(m_type / 10, other.m_type / 10);
		if (result == 0)
			result = m_name.compareToIgnoreCase(other.m_name);
		if (result == 0)
			result = Integer.compare(m_type, other.m_type);
		return result;
	}

	public boolean equals(Object other) {
		// A string matches by name alone, whatever the type.
		if (other instanceof String)
			return m_name.equalsIgnoreCase((String) other);
		return (other instanceof Proposal) && compareTo((Proposal) other) == 0;
	}

	public int hashCode() {
		// Built from the lower-case name and the full type, the fields that compareTo compares, so
		// entries that are equal also hash alike.
		return m_name.toLowerCase().hashCode() * 31 + m_type;
	}

	private boolean isFunction() {
		// Unit 1 of groups 7 to 9, e.g. 71, 81 or 91; 72 (a class) and 101 (a structure) are not
		// functions.
		return m_type >= 70 && m_type < 100 && m_type % 10 == 1;
	}

	private boolean isRoutine() {
		// Procedures and functions of groups 7 to 9; classes (unit 2) go to the switch below.
		return m_type >= 70 && m_type < 100 && m_type % 10 <= 1;
	}

	/**
	 * @return The formatting preference of the entry's kind, or null when its name keeps its case.
	 */
	private String getFormattingKey() {
		if (isRoutine()) {
			int kind = isFunction() ? IIDLDOMManager.FIND_FUNCTIONS : IIDLDOMManager.FIND_PROCEDURES;
			// Method entries (80 and up) add the class and method-name flags to the lookup.
			if (m_type >= 80)
				kind |= IIDLDOMManager.FIND_CLASSES | IIDLDOMManager.FIND_METHOD_NAME;
			// Only a routine the code model reports as system gets the system formatting; unknown
			// and user routines both take the user preference.
			return DOMWordRule.lookUpRoutine(m_name, kind) == DOMWordRule.ROUTINE_SYSTEM
				? UIPreferenceManager.IDLDT_SYSTEM_ROUTINE_FORMATTING : UIPreferenceManager.IDLDT_USER_ROUTINE_FORMATTING;
		}
		switch (m_type) {
		case 10: case 11: return UIPreferenceManager.IDLDT_KEYWORD_FORMATTING;
		// Classes (30 and 72) share the structure formatting.
		case 30: case 72: case 100: return UIPreferenceManager.IDLDT_STRUCTURE_FORMATTING;
		case 50: return UIPreferenceManager.IDLDT_SYSVAR_FORMATTING;
		case 110: return UIPreferenceManager.IDLDT_RESERVED_WORD_FORMATTING;
		// Other entries of type 120 are inserted as they are.
		case 120: return m_name.startsWith(":") ? UIPreferenceManager.IDLDT_IDLDOC_FORMATTING : null;
		default: return null;
		}
	}

	/**
	 * The proposal for a name, built when the list is shown and applied.
	 */
	private class NameProposal implements ICompletionProposal {
		/** The offset and length of the text that the proposal replaced. */
		private int m_replacedOffset;
		private int m_caretInInsertion;

		public void apply(IDocument document) {
			String key = getFormattingKey();
			// The case is applied before any suffix is added, so "()" and "=" are never changed.
			String text = (key == null) ? m_name : ProWordFormattingStrategy.applyCase(m_name, key);
			// Caret offset within the inserted text; by default after the whole insertion.
			m_caretInInsertion = text.length();
			if (!m_isExecutiveCommand) {
				if (isFunction()) {
					text += "()";
					// Example: "total" with arguments becomes "total()" (length 7) and the caret
					// goes to 6, between the parentheses; without arguments it goes to 7.
					m_caretInInsertion = m_functionHasArgs ? text.length() - 1 : text.length();
				} else if ((m_type == 10 || m_type == 11) && !m_wordPart.isSlashBeforePrefix()) {
					// Example: the keyword "color" becomes "color=", but stays "color" after a
					// '/', where it is a switch.
					text += "=";
					m_caretInInsertion = text.length();
				}
			}
			// Only the typed prefix is replaced: "tot" at offset 40 becomes the full name starting
			// at 40.
			int offset = m_wordPart.getOffset();
			int length = m_wordPart.getString().length();
			if (length == 0) {
				// Nothing typed yet: insert at the caret, which may be after blanks.
				offset = m_wordPart.getViewer().getSelectedRange().x;
			}
			try {
				if (m_isCommandLine) {
					// Example: with prompt "IDL> " on a line starting at 100, offset 102 and
					// length 4 give start 105, so length becomes 1 and offset 105, leaving the
					// prompt untouched.
					int start = commandLineStart(document, offset);
					if (offset < start) {
						length = Math.max(0, length - (start - offset));
						offset = start;
					}
				}
				document.replace(offset, length, text);
				// getSelection adds the caret offset to this.
				m_replacedOffset = offset;
			} catch (BadLocationException e) {
				m_replacedOffset = offset;
				// Nothing was replaced, so the caret stays at the offset.
				m_caretInInsertion = 0;
			}
		}

		/**
		 * @return The offset after the console prompt of the line containing the offset.
		 */
		private int commandLineStart(IDocument document, int offset) throws BadLocationException {
			IRegion line = document.getLineInformationOfOffset(offset);
			// Only a console viewer has a prompt; in any other viewer the line start is returned.
			String prompt = (m_wordPart.getViewer() instanceof IDLConsoleViewer)
				? ((IDLConsoleViewer) m_wordPart.getViewer()).getPromptString() : null;
			String text = document.get(line.getOffset(), line.getLength());
			// The prompt is skipped only when the line really begins with it.
			if (prompt != null && prompt.length() > 0 && text.startsWith(prompt))
				return line.getOffset() + prompt.length();
			return line.getOffset();
		}

		public Point getSelection(IDocument document) {
			// Zero length places the caret without selecting any text.
			return new Point(m_replacedOffset + m_caretInInsertion, 0);
		}

		public String getAdditionalProposalInfo() {
			return m_additionalInfo;
		}

		public String getDisplayString() {
			// Example: "plot" with description "procedure" is listed as "plot - procedure".
			return (m_description == null) ? m_name : m_name + " - " + m_description;
		}

		public Image getImage() {
			return null;
		}

		public IContextInformation getContextInformation() {
			return null;
		}
	}
}
