/*
 * Keeps the run commands and a position in them that the arrow and tab keys move through, with an
 * optional prefix that filters them ignoring case. add appends and goes back to the empty entry
 * past the newest. setMatchStart sets the prefix and, when it is not null, starts again from that
 * entry. prev and next step only over matching commands, and get reads the entry at the position.
 * Every public method is synchronized on the instance, so the list, the position and the prefix
 * change together.
 */
package com.cyroro.idldt.console;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands run in the console, for recall with the arrow keys and, with a match start, for
 * the tab key: then only commands that begin with the match start (ignoring case) are visited.
 * The position runs from the oldest command to one past the newest, the empty entry where the
 * user types a new line; get returns the match start there, or an empty string.
 */
public class IDLConsoleHistory {

	private final List<String> m_commands = new ArrayList<String>();

	/** Index of the current entry; m_commands.size() is the empty entry. */
	private int m_index = 0;

	private String m_matchStart = null;

	/**
	 * Appends a command that was run, unless it is empty or repeats the newest one, and goes back
	 * to the empty entry without a match start.
	 */
	public synchronized void add(String command) {
		// A command that equals the newest one exactly, case included, is not stored twice, but a
		// repeat of an older command is stored; blank text is never stored.
		if (command.trim().length() > 0
				&& (m_commands.isEmpty() || !m_commands.get(m_commands.size() - 1).equals(command))) {
			m_commands.add(command);
		}
		m_index = m_commands.size();
		m_matchStart = null;
	}

	/**
	 * Sets the text recalled commands must begin with. A new match start searches again from the
	 * empty entry; null visits every command from the current position.
	 */
	public synchronized void setMatchStart(String matchStart) {
		m_matchStart = matchStart;
		if (matchStart != null) {
			m_index = m_commands.size();
		}
	}

	/**
	 * Moves to the closest older command that matches.
	 *
	 * @return false when there is none, the position is kept
	 */
	public synchronized boolean prev() {
		for (int i = m_index - 1; i >= 0; i--) {
			if (matches(m_commands.get(i))) {
				m_index = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves to the closest newer command that matches, or to the empty entry past the newest.
	 *
	 * @return false when already on the empty entry
	 */
	public synchronized boolean next() {
		if (m_index >= m_commands.size()) {
			return false;
		}
		// With match start "pr" and commands [print, x, plot], next from 0 skips x and lands on 2;
		// when no later command matches, i reaches the size and the position becomes the empty
		// entry.
		int i = m_index + 1;
		while (i < m_commands.size() && !matches(m_commands.get(i))) {
			i++;
		}
		m_index = i;
		return true;
	}

	/**
	 * @return the current command; never null
	 */
	public synchronized String get() {
		if (m_index < m_commands.size()) {
			return m_commands.get(m_index);
		}
		return m_matchStart != null ? m_matchStart : ""; //$NON-NLS-1$
	}

	private boolean matches(String command) {
		return m_matchStart == null || command.regionMatches(true, 0, m_matchStart, 0, m_matchStart.length());
	}
}
