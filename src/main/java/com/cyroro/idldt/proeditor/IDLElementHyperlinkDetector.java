package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLCompilationUnit;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;

/**
 * A hyperlink detector for IDL elements.
 */
public class IDLElementHyperlinkDetector extends AbstractHyperlinkDetector
{
 
	/**
	 * Get the text on the specified line.
	 * @param line_num The line number
	 * @param doc The document.
	 * @return The text on the line.
	 */
	private static String getTextOnLine(int line_num, IDocument doc)
	{
		// Returned unchanged when the line number is out of range.
		String line = ""; //$NON-NLS-1$
		
		try
		{
			// Get the line of text
			IRegion line_info = doc.getLineInformation(line_num);
			line = doc.get(line_info.getOffset(), line_info.getLength());
		}

		catch (BadLocationException e)
		{
		}
		
		return line;
	}
		
	/**
	 * Get the class name from the specified PRO or FUNC statement.
	 * @param theLine The line
	 * @return The class name
	 */
	private static String getClassNameFromLine(String theLine)
	{
		StringBuffer className = new StringBuffer();
		String line = theLine;
		
		line = line.toLowerCase().trim();
		
		if ( line.startsWith("pro") || line.startsWith("function") ) //$NON-NLS-1$ //$NON-NLS-2$
		{
			// Example: "pro myclass::init" has "::" at 11. The backward walk starts at 10 and
			// stops at the space at 3, giving "myclass". Without "::", the name must end just
			// before "__define". With neither, index stays negative and null is returned.
			int index = line.indexOf("::"); //$NON-NLS-1$
			
			// Start just before "::", or else just before "__define"
			if ( --index < 0 )
			{
				index = line.indexOf("__define"); //$NON-NLS-1$
				index--;
			}

			// Go in reverse order up to the space
			for ( ; index >= 0; index-- )
			{
				char ch = line.charAt(index);
				
				if ( ch == ' ' )
					break;
				
				className.append(ch);
			}
		}
		
		if ( className.length() > 0 )
		{
			// Characters were collected backwards and the line was lowercased, so the result is
			// lowercase.
			className.reverse();
			return className.toString();
		}
		
		return null;
	}
		
	/**
	 * Get the class name at the specified offset.
	 * @param docOffset The document offset
	 * @param doc The document
	 * @return The class name
	 */
	private static String getClassNameForOffset(int docOffset, IDocument doc)
	{
		int line_num = 0;
		String className = null;
		String line;
		
		try
		{
			// An offset outside the document leaves the scan starting at line 0.
			line_num = doc.getLineOfOffset(docOffset);
		}

		catch (BadLocationException e)
		{
		}

		// Walks upward until a PRO or FUNCTION line yields a class name, or line 0 is passed.
		while ( (line_num >= 0) && (className == null) )
		{
			line = getTextOnLine(line_num, doc);
			className = getClassNameFromLine(line);
			line_num--;
		}

		return className;
	}
	
