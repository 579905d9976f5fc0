package com.cyroro.idldt.console;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

public class IDLConsolePartitionScanner extends RuleBasedPartitionScanner {

	/** the id of the .pro comment partition type */
	public static final String PRO_COMMENT = "pro_comment";

	public static final String PRO_CODE = "pro_code";

	/** The list of .pro document partition types */
	public static final String[] PRO_PARTITION_TYPES = new String[] {
			PRO_COMMENT, PRO_CODE };
	
	/**
	 * Creates an <code>IDLConsolePartitionScanner</code> instance. Only the
	 * "End of Line" Rule is used.
	 */
	public IDLConsolePartitionScanner() {
		// A partition starts at any space and runs to the end of the line. Text from the first
		// space onward on each line becomes PRO_COMMENT; text before it gets no partition from
		// these rules.
		final List<EndOfLineRule> rules = new ArrayList<EndOfLineRule>();
		// Add rule for comments running to the end of the line
		rules.add(new EndOfLineRule(" ", new Token(PRO_COMMENT)));

		final IPredicateRule[] result = new IPredicateRule[rules.size()];
		rules.toArray(result);
		this.setPredicateRules(result);
	}

}
