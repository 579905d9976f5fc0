/*
 * Keeps the commands in a list and in a UTF-8 file. Each file line is the epoch milliseconds, a
 * tab, then the text escaped by IPSProxy.escape, so a newline inside a command cannot split a
 * line. load replaces the list with the file's contents, add appends one line, and reset empties
 * both. Each then tells the listeners outside the lock and records in m_added whether the change
 * was an addition. Every access to the list is synchronized on the instance.
 */
package com.cyroro.idldt.core.ips;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.ICommandHistoryListener;
import com.cyroro.idldt.core.IDLDTCorePlugin;
import com.cyroro.idldt.core.IHistoricalCommand;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The command history, kept in a file (one command a line, its time and text) so that it lasts
 * across sessions.
 */
public class CommandHistory implements ICommandHistory {

	/** A command and when it ran. */
	private static final class Command implements IHistoricalCommand {
		private final String m_text;
		private final Date m_date;

		Command(String text, Date date) {
			m_text = text;
			m_date = date;
		}

		public String getText() {
			return m_text;
		}

		public Date getDate() {
			// Never null: an undated command gives the epoch, and haveDate tells the two apart.
			return m_date != null ? m_date : new Date(0);
		}

		public String getDateText() {
			return m_date != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(m_date) : ""; //$NON-NLS-1$
		}

		public boolean haveDate() {
			return m_date != null;
		}
	}

	private final File m_file;
	private final List<IHistoricalCommand> m_commands = new ArrayList<IHistoricalCommand>();
	private final List<ICommandHistoryListener> m_listeners = new CopyOnWriteArrayList<ICommandHistoryListener>();
	/**
	 * True only after the last change was an add; load and reset clear it.
	 */
	private volatile boolean m_added;

	/**
	 * @param file The file the history is kept in; it is read now.
	 */
	public CommandHistory(File file) {
		m_file = file;
		load();
	}

	/**
	 * Reads the history from its file again; a line without a valid time is a command without a
	 * date.
	 */
	public void load() {
		synchronized (this) {
			m_commands.clear();
			try {
				if (m_file.isFile()) {
					for (String line : Files.readAllLines(m_file.toPath(), StandardCharsets.UTF_8)) {
						int tab = line.indexOf('\t');
						Date date = null;
						try {
							// "123\tprint, 1" gives "print, 1" dated 123 ms after the epoch. A
							// line with no tab, or with a non-number before its tab, keeps its
							// whole text and gets no date.
							date = tab < 0 ? null : new Date(Long.parseLong(line.substring(0, tab)));
						} catch (NumberFormatException e) {
							// With tab at -1, substring(0) takes the whole line.
							tab = -1;
						}
						m_commands.add(new Command(IPSProxy.unescape(line.substring(tab + 1)), date));
					}
				}
			} catch (IOException e) {
				IDLDTCorePlugin.log(e);
			}
		}
		// Listeners run without the history's lock held.
		changed(false);
	}

	/**
	 * Adds a command run now and appends it to the file.
	 *
	 * @param text The command.
	 */
	public void add(String text) {
		Date now = new Date();
		synchronized (this) {
			m_commands.add(new Command(text, now));
			// Writing inside the lock keeps the file's line order the same as the list's order
			// across threads.
			write(now.getTime() + "\t" + IPSProxy.escape(text) + "\n", StandardOpenOption.APPEND); //$NON-NLS-1$ //$NON-NLS-2$
		}
		changed(true);
	}

	public void reset() {
		synchronized (this) {
			m_commands.clear();
			// Together with CREATE, this empties the file or makes an empty one.
			write("", StandardOpenOption.TRUNCATE_EXISTING); //$NON-NLS-1$
		}
		changed(false);
	}

	private void write(String text, StandardOpenOption option) {
		try {
			m_file.getParentFile().mkdirs();
			// A failure is logged, not thrown, so the list still changes even when the file does
			// not.
			Files.write(m_file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.WRITE, option);
		} catch (IOException e) {
			IDLDTCorePlugin.log(e);
		}
	}

	private void changed(boolean added) {
		m_added = added;
		// The copy-on-write list lets a listener add or remove listeners during the call.
		for (ICommandHistoryListener l : m_listeners)
			l.commandHistoryChanged();
	}

	public synchronized IHistoricalCommand[] getCommands() {
		// Returns a copy, so callers iterate without the lock.
		return m_commands.toArray(new IHistoricalCommand[m_commands.size()]);
	}

	public synchronized IHistoricalCommand getLastCommand() {
		return m_commands.isEmpty() ? null : m_commands.get(m_commands.size() - 1);
	}

	public synchronized int getSize() {
		return m_commands.size();
	}

	public boolean IsUpdateCommandAdded() {
		return m_added;
	}

	public void addCommandHistoryListener(ICommandHistoryListener listener) {
		m_listeners.add(listener);
	}

	public void removeCommandHistoryListener(ICommandHistoryListener listener) {
		m_listeners.remove(listener);
	}
}
