/*
 * Filters a replaceable list of class names by the text left of the cursor of a content-assist
 * field. setProposals swaps the list, and the next lookup reads the new one.
 */
package com.cyroro.idldt.hierarchy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * Proposes the class names of the class search field of the hierarchy view that start with the
 * typed text, ignoring case as IDL does.
 */
public class ClassProposalProvider implements IContentProposalProvider {

	private String[] m_proposals;

	/**
	 * @param proposals the class names to propose
	 */
	public ClassProposalProvider(String[] proposals) {
		m_proposals = proposals;
	}

	/**
	 * @param proposals the class names to propose from now on
	 */
	public void setProposals(String[] proposals) {
		m_proposals = proposals;
	}

	public IContentProposal[] getProposals(String contents, int position) {
		// The prefix is only the text before the cursor, lowered like each name. For example,
		// "myc" at position 3 of "mycl" matches both "MyClass" and "MYCLASS". An empty prefix
		// matches every name.
		String prefix = contents.substring(0, position).toLowerCase();
		List<IContentProposal> found = new ArrayList<IContentProposal>();
		// Matches keep their order in the array, and duplicates stay. The array must not be null
		// or hold null names.
		for (String name : m_proposals) {
			if (name.toLowerCase().startsWith(prefix))
				found.add(new ContentProposal(name));
		}
		return found.toArray(new IContentProposal[found.size()]);
	}
}
