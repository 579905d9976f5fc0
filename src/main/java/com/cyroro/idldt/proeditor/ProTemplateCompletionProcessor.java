package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.proeditor.utils.ProWordDetector;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateCompletionProcessor;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Content assist processing for IDL templates.
 *
 */
public class ProTemplateCompletionProcessor extends TemplateCompletionProcessor
{
	//~ Static fields/initializers
    /** The icon for the default image. */
    private static final String DEFAULT_IMAGE = "icons/template_obj.gif";

    //~ Instance fields

    // +++ The prefix that was typed by the user at the point of invoking CA ++++
    private String m_prefix;
    // --- The prefix that was typed by the user at the point of invoking CA ----

    // +++ Whether only single-line templates are proposed ++++
    private boolean m_bOnlyAcceptingSingleLineTemplates = false;
    // --- Whether only single-line templates are proposed ----

    //~ Constructors
    //--------------------------------------------------------------------------------

    /**
     * Constructor.
     * @param bOnlyAcceptingSingleLineTemplates Indicates whether we are only
	 * accepting single line templates
     */
    public ProTemplateCompletionProcessor(boolean bOnlyAcceptingSingleLineTemplates)
    {
        super();
        m_bOnlyAcceptingSingleLineTemplates = bOnlyAcceptingSingleLineTemplates;
    }

    //--------------------------------------------------------------------------------
    /*
     * @see org.eclipse.jface.text.contentassist.TemplateCompletionProcessor#extractPrefix(org.eclipse.jface.text.ITextViewer, int)
     */
    protected String extractPrefix(ITextViewer viewer, int theOffset)
    {
    	// The caret may be moved to the end of a selection below, so a working copy of the offset
    	// is used.
    	int offset = theOffset;

        // get the current selection; if the offset is at the point
        // where a user has made the selection...
        // just jump to the end of the selection.
        ITextSelection selection = (ITextSelection) viewer.getSelectionProvider().getSelection();
        int selectionOffset = selection.getOffset();
        int selectionLength = selection.getLength();

        // The offset moves only when the caret sits at the selection start: selection (10,5) with
        // offset 10 gives offset 15. A caret already at the selection end is left where it is.
        if (selectionOffset == offset)
        {
            offset = selectionOffset + selectionLength;
        }

        IDocument document = viewer.getDocument();

        // Pick up the text selection.
        // If there is selected text, then this gets used.
        // Selection takes priority over prefix matching.
        if (selectionLength > 0)
        {
        	try
			{
        		// Selected text is returned as is, even when it holds spaces, delimiters or
        		// newlines. The caller's region then covers the whole selection.
        		return document.get(selectionOffset, selectionLength);
			} catch (BadLocationException e)
			{
				// An empty prefix gives an empty region at the offset.
				return "";
			}
        }

		int i = offset;
		// Check the range: the offset may point beyond the end of the document.
		if (i > document.getLength()) return "";
		
        try
		{
			// Walk back in the document.. until we get a non-id character.
			while (i > 0)
			{
			    // i stays above 0, so the read never falls before the document start.
			    char c = document.getChar(i - 1);
				
				// Bail when we hit a delimiter.
				if (!ProWordDetector.isIDLIdentifierPart(c)) break;
				
				--i;
			}
			// Example: "x = abc" with offset 7 walks back to i = 4 and returns "abc". A delimiter
			// just before the offset gives "".
			return document.get(i, offset - i);
		} catch (BadLocationException e)
		{
			return "";
		}
    }
    
    //--------------------------------------------------------------------------------
    /*
     * @see org.eclipse.jface.text.contentassist.TemplateCompletionProcessor#getTemplates(java.lang.String)
     */
    protected Template[] getTemplates(String contextID)
    {
        // The whole store is read whatever contextID is. Context-type filtering happens later
        // through template.matches.
        Template[] templates = ProEditorServices.getTemplateStore().getTemplates();

        List<Template> matches = new ArrayList<Template>();
        for (int i = 0; i < templates.length; i++)
        {
            // m_prefix is set by getRegion, so getRegion must run first. The match ignores case,
            // so upper-casing m_prefix changes nothing here. An empty m_prefix matches every
            // template.
            Template template = templates[i];
            
            // Filter on "startswith" semantics.
            if (template.getName().regionMatches(true, 0, m_prefix, 0, m_prefix.length()))
            {
            	matches.add(template);
            }
        }

        return matches.toArray(new Template[matches.size()]);
    }

