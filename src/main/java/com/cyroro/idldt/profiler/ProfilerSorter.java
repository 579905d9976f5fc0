/*
 * Orders the profiler table's Routine rows by one chosen column and a direction. doSort picks the
 * column or flips the direction. compare sorts names ascending and numeric columns descending by
 * value, then negates the result when the direction is down.
 */
package com.cyroro.idldt.profiler;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;

public class ProfilerSorter extends ViewerSorter {

	// column 1 is the routine name
	private int m_column = ProfilerConst.COLUMN_NAME;
	/**
	 * UP keeps each column's natural order (names A to Z, largest numbers first), and DOWN
	 * reverses it in compare.
	 */
	public int direction = SWT.UP;

	/**
	 * Choosing the current column again flips the direction, so UP on the name column becomes
	 * DOWN. Choosing another column switches to it and resets the direction to UP.
	 */
	public void doSort(int column) {

		if (column == m_column) {
			direction = (direction == SWT.UP ? SWT.DOWN : SWT.UP);
		} else {
			m_column = column;
			direction = SWT.UP;
		}
	}

	public int compare(Viewer viewer, Object e1, Object e2) {

		int rc = 0;
		Routine p1 = (Routine) e1;
		Routine p2 = (Routine) e2;
		switch (m_column) {
		case ProfilerConst.COLUMN_NAME:
			rc = p1.getName().compareTo(p2.getName());
			break;

		case ProfilerConst.COLUMN_COUNT:
			int c1 = p1.getCount();
			int c2 = p2.getCount();
			rc = (c1 > c2 ? -1 : (c1 < c2 ? 1 : 0));
			break;

		case ProfilerConst.COLUMN_TIME_SELF:
			double t1 = p1.getTimeSelf();
			double t2 = p2.getTimeSelf();
			rc = (t1 > t2 ? -1 : (t1 < t2 ? 1 : 0));
			break;

		case ProfilerConst.COLUMN_TIME_SELF_HIT:
			t1 = p1.getTimeSelf() / p1.getCount();
			t2 = p2.getTimeSelf() / p2.getCount();
			rc = (t1 > t2 ? -1 : (t1 < t2 ? 1 : 0));
			break;

		case ProfilerConst.COLUMN_TIME_CHILDREN:
			t1 = p1.getTimeChildren();
			t2 = p2.getTimeChildren();
			rc = (t1 > t2 ? -1 : (t1 < t2 ? 1 : 0));
			break;

		case ProfilerConst.COLUMN_TIME_CHILDREN_HIT:
			t1 = p1.getTimeChildren() / p1.getCount();
			t2 = p2.getTimeChildren() / p2.getCount();
			rc = (t1 > t2 ? -1 : (t1 < t2 ? 1 : 0));
			break;

		case ProfilerConst.COLUMN_CODE_RUN:
			int r1 = p1.getCodeExecuted();
			int r2 = p2.getCodeExecuted();
			int tot1 = p1.getCodeTotal();
			int tot2 = p2.getCodeTotal();
			// Under DOWN, a routine with no code total gets the largest value, so after the final
			// negation it still sorts last, as its small value does under UP.
			if (tot1 <= 0 && direction == SWT.DOWN) {
				r1 = Integer.MAX_VALUE;
			}
			if (tot2 <= 0 && direction == SWT.DOWN) {
				r2 = Integer.MAX_VALUE;
			}
			rc = (r1 > r2 ? -1 : (r1 < r2 ? 1 : 0));
			break;

		case ProfilerConst.COLUMN_CODE_TOTAL:
			tot1 = p1.getCodeTotal();
			tot2 = p2.getCodeTotal();
			if (tot1 <= 0 && direction == SWT.DOWN) {
				tot1 = Integer.MAX_VALUE;
			}
			if (tot2 <= 0 && direction == SWT.DOWN) {
				tot2 = Integer.MAX_VALUE;
			}
			rc = (tot1 > tot2 ? -1 : (tot1 < tot2 ? 1 : 0));
			break;

		case ProfilerConst.COLUMN_CODE_COVERAGE:
			t1 = p1.getCodeCoverage();
			t2 = p2.getCodeCoverage();
			// Under DOWN, a negative coverage becomes 101, just above any percentage, so such
			// routines also stay last after negation.
			if (t1 < 0 && direction == SWT.DOWN) {
				t1 = 101;
			}
			if (t2 < 0 && direction == SWT.DOWN) {
				t2 = 101;
			}
			rc = (t1 > t2 ? -1 : (t1 < t2 ? 1 : 0));
			break;
		}

		if (direction == SWT.DOWN) {
			rc = -rc;
		}

		return rc;
	}
}
