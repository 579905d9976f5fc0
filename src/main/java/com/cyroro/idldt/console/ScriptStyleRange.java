/*
 * Carries a console text kind with an SWT style range, so ranges of different kinds stay separate.
 */
package com.cyroro.idldt.console;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

/**
 * A style range of the console text that also records which kind of console text it colors:
 * 0 user input, 1 prompt, 2 interpreter output, 3 interpreter error, COMMANDECHO an echoed
 * command, -1 filler. The partitioner joins neighbouring ranges only when their kinds match.
 */
public class ScriptStyleRange extends StyleRange {

	/** Kind of an echoed command line (prompt and command shown after a run request). */
	public static final int COMMANDECHO = 4;

	/** Kind of console text this range colors. */
	public int m_scriptType;

	public ScriptStyleRange(int start, int length, Color foreground, Color background, int scriptType) {
		super(start, length, foreground, background);
		// Any int is stored as the kind, including values outside the listed kinds.
		m_scriptType = scriptType;
	}
}