    //--------------------------------------------------------------------------------
    /*
     * @see org.eclipse.jface.text.contentassist.TemplateCompletionProcessor#getContextType(org.eclipse.jface.text.ITextViewer, org.eclipse.jface.text.IRegion)
     */
    protected TemplateContextType getContextType(ITextViewer viewer, IRegion region)
    {
        // This is always the code context. The IDLdoc context is used only through
        // computeIDLdocCompletionProposals.
        return ProEditorServices.getTemplateContextRegistry().getContextType("com.cyroro.idldt.ui.proeditor.context");
    }


	//--------------------------------------------------------------------------------
    /*
     * @see org.eclipse.jface.text.contentassist.TemplateCompletionProcessor#getImage(org.eclipse.jface.text.templates.Template)
     */
    protected Image getImage(Template template)
    {
        ImageRegistry registry = UIPlugin.getDefault().getImageRegistry();
        // The image is cached in the plugin registry under its path. The first call registers a
        // descriptor, and the registry then creates and owns the image, so it is not disposed
        // here.
        Image image = registry.get(DEFAULT_IMAGE);
        if (image == null)
        {
            ImageDescriptor desc = AbstractUIPlugin.imageDescriptorFromPlugin("com.cyroro.idldt.core.ui", DEFAULT_IMAGE);
            registry.put(DEFAULT_IMAGE, desc);
            image = registry.get(DEFAULT_IMAGE);
        }
        return image;
    }

	//--------------------------------------------------------------------------------
	/*
	 * @see
	 * org.eclipse.jface.text.contentassist.TemplateCompletionProcessor#computeCompletionProposals(org.eclipse.jface.text.ITextViewer,
	 *      int)
	 */
	public ICompletionProposal[] computeIDLdocCompletionProposals(ITextViewer viewer, int offset, String typedPrefix)
	{
		TemplateContextType contextType = ProEditorServices.getTemplateContextRegistry().getContextType("com.cyroro.idldt.ui.proeditor.idldoc_context");
		// Besides computing the region, getRegion stores the typed prefix that getTemplates
		// filters on.
		IRegion region = getRegion(viewer, offset, typedPrefix);
		
		IDocument document = viewer.getDocument();
		TemplateContext context = new ProDocumentTemplateContext(contextType, document, region.getOffset(), region.getLength());

		return computeCompletionProposalsForContext(context, viewer, offset, typedPrefix);
	}

	
	//--------------------------------------------------------------------------------
	/*
	 * @see
	 * org.eclipse.jface.text.contentassist.TemplateCompletionProcessor#computeCompletionProposals(org.eclipse.jface.text.ITextViewer,
	 *      int)
	 */
	public ICompletionProposal[] computeProCodeCompletionProposals(ITextViewer viewer, int offset, String typedPrefix)
	{
	    TemplateContextType contextType = ProEditorServices.getTemplateContextRegistry().getContextType("com.cyroro.idldt.ui.proeditor.context");
        IRegion region = getRegion(viewer, offset, typedPrefix);
        
        IDocument document = viewer.getDocument();
        TemplateContext context = new ProDocumentTemplateContext(contextType, document, region.getOffset(), region.getLength());

		return computeCompletionProposalsForContext(context, viewer, offset, typedPrefix);
	}

	
	/**
	 * Stores the typed prefix and computes the region covered by the prefix
	 * in front of the given offset.
	 * @param viewer the text viewer
	 * @param theOffset the offset at which content assist was invoked
	 * @param typedPrefix the prefix typed by the user
	 * @return the region to be replaced by a proposal
	 */
	protected IRegion getRegion(ITextViewer viewer, int theOffset, String typedPrefix)
	{
		int offset = theOffset;
		// This stores the prefix for getTemplates as a side effect. typedPrefix must not be null.
		m_prefix = typedPrefix.toUpperCase();

		IRegion region;
		
		// get the current selection
		ITextSelection selection = (ITextSelection) viewer.getSelectionProvider().getSelection();
		// The region must end at the selection end. extractPrefix repeats this check on the moved
		// offset, which only matches again for an empty selection.
		if (selection.getOffset() == offset) offset = selection.getOffset() + selection.getLength();

		String prefix = extractPrefix(viewer, offset);
		// Example: a selection (10,5) gives offset 15 and a 5-character prefix, so the region is
		// (10,5). With no selection, "abc" before offset 7 gives (4,3).
		region = new Region(offset - prefix.length(), prefix.length());
		return region;
	}
    

