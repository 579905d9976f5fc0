package com.cyroro.idldt.console;

/**
 * IDLConsolePrompt is the prompt string that is used in the console to
 * prompt for new commands. For example, consider the following snippet: <code>
 * IDL> text</code> In this case, the string "IDL>" will be the prompt for new commands in
 * the console.
 * <p/>
 * Non-printable characters and leading white space are stripped from a new prompt;
 * if nothing remains, the prompt is not changed.
 * <p/>
 * The purpose of this class is to encapsulate the logic related to changing the command
 * prompt in the console.
 * <p/>
 * In the console, the command prompt is located at the left edge of the screen, and
 * new commands are entered to the right of that. Thus, the current prompt is able to be 
 * overwritten and can be "deleted". When we want to modify this prompt, we need to get 
 * the previous length so that we know how many characters to overwrite. Also we
 * want to have the new value available for printing.
 *
 */
public class IDLConsolePrompt {

	public final static String DEFAULT_PROMPT = "IDL> ";

	private String m_newCommandPrompt = DEFAULT_PROMPT;

	// Cached length of the current prompt
	private int m_promptLength = m_newCommandPrompt.length();

	// This property keeps track of where the command prompt begins in the
	// line. When we want to overwrite the command prompt, we overwrite that
	// line starting at this offset
	private int m_lineOffset;

	/**
	 * Constructor
	 * 
	 * @param newCommand
	 *            the new command prompt
	 */
	public IDLConsolePrompt(final String newCommand) {
		this.setNewPromptString(newCommand);
	}

	/**
	 * Allows a new prompt to be set
	 * <p/>
	 * If the new prompt is null, or is empty after removing non-printable characters
	 * and leading white space, the old prompt will be used.
	 * 
	 * @param newCommandPrompt
	 *            the new command prompt
	 */
	public synchronized void setNewPromptString(final String newCommandPrompt) {
		if (newCommandPrompt == null) {
			return;
		}

		// Bad characters are removed before trimming, so tabs and newlines never reach the trim.
		// Leading spaces hidden behind control characters are still trimmed, so "\t  IDL> "
		// becomes "IDL> ". Trailing spaces are kept, as in DEFAULT_PROMPT.
		String prompt = newCommandPrompt;

		// Check for non-printable characters
		prompt = this.removeBadChars(prompt);

		// Trim leading white space
		prompt = this.trimLeadingWhiteSpace(prompt);

		// Null input, or input left empty after cleaning, keeps the previous prompt. For a new
		// instance that is DEFAULT_PROMPT.
		if (prompt.length() == 0) {
			return;
		}

		// If we've made it this far, we're okay - let's use the new prompt
		this.m_newCommandPrompt = prompt;
		// The length is updated with the prompt under the same lock, so getLength always matches
		// toString.
		this.m_promptLength = m_newCommandPrompt.length();

	}

	/**
	 * Trims any leading white space (includes space, tab, newline, others) from the
	 * supplied parameter
	 */
	protected String trimLeadingWhiteSpace(final String source) {
		return source.replaceAll("^\\s+", "");
	}

	/**
	 * Determines if a character is printable: it must not be an ISO control
	 * character (this includes tabs and newlines), the undefined character, or
	 * a character from the Specials block or no block at all.
	 */
	protected boolean isPrintable(final char c) {
		final Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return (!Character.isISOControl(c) && c != '\uffff'
				&& block != null && block != Character.UnicodeBlock.SPECIALS);
	}

	/**
	 * Removes <b>all</b> non-printable characters from the supplied String
	 */
	protected String removeBadChars(final String source) {
		final StringBuilder b = new StringBuilder();

		// Go char-by-char for the source
		final char[] chars = source.toCharArray();
		for (final char c : chars) {
			if (this.isPrintable(c)) {
				b.append(c);
			}
		}

		return b.toString();
	}

	/**
	 * Returns the prompt that is to the left of any new commands in the command shell.
	 * 
	 * @return the prompt that is to the left of any new commands in the command shell.
	 */
	public synchronized String toString() {
		return this.m_newCommandPrompt;
	}

	/**
	 * Returns the length of the prompt.
	 * 
	 * @return the length of the prompt
	 */
	synchronized int getLength() {
		// Package-private, so only classes in this package can read the cached length.
		return this.m_promptLength;
	}

	/**
	 * Sets the Line Offset, which is the offset into the line (i.e. document in the case
	 * of the SWT text viewer) where the current command line prompt begins
	 */
	public void setLineOffset(int lineOffset) {
		this.m_lineOffset = lineOffset;
	}

	/**
	 * Retrieves the Line Offset, which is the offset into the line (i.e. document in the
	 * case of the SWT text viewer) where the current command line prompt begins
	 * 
	 * @return the line offset
	 */
	public int getLineOffset() {
		return this.m_lineOffset;
	}

}
