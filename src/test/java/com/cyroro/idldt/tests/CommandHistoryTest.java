/*
 * Checks that a command typed into the interpreter is recorded once, survives a reload of the
 * history, and is dated, and that the history filter and Wildcard match as the views need. The
 * first test talks to the running interpreter and listens for history changes; the second only
 * calls the filter on stub commands.
 */
package com.cyroro.idldt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.ICommandHistoryListener;
import com.cyroro.idldt.core.IHistoricalCommand;
import com.cyroro.idldt.core.ips.CommandHistory;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.historyview.CommandHistoryFilter;
import com.cyroro.idldt.profiler.Wildcard;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** The command history: kept across a reload, and filtered with wildcards. */
public class CommandHistoryTest {

	@Test
	public void typedCommandsAreKeptAcrossAReload() throws Exception {
		InterpreterConnectionTest.awaitServerReady();
		// The nanoTime suffix keeps the command from matching an entry left behind by an earlier
		// run.
		String typed = "history_" + System.nanoTime() + " = 1";
		// A one-element array so that the listener lambda can count changes.
		int[] changes = { 0 };
		CommandHistory history = (CommandHistory) IPS.proxy().getCommandHistory();
		ICommandHistoryListener listener = () -> changes[0]++;
		history.addCommandHistoryListener(listener);
		IPS.proxy().sendTextLine(typed, false, true);
		InterpreterConnectionTest.waitFor(IPS.proxy()::isIDLAvailable);
		// The silent command must not add a change, so the count stays at 1.
		InterpreterConnectionTest.run("silent_command = 2");
		assertTrue(history.IsUpdateCommandAdded());
		assertEquals(1, changes[0]);

		// After reloading, the last command must still be the typed one and the added flag is
		// cleared.
		history.load();
		IHistoricalCommand last = history.getLastCommand();
		assertEquals(typed, last.getText());
		assertTrue(last.haveDate());
		// The stored date must be less than 60 seconds old.
		assertTrue(new Date().getTime() - last.getDate().getTime() < 60000);
		assertFalse(history.IsUpdateCommandAdded());
		history.removeCommandHistoryListener(listener);
	}

	@Test
	public void historyFilterMatchesWildcards() {
		CommandHistoryFilter filter = new CommandHistoryFilter();
		// With no filter set, every command is shown.
		assertTrue(select(filter, "anything"));
		filter.setFilter("PRI");
		assertTrue(select(filter, "print, a"));
		// Filter text matches from the start of the command, in any case: "print, a" passes, "a =
		// print" does not.
		assertFalse(select(filter, "a = print"));
		filter.setFilter("p?int, *b");
		// The pattern only has to match the start, so "print, a, b" is enough even though ", c"
		// follows.
		assertTrue(select(filter, "print, a, b, c"));
		assertFalse(select(filter, "print, a"));

		assertTrue(Wildcard.matches("*plot*", "myPlot_2", true));
		// The third argument decides whether case is ignored: true matches "Plot", false does not.
		assertFalse(Wildcard.matches("*plot*", "myPlot_2", false));
		assertTrue(Wildcard.matches("a*b*c", "abXbYc", false));
		assertFalse(Wildcard.matches("a*b*c", "aXbY", false));
		// ? stands for exactly one character, so "bb" in the middle does not match.
		assertFalse(Wildcard.matches("a?c", "abbc", false));
	}

	private static boolean select(CommandHistoryFilter filter, String text) {
		// A stub command with only the text varying, since the filter is expected to look at the
		// text alone.
		return filter.select(null, null, new IHistoricalCommand() {
			public String getText() {
				return text;
			}

			public Date getDate() {
				return new Date();
			}

			public String getDateText() {
				return ""; //$NON-NLS-1$
			}

			public boolean haveDate() {
				return true;
			}
		});
	}
}
