package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;

/**
 * Extension to <code>TemplateProposal</code> to avoid reformatting when
 * applying the proposal.
 * 
 */
public class ProTemplateProposal extends TemplateProposal
{
	/**
	   * Creates a template proposal with a template and its context. 
	   * @param template  the template
	   * @param context   the context in which the template was requested.
	   * @param region    the region this proposal is applied to 
	   * @param image     the icon of the proposal.
	   */
	  public ProTemplateProposal(Template template, TemplateContext context, IRegion region, Image image) {
	    super(template, context, region, image);
	  }

	  /**
	   * Creates a template proposal with a template and its context. 
	   * @param template  the template
	   * @param context   the context in which the template was requested.
	   * @param region    the region this proposal is applied to 
	   * @param image     the icon of the proposal.
	   * @param relevance the relevance of the proposal
	   */
	  public ProTemplateProposal(Template template, TemplateContext context, IRegion region, Image image, int relevance) {
	    super(template, context, region, image, relevance);
	  }

	  /**
	   * @return Returns the template of this proposal.
	   */
	  public Template getProposalsTemplate() {
	    // This makes the protected template of the proposal reachable from outside the class.
	    return getTemplate();
	  }

	  /* (non-Javadoc)
	   * @see org.eclipse.jface.text.contentassist.ICompletionProposalExtension2#apply(org.eclipse.jface.text.ITextViewer, char, int, int)
	   */
	  @Override
	  public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) 
	  {
		// With no preference store, the template is applied with the formatting setting untouched.
		IPreferenceStore ps = UIPreferenceManager.getPreferenceStore(); 
		int userRoutineFormatting = 0;
		if (ps != null)
		{
			// Turn formatting off while we apply the template. 
			userRoutineFormatting = ps.getInt("IDLDT_USER_ROUTINE_FORMATTING");
			// Formatting is forced to 0 so the inserted template text is not reformatted. A value
			// already 0 means nothing is written.
			if (userRoutineFormatting != 0) ps.setValue("IDLDT_USER_ROUTINE_FORMATTING", 0);
		}

		// Call the parent version.
	    super.apply(viewer, trigger, stateMask, offset);

		// Only a value that was changed above is written back, and it gets the exact earlier
		// value.
		if (ps != null)
		{
			// Restore the user's formatting setting.
	        if (userRoutineFormatting != 0) ps.setValue("IDLDT_USER_ROUTINE_FORMATTING", userRoutineFormatting);
		}
	  }
}
