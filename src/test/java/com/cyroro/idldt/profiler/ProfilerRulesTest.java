/*
 * Runs the profiler view's filter and sorter on four fixed routines, calling them directly with
 * null viewer arguments and never building a table. The filter test changes one setting at a time
 * and reads which of the four still pass, in their fixed order. The sorter test sorts copies of
 * the rows and watches how repeated doSort calls on a column set the direction.
 */
package com.cyroro.idldt.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

/** The rules of the profiler view's filter and sort. */
public class ProfilerRulesTest {
	static final Routine USER = new Routine("MY_PLOT", false, 4, 2.0, 1.0, 3, 4);
	static final Routine SYSTEM = new Routine("PRINT", true, 1, 1.0, 0.0, 0, 0);
	/**
	 * Its third argument is 0, which makes it the routine the filter treats as never called.
	 */
	static final Routine NEVER = new Routine("MY_NEVER", false, 0, 0.0, 0.0, 0, 5);
	static final Routine SLOW = new Routine("SLOW", false, 1, 3.0, 0.0, 1, 2);

	/**
	 * Lists, in this fixed order, the routines that the filter lets through.
	 */
	static String shown(ProfilerFilter filter) {
		List<String> names = new ArrayList<>();
		for (Routine r : new Routine[] { USER, SYSTEM, NEVER, SLOW })
			if (filter.select(null, null, r))
				names.add(r.getName());
		return names.toString();
	}

	@Test
	public void filterHidesUncalledRoutinesAndFollowsTheKindsAndTheText() {
		ProfilerFilter filter = new ProfilerFilter();
		// By default, routines never called are hidden while user and system routines are both
		// shown.
		assertEquals("[MY_PLOT, PRINT, SLOW]", shown(filter));
		filter.setShowSystem(false);
		assertEquals("[MY_PLOT, SLOW]", shown(filter));
		filter.setShowSystem(true);
		filter.setShowUser(false);
		assertEquals("[PRINT]", shown(filter));
		filter.setShowUser(true);
		filter.setFilter("plot");
		// "plot" matches MY_PLOT although the case differs.
		assertEquals("[MY_PLOT]", shown(filter));
		// With a wildcard, ? stands for one character and * for any run of them.
		filter.setFilter("m?_*t");
		assertEquals("[MY_PLOT]", shown(filter));
		filter.setFilter("");
		filter.setRemoveZeroHit(false);
		assertEquals("[MY_PLOT, PRINT, MY_NEVER, SLOW]", shown(filter));
	}

	static String sorted(ProfilerSorter sorter, Routine... rows) {
		// Sorts a copy, so the caller's varargs array keeps its order.
		rows = rows.clone();
		Arrays.sort(rows, (a, b) -> sorter.compare(null, a, b));
		List<String> names = new ArrayList<>();
		for (Routine r : rows)
			names.add(r.getName());
		return names.toString();
	}

	@Test
	public void sortByColumnLargestFirstAndAgainReversed() {
		ProfilerSorter sorter = new ProfilerSorter();
		// Before any doSort the rows come out in order of name.
		assertEquals("[MY_NEVER, MY_PLOT, PRINT, SLOW]", sorted(sorter, USER, SYSTEM, NEVER, SLOW));
		sorter.doSort(ProfilerConst.COLUMN_TIME_SELF_HIT);
		assertEquals(SWT.UP, sorter.direction);
		// The first doSort on a column sets the direction to UP and puts the largest value first.
		assertEquals("[SLOW, PRINT, MY_PLOT]", sorted(sorter, USER, SYSTEM, SLOW));
		sorter.doSort(ProfilerConst.COLUMN_CODE_COVERAGE);
		assertEquals("[MY_PLOT, SLOW, MY_NEVER, PRINT]", sorted(sorter, USER, SYSTEM, NEVER, SLOW));
		sorter.doSort(ProfilerConst.COLUMN_CODE_COVERAGE);
		assertEquals(SWT.DOWN, sorter.direction);
		// A second doSort on the same column flips the order, but PRINT stays last in both
		// directions.
		assertEquals("[MY_NEVER, SLOW, MY_PLOT, PRINT]", sorted(sorter, USER, SYSTEM, NEVER, SLOW));
	}
}
