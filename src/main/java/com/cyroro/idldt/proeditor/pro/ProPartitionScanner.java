/*
 * Splits a document into partitions for the editor. One end-of-line rule tags everything from a
 * semicolon to the end of its line as PRO_COMMENT, and text that no rule matches falls into the
 * scanner's default partition.
 */
package com.cyroro.idldt.proeditor.pro;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

public class ProPartitionScanner extends RuleBasedPartitionScanner {	
	
	public final static String PRO_COMMENT = "pro_comment"; //$NON-NLS-1$
	public final static String PRO_CODE = "pro_code"; //$NON-NLS-1$
		
	public final static String[] PRO_PARTITION_TYPES = new String[] {
		PRO_COMMENT, PRO_CODE};
	
	public ProPartitionScanner(){
		super();
		//SubSet of rules to scan the document
		List<EndOfLineRule> rules = new ArrayList<EndOfLineRule>();
		// No escape character is given, and the partition ends at the line delimiter, so a comment
		// never spans lines.
		rules.add(new EndOfLineRule(";", new Token(PRO_COMMENT)));
		// setPredicateRules takes an array, so the list is copied into one of matching size.
		IPredicateRule newRules[] = new IPredicateRule[rules.size()];
		rules.toArray(newRules);
		setPredicateRules(newRules);
	}
}
