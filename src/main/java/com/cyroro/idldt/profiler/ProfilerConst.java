package com.cyroro.idldt.profiler;

/**
 * This class contains constants for column numbers in the Profiler table
 * of results.
 */
public final class ProfilerConst
{

	/** Leading column in profiler table widget */
	public static final int COLUMN_ZERO = 0;
	/** Name column in profiler table widget */
	public static final int COLUMN_NAME = 1;
	/** Count column in profiler table widget */
	public static final int COLUMN_COUNT = 2;
	/** Time_Self column in profiler table widget */
	public static final int COLUMN_TIME_SELF = 3;
	/** Time_Self_Hit column in profiler table widget */
	public static final int COLUMN_TIME_SELF_HIT = 4;
	/** Time_Children column in profiler table widget */
	public static final int COLUMN_TIME_CHILDREN = 5;
	/** Time_Children per hit column in profiler table widget */
	public static final int COLUMN_TIME_CHILDREN_HIT = 6;
	/** Code coverage columns in profiler table widget */
	public static final int COLUMN_CODE_RUN = 7;
	/**
	 * These indices must match the order in which the table columns are created. The label
	 * provider and setUnits look columns up by them. Column zero gets no text or image.
	 */
	public static final int COLUMN_CODE_TOTAL = 8;
	public static final int COLUMN_CODE_COVERAGE = 9;
	
}
