package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;

/**
 * A hyperlink element in the source viewer.
 */
public class IDLElementHyperlink implements IHyperlink
{

	/** The link region */
	private IRegion fRegion = null;

	/** The link target */
	private String fLinkTarget = null;
	
	/** The link text */
	private String fText = null;
	
	/** The DOM node for the link */
	private IDOMNode fDOMNode = null;

	/**
	 * The constructor
	 * @param linkRegion The link region
	 * @param linkTarget The string value of the region.
	 * @param linkNode The node associated with the link.
	 */
	public IDLElementHyperlink(
		IRegion linkRegion,
		String linkTarget,
		IDOMNode linkNode)
	{
		fRegion = linkRegion;
		fLinkTarget = linkTarget;
		fDOMNode = linkNode;
		// Without a node, the link target is used as the name.
		fText = linkNode != null ? linkNode.getElementName() : linkTarget;
					
	}
	
	/**
	 * Get the hyperlink region.
	 * @return The region.
	 */
	public IRegion getHyperlinkRegion()
	{
		return fRegion;
	}

	/**
	 * Return the label that shall be used to describe the type.
	 * @return The type name.
	 */
	public String getTypeLabel()
	{
		// null means no type label is shown.
		return null;
	}

	/**
	 * Return the label that shall be used to describe the link target.
	 * @return The target
	 */
	public String getHyperlinkText()
	{
		return fText;
	}

	/**
	 * The hyperlink was activated.  Go find the source.
	 */
	public void open()
	{
		if ( fLinkTarget.startsWith("@") ) //$NON-NLS-1$
		{
			// The text after "@" is queued as a silent ".EDIT" command instead of being looked up
			// in the DOM.
			String command = ".EDIT " + fLinkTarget.substring(1); //$NON-NLS-1$
			IPS.commands().queueSilentExecuteString(command);
			return;
		}
		
		if ( fDOMNode != null )
		{
			ProEditorUtilities.openEditorToNode(fDOMNode);
			return;
		}
		
		// Find the node for the link.
		IDOMNode[] nodes = ProEditorUtilities.findNodesByName(fText, 0);
		
		if ( nodes != null )
		{
			for ( int i = 0; i < nodes.length; i++ )
			{
				// The first node whose name matches exactly is opened. If none matches, the
				// file search below is tried.
				if ( fText.equals(nodes[i].getElementName()) )
				{
					ProEditorUtilities.openEditorToNode(nodes[i]);
					return;
				}
			}
		}
		
		
		// Try to find the file.
		if ( ! ProEditorUtilities.openEditorToIDLName(fLinkTarget) )
		{
			// Try the class definition routine
			ProEditorUtilities.openEditorToIDLName(fLinkTarget + "__define"); //$NON-NLS-1$
		}
	}
}
