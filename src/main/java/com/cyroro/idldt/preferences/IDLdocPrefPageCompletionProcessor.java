package com.cyroro.idldt.preferences;

import com.cyroro.idldt.proeditor.ProTemplateProposal;
import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;
import com.cyroro.idldt.proeditor.pro.Proposal;
import com.cyroro.idldt.proeditor.utils.ProWordPartDetector;
import com.cyroro.idldt.ui.Messages;

import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class IDLdocPrefPageCompletionProcessor extends ProCompletionProcessor
{
	boolean m_bFileTagsOnly = false;

	public IDLdocPrefPageCompletionProcessor(boolean bFileTagsOnly)
	{
		m_bFileTagsOnly = bFileTagsOnly;
	}

	/**
	 * This should return ICompletionProposals for all Template Variables that
	 * can be used in an IDLdoc header comment template.
	 * Variables are keywords in form "${...}", or ":"
	 * Example:   "${file}"  or    ":param"
	 */
	@Override
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
	{
		// Stays empty when the prefix rules out tag proposals, so the lengths below still add up.
		ICompletionProposal[] tag_proposals = new ICompletionProposal[0];

		// Use TreeSet here so that duplicate entries are automatically
		// rejected by same object comparison in TreeSet.add(Object).
		TreeSet<Proposal> proposalTree = new TreeSet<Proposal>();

		//
		// Get word part behind cursor so that proposals start with the word part.
		//
		ProWordPartDetector wordPart = new ProWordPartDetector();
		// '$' and '{' count as word characters, so a typed "${fi" is taken whole and matches
		// "${file}".
		wordPart.addAllowedChar('$');
		wordPart.addAllowedChar('{');
		wordPart.createWord(viewer, offset, false);

		addTemplateVariableProposals(wordPart, proposalTree);

		ICompletionProposal[] variable_proposals = new ICompletionProposal[proposalTree.size()];

		int i = 0;
		for (Iterator iterator = proposalTree.iterator(); iterator.hasNext();)
		{
			Proposal proposal = (Proposal) iterator.next();
			variable_proposals[i++] = proposal.getProposal();
		}

		//
		// IDLdoc tag proposals come from the super class, but only when the
		// activation prefix is empty or one of the tag prefixes.
		//
		String prefix = wordPart.getActivationPrefixChars();

		// Tag proposals from the super class are added only with no prefix or a bare ":" or ";"; a
		// "${" prefix gives variables only.
		if (prefix == null || prefix.trim().length() == 0 || prefix.equals(":") || prefix.equals(";"))
			tag_proposals = super.computeCompletionProposals(viewer, offset);

		// We're going to put IDLdoc tags first, so use super class' proposals,
		// followed by the unique template variables.
		int numTotalProps = tag_proposals.length + variable_proposals.length;

		ICompletionProposal[] final_proposals = new ICompletionProposal[numTotalProps];

		// Now, tag proposals first
		if (tag_proposals.length > 0)
		{
			System.arraycopy(tag_proposals, 0, final_proposals, 0, tag_proposals.length);
		}

		// Then, unique template variables go last.
		if (variable_proposals.length > 0)
		{
			System.arraycopy(variable_proposals, 0, final_proposals, tag_proposals.length, variable_proposals.length);
		}

		boolean bAutoInsert = true;

		// Only TemplateProposals can be used for auto-insert.
		if (final_proposals.length == 1 && final_proposals[0].getClass() == ProTemplateProposal.class)
		{
			ProTemplateProposal prop = (ProTemplateProposal) final_proposals[0];

			bAutoInsert = prop.getProposalsTemplate().isAutoInsertable();

			String info = prop.getAdditionalProposalInfo();

			System.out.println(info);
		}

		// Set on every request, so the setting from an earlier single template proposal does not
		// carry over.
		IDLdocPrefPage.enableContentAssistAutoInsert(bAutoInsert);

		return final_proposals;
	}

	/**
	 * Return list of characters that can initiate content assist
	 * proposals for IDLdoc header comment template fields.
	 */
	@Override
	public char[] getCompletionProposalAutoActivationCharacters()
	{
		return new char[]{'$', ':'};
	}

	/**
	 * Adds a proposal for each template variable that matches the word part.
	 * When only file tags are wanted, the routine-specific variables are skipped.
	 */
	protected void addTemplateVariableProposals(ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree)
	{
		// These are all of the Template Variables currently available for use
		// inside an IDLdoc header comment template.
		String token = wordPart.getString().toLowerCase().trim();
		// Entries must stay lowercase, because the typed token is lowercased before the startsWith
		// match.
		String[] doctags = new String[]{"${file}", "${date}", "${time}", "${year}", "${user}", "${cursor}", "${dollar}",
						"${parameters}", "${keywords}", "${routine_name}"};
		// With file tags only, the loop stops after index 6, so ${parameters}, ${keywords} and
		// ${routine_name} are never offered; routine-only variables must stay at the end of
		// doctags.
		for (int i = 0; i < doctags.length && (m_bFileTagsOnly == false || i <= 6); i++)
		{
			if (token.length() == 0 || doctags[i].startsWith(token))  // Only propose variables that match the typed prefix.
			{
				Proposal p = new Proposal(wordPart, false, false, doctags[i], 120,
						Messages.IDLdocPrefPageCompletionProcessor_TemplateVariable, null);
				proposalTree.add(p);
			}
		}
	}
}