    /*
     * @see org.eclipse.jface.text.contentassist.TemplateCompletionProcessor#computeCompletionProposals(org.eclipse.jface.text.ITextViewer, int)
     */
    protected ICompletionProposal[] computeCompletionProposalsForContext(TemplateContext context, ITextViewer viewer, int theOffset, String typedPrefix)
    {
    	int offset = theOffset;
        
        // get the current selection
        ITextSelection selection = (ITextSelection) viewer.getSelectionProvider().getSelection();
        // This call sets m_prefix, which getTemplates below needs. The region is computed again
        // here rather than taken from the context.
        IRegion region = getRegion(viewer, offset, typedPrefix);
        if (selection.getOffset() == offset) offset = selection.getOffset() + selection.getLength();

        // The extracted prefix, not typedPrefix, drives template.matches and relevance, so the two
        // can differ.
        String prefix = extractPrefix(viewer, offset);

        String sel = selection.getText();
        if (sel != null && sel.length() > 0)
        {
            context.setVariable("selection", sel); // name of the selection variables {line, word}_selection //$NON-NLS-1$
        }

    
        // get all templates for the current context
        Template[] templates = getTemplates(context.getContextType().getId());
        

        // Build proposals for the matching templates.
        List<ICompletionProposal> matches = new ArrayList<ICompletionProposal>();
        for (int i = 0; i < templates.length; i++)
        {
            Template template = templates[i];
            
            // Make sure we can insert this template into this region.
            try
			{
				// Templates whose pattern is invalid for this context type are skipped without a
				// proposal.
				context.getContextType().validate(template.getPattern());
			} catch (TemplateException e)
			{
			    continue;
			}
			
			// Only keep templates belonging to the current context type.
			if (template.matches(prefix, context.getContextType().getId()))
			{
				// Only '\n' is looked for when the single-line flag is set.
				String pattern = template.getPattern();

				// When only single-line templates are accepted, filter
				// by the absence of newline characters in the pattern string.
				if (m_bOnlyAcceptingSingleLineTemplates)
				{
					// Add the proposal only if it is a single-line template.
		            if (pattern.indexOf('\n') < 0) matches.add(createProposal(template, context, region, getRelevance(template, prefix)));
				}
				else
				{
				    // Add the proposal unconditionally.
		            matches.add(createProposal(template, context, region, getRelevance(template, prefix)));
				}
			}
        }

        // Reset state.
        m_prefix = "";

        // m_prefix is "" from here on, so a getTemplates call without a new getRegion returns
        // every template.
        return matches.toArray(new ICompletionProposal[matches.size()]);
    }

	//--------------------------------------------------------------------------------
    /*
     * @see org.eclipse.jface.text.contentassist.TemplateCompletionProcessor#getRelevance(org.eclipse.jface.text.templates.Template, java.lang.String)
     */
    protected int getRelevance(Template template, String prefix)
    {
        // Example: name "for" with prefix "FO" gives 90, and an empty prefix gives 90 for every
        // template. Templates kept by the typed prefix but not starting with the extracted prefix
        // get 0 and sort lower.
        if (template.getName().regionMatches(true, 0, prefix, 0, prefix.length()))
        {
            return 90;
        }

        return 0;
    }

	//--------------------------------------------------------------------------------
    /*
     * @see org.eclipse.jface.text.contentassist.TemplateCompletionProcessor#createContext(org.eclipse.jface.text.ITextViewer, org.eclipse.jface.text.IRegion)
     */
    protected TemplateContext createContext(ITextViewer viewer, IRegion region)
    {
        TemplateContextType contextType = getContextType(viewer, region);
        // Null is returned when the context type is not registered, and callers get no context.
        if (contextType != null)
        {
            IDocument document = viewer.getDocument();
            return new ProDocumentTemplateContext(contextType, document, region.getOffset(), region.getLength());
        }

        return null;
    }

	//--------------------------------------------------------------------------------
    /*
     * @see org.eclipse.jface.text.contentassist.TemplateCompletionProcessor#createProposal(org.eclipse.jface.text.templates.Template, org.eclipse.jface.text.templates.TemplateContext, org.eclipse.jface.text.IRegion, int)
     */
    protected ICompletionProposal createProposal(Template template, TemplateContext context, IRegion region, int relevance)
    {
        return new ProTemplateProposal(template, context, region, getImage(template), relevance);
    }
}