	/**
	 * Find the hyperlink targets (DOM Nodes) for the specified hyperlink region.
	 * 
	 * @param document The document
	 * @param linkRegion The hyperlink region
	 * @return The target nodes, or null if none were found.
	 */
	public static IDOMNode[] findTargets(IDocument document, IRegion linkRegion)
	{
		int offset = linkRegion.getOffset();
		int length = linkRegion.getLength();
		String linkTarget;

		try
		{
			// Get the text in the link region.
			linkTarget = document.get(offset, length);

		} catch (BadLocationException e)
		{
			return null;
		}

		if (linkTarget.startsWith("@")) //$NON-NLS-1$
		{
			// "@" references become a compilation unit built from the raw text, with no search.
			IIDLCompilationUnit result = new IDLCompilationUnit(linkTarget);
			return new IDOMNode[] { result };
		}
		
		int findFlags = IIDLDOMManager.FIND_PLAIN;


		// Check to see if this is a self reference
		if ( linkTarget.toLowerCase().startsWith("self->") || //$NON-NLS-1$
			 linkTarget.toLowerCase().startsWith("self.") ) //$NON-NLS-1$
		{
			// charAt(4) is '-' only for "self->", which is 6 characters long, while "self." is 5.
			// "self->draw" becomes "draw" and then "self->myclass::draw".
			linkTarget = linkTarget.substring( (linkTarget.charAt(4) == '-') ? 6:5);
			String className =
				getClassNameForOffset(linkRegion.getOffset(), document);
			findFlags = IIDLDOMManager.FIND_CLASSES;
			
			if ( className != null )
				linkTarget = "self->" + className + "::" + linkTarget; //$NON-NLS-1$//$NON-NLS-2$
			else
				findFlags |= IIDLDOMManager.FIND_METHOD_NAME;
		}

		// Check the previous character for either a "." or "->"
		
		else // (if this is not a "self" reference)
		{
			if ( linkTarget.contains("::") ) //$NON-NLS-1$
			{
				findFlags = IIDLDOMManager.FIND_CLASSES;
			}
			
			else
			{
				try
				{
					// Both characters are read before testing. At offset 0 or 1 this throws, and
					// findFlags keeps its previous value.
					char prevChar1 = document.getChar(offset - 1);
					char prevChar2 = document.getChar(offset - 2);
					
					if ( ( prevChar1 == '.' ) ||
						 ( prevChar2 == '-' && prevChar1 == '>' ) ||
						 ( prevChar1 == ':' && prevChar2 == ':' ) )
					{
						findFlags = IIDLDOMManager.FIND_CLASSES;

						// Method call without a class qualifier
						if ( prevChar1 != ':' )
							findFlags |= IIDLDOMManager.FIND_METHOD_NAME;
					}
				} catch (BadLocationException e)
				{
				}
			}
		}
		
		// Check whether the following character is a "("
		try
		{
			// At the end of the document nothing follows, so neither FIND_FUNCTIONS nor
			// FIND_PROCEDURES is added.
			char nextChar = document.getChar(offset + length);
			findFlags |=
				((nextChar == '(') ?
					IIDLDOMManager.FIND_FUNCTIONS : IIDLDOMManager.FIND_PROCEDURES);
		} catch (BadLocationException e)
		{
		}

		IDOMNode[] nodes = ProEditorUtilities.findNodesByName(linkTarget, findFlags);
        if (nodes != null)
        {
            return nodes;
        }

		// Retries with flags 0 and the "__define" suffix added to the possibly rewritten target.
		nodes = ProEditorUtilities.findNodesByName(linkTarget + "__define", 0); //$NON-NLS-1$
		if ( nodes != null )
            return nodes;
		
		return null;
	}

	/**
	 * Find the hyperlink for the specified cursor position in the text viewer.
	 * @param textViewer The IDL text viewer
	 * @param region The cursor region
	 * @param canShowMultipleHyperlinks Whether more than one link may be returned.
	 * @return An array of hyperlinks
	 */
	public IHyperlink[] detectHyperlinks(
		ITextViewer textViewer,
		IRegion region,
		boolean canShowMultipleHyperlinks)
	{
		if ( region == null )
			return null;

		IRegion linkRegion = ProTextHover.findTokenRegion(textViewer.getDocument(), region.getOffset());
		
		if ( (linkRegion == null) || (linkRegion.getLength() <= 0) )
			return null;
		
		int offset = linkRegion.getOffset();
		int length = linkRegion.getLength();
		String linkTarget;
		
		try
		{
			// Get the text in the link region.
			linkTarget = textViewer.getDocument().get(offset, length);
		}

		catch (BadLocationException e)
		{
			return null;
		}
		
		if ( linkTarget != null )
		{
			// Perform a search for the routine.
			IDOMNode[] targets = findTargets(textViewer.getDocument(), linkRegion);
			
			if ( targets != null )
			{
				// If we can create multiple links, then we will.  Otherwise, we'll
				// only show one.
				int nlinks = canShowMultipleHyperlinks ? targets.length : 1;
				
				IHyperlink[] links = new IHyperlink[nlinks];
				for ( int i = 0; i < nlinks; i++ )
					links[i] = new IDLElementHyperlink(linkRegion, linkTarget, targets[i]);
				
				return links;
			}
		}
		
		return null;
	}
}
