package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.internal.dom.DOMRoutineList;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLRoutine;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLValue;
import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.proeditor.pro.ProWordFinder;
import com.cyroro.idldt.proeditor.utils.ProWordDetector;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.PlatformSupport;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.information.IInformationProviderExtension2;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.keys.IBindingService;
import org.osgi.framework.Bundle;

/**
 * 
 * Extends {@link org.eclipse.jface.text.ITextHover} and
 * {@link org.eclipse.jface.text.ITextHoverExtension} to provide the hover help
 * support for the IDL editor as well as
 * providing IDL system variable support and debugging information popup.
 * 
 * @see org.eclipse.jface.text.DefaultInformationControl
 *
 */
public class ProTextHover
									implements
									ITextHover,
									ITextHoverExtension,
									IInformationProviderExtension2

{
	/**
	 * 
	 * A found routine together with its cleaned file name and doc comments,
	 * ordered by file name
	 *
	 */
	private class HoverRoutine implements Comparable<HoverRoutine>
	{
		IIDLRoutine m_routine;

		String m_filename;
		String		m_comments;
		
		public HoverRoutine(IIDLRoutine routine)
		{
			m_routine = routine;
			
			m_filename = m_routine.getFilename();
			m_filename = cleanFilename(m_filename);
		}

		/**
		 * Entries with a null file name sort after all others. A TreeSet built on this ordering
		 * treats two routines with the same cleaned file name as one and keeps the first added, so
		 * at most one routine without a file name survives.
		 */
		public int compareTo(HoverRoutine other)
		{	
			
			if( m_filename == null && other.m_filename == null )
				return 0;
			
			if( m_filename == null && other.m_filename != null )
				return 1;
			
			if( m_filename != null && other.m_filename == null )
				return -1;
			
		
			int result = m_filename.compareTo(other.m_filename);
			return result;
			
		}
		public void goGetComments()
		{			
			// The HTML flag passed here matches the one getHoverInfo uses to decide whether to
			// wrap the text in a page.
			m_comments = m_routine.getDocString(m_bFullHTMLSupport);
		}

		public String getDocString()
		{
			return m_comments;
		}

		public boolean hasIDLDoc()
		{			
			// Assumes the routine is an IDLRoutine; another IIDLRoutine implementation would fail
			// this cast.
			IDLRoutine r = (IDLRoutine)m_routine;
			return r.hasIDLDOC();
		}
		
		public String getFilename()
		{
			return m_filename;
		}
		
		protected String cleanFilename(String filename)
		{
			if( filename == null )
				return null;
			
			String clean = filename.trim();				
			// On Windows, paths are normalised so that different spellings compare equal in the
			// sort, e.g. "/C:/lib/Foo.pro" becomes "c:\lib\foo.pro".
			if( PlatformSupport.isWindows() )
			{
				clean = clean.replaceAll("/", "\\\\");
				if( clean.length() > 0 && clean.charAt(0) == '\\' ) 
					clean = clean.substring(1);
				
				clean = clean.toLowerCase();
			}
			
			return clean;
		}
	}
	
	private static int			MAX_RECURSE_LEVEL							= 10;
	private static int			MAX_HOVERHELP_LINE_COUNT					= 20;
	private int					m_newLineCount								= 0;
	private static int			WIDTH_RECURSE_LEVEL_INDENTATION				= 4;
	private IEditorPart			m_editor;
	String		m_selStackFrame							= "";
	
	boolean		m_bFullHTMLSupport = false;

	/**
	 * The IBindingService singleton with which to get keybinding info
	 */
	private IBindingService		m_bindingService							= PlatformUI.getWorkbench().getAdapter(IBindingService.class);
	
	/**
	 * Cached URL of the hover style sheet
	 */
	private static URL fStyleSheetURL;


	/**
	 * Constructor
	 * 
	 * @param editor
	 *            the editor on which to construct the hover
	 */
	public ProTextHover(IEditorPart editor)
	{
		m_editor = editor;
		// Tracks the frame selected in the debug view so variable hovers use that frame instead of
		// the top one. The stored name is kept until a later non-empty selection replaces it.
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		final ISelectionListener selectionListener = new ISelectionListener() {

			public void selectionChanged(IWorkbenchPart part, ISelection selection)
			{
				if ((selection != null) && (!selection.isEmpty())) {
					String selStackFrame = selection.toString();
					if (selStackFrame.length() == 0)
						return;
					int offStart = 0;
					int offEnd = 0;
					try {
						// the frame name sits between the second '[' and "]]"
						offStart = selStackFrame.indexOf('[', 1) + 1;
						// If "]]" is missing, indexOf returns -1 and substring throws, so the
						// previously stored frame name stays in place.
						offEnd = selStackFrame.indexOf("]]");
						m_selStackFrame = selStackFrame.substring(offStart, offEnd);
					} catch (IndexOutOfBoundsException e) {
						return;
					}
				}
			}
		};
		window.getSelectionService().addSelectionListener("org.eclipse.debug.ui.DebugView", selectionListener);
		window.getPartService().addPartListener(new IPartListener() {
			public void partClosed(IWorkbenchPart part)
			{
				if (part == m_editor) {
					window.getSelectionService().removeSelectionListener("org.eclipse.debug.ui.DebugView", selectionListener);
					window.getPartService().removePartListener(this);
				}
			}

			public void partActivated(IWorkbenchPart part) {}

			public void partBroughtToTop(IWorkbenchPart part) {}

			public void partDeactivated(IWorkbenchPart part) {}

			public void partOpened(IWorkbenchPart part) {}
		});
	}


	/*
	 * @see
	 * org.eclipse.jface.text.ITextHoverExtension#getHoverControlCreator()
	 */
	public IInformationControlCreator getHoverControlCreator()
	{
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent)
			{
				IInformationControl ic = new DefaultInformationControl(parent, getHoverAffordanceString(), new HTMLTextPresenter(false));
				return ic;
			}
		};
	}


	/**
	 * The default string to display when offering hover help options
	 */
	String getHoverAffordanceString()
	{

		// if shift-F2 affordance is not enabled, return null
		if (!EditorsUI.getPreferenceStore().getBoolean("showTextHoverAffordance"))
			return null;

		// the default template string
		String defaultTemplate = Messages.ProTextHover_Template;

		// if binding service is null, return the default template string with
		// no binding key in place
		if (m_bindingService == null)
			return defaultTemplate;

		// get the binding key for the shift-F2 command
		String keySequence = m_bindingService.getBestActiveBindingFormattedFor("com.cyroro.idldt.ui.commands.Help.HoverHelpAffordance");

		// if there is not binding key, return the default template string with
		// no binding key in place
		if (keySequence == null)
			return defaultTemplate;

		// return the template string with the key string in place of the
		// constant F2
		return defaultTemplate.replaceAll("F2", keySequence);
	}

	/**
	 * Computes the token's starting and ending offsets for the given line,
	 * and returns it as a <code>Region</code> object
	 * 
	 * @param line
	 *            the line that contains the token
	 * @param theOffset
	 *            the offset within the line which may or may not contain a
	 *            token
	 * @return Region object representing the token
	 */
	public static IRegion extractTokenRegion(String line, int theOffset)
	{
		int offset = theOffset;
		// check for IDL headers
		if (line.trim().startsWith("@"))
		{
			// find the beginning of the header
			int i;
			for (i = 0; (i < line.length()) && (line.charAt(i) != '@'); i++)
			{
			}
			// set the starting offset
			offset = i;
			// find the ending of the header line
			for (i = offset; (i < line.length()) && (line.charAt(i) != ';'); i++)
			{
			}
			// Step back from the ';', or from the end of the line when there is none, so the
			// region ends on the last header character; e.g. "  @foo; x" yields offset 2, length
			// 4, covering "@foo".
			i--;
			// return the region
			return new Region(offset, i - offset + 1);
		}

		// Colons count as token characters, so a qualified name such as "obj::method" is taken as
		// one token.
		int i;
		// find the starting offset of the token
		for (i = offset - 1; (i >= 0)
							&& ((ProWordDetector.isIDLIdentifierCharacter(line.charAt(i))) || (':' == line.charAt(i))); i--)
			offset--;
		if (offset < 0)
			offset = 0;

		// find the ending offset of the token
		for (i = offset; i < line.length(); i++)
		{
			char ch = line.charAt(i);
			if (!ProWordDetector.isIDLIdentifierCharacter(ch) && (':' != ch))
				break;
		}
		// i now indexes the last token character; when no token character is at or before the
		// offset, it is offset - 1 and the region has length zero.
		i--;
		String currentToken = line.substring(offset, ((i) + 1));
		// include a preceding self-> or self. in the token
		if ((currentToken.indexOf("::") == -1) && (offset - 6 >= 0))
		{
			// previous 6 characters should be self->
			String testString = line.substring(offset - 6, offset).toLowerCase();
			// The match is case-insensitive and moves only the start, so the region covers
			// "self->" plus the name while currentToken stays unprefixed. Tokens containing "::"
			// never get the prefix.
			if (testString.equals("self->"))
			{
				offset = offset - 6;
			}
		}
		if ((currentToken.indexOf("::") == -1) && (offset - 5 >= 0))
		{
			// previous 5 characters should be self.
			String testString = line.substring(offset - 5, offset).toLowerCase();
			if (testString.equals("self."))
			{
				offset = offset - 5;
			}
		}
		
		// return the region
		return new Region(offset, i - offset + 1);
	}

	/**
	 * Finds the extent of the token at the given offset and returns it as a
	 * <code>Region</code> object. The region may be empty, if a token was not
	 * found
	 * 
	 * @param document
	 *            The document on which the token is to be extracted
	 * @param docOffset
	 *            The offset from which to start connecting tokens
	 * @return a <code>Region</code> object representing the found token
	 */
	public static IRegion findTokenRegion(IDocument document, int docOffset)
	{
		int offset = docOffset;

		try
		{
			// get the current line of the document
			int line_num = document.getLineOfOffset(offset);
			IRegion line_info = document.getLineInformation(line_num);
			String line = document.get(line_info.getOffset(), line_info.getLength());
			// get the offset in the line
			int offsetInLine = offset - line_info.getOffset();
			// get the region for the token
			IRegion tokenRegion = extractTokenRegion(line, offsetInLine);
			// create the region for the url
			int len = tokenRegion.getLength();
			IRegion urlRegion = new Region(line_info.getOffset() + tokenRegion.getOffset(), len);
			return urlRegion;
		}
		catch (BadLocationException e)
		{
		}

		// Reached only on BadLocationException, so callers get null here rather than an empty
		// region.
		return null;
	}

	private String getEditHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		String hoverInfo = "";
		int offset = hoverRegion.getOffset();
		int len = hoverRegion.getLength();
		try
		{

			String token = textViewer.getDocument().get(offset, len);
			String line = getCurrentLine(textViewer, offset);
			if (m_editor == null)
			{
				return hoverInfo;
			}
			IEditorInput editorInput = m_editor.getEditorInput();
			if (editorInput == null)
			{
				return hoverInfo;
			}
			// Outside any DOM node of the editor's input there is no hover text.
			IDOMNode node = IDLEditorUtilities.getEditorsNode(editorInput, offset);
			if (node == null)
			{
				return hoverInfo;
			}
			hoverInfo = getDomNodeHoverInfo(token, line);
		}
		catch (BadLocationException e)
		{
		}
		return hoverInfo;
	}

	private String getNameOfSelectedFrame() {
		// get the selected stack frame
		String nameSelFrame = "";
		// A frame chosen in the debug view takes precedence over the top stack frame.
		if (m_selStackFrame.length() > 0)
		{
			return m_selStackFrame;
		}
		IDLStackFrame idlStackFrame = IPS.proxy().getDebugTarget().getThread().getTopIDLStackFrame();
		if (idlStackFrame == null)
			return "";
		nameSelFrame = idlStackFrame.getName();
		return nameSelFrame;
	}

	private boolean isHoverInCurrSelectedStackFrame(int hoverOffset) {
		// make sure the hover location is inside the debugge's execution block
		if (m_editor == null)
		{
			return false;
		}
		IEditorInput editorInput = m_editor.getEditorInput();
		if (editorInput == null)
		{
			return false;
		}
		IDOMNode member = IDLEditorUtilities.getEditorsNode(editorInput, hoverOffset);
		if (member == null)
		{
			return false;
		}
		// A STRUCTURE passes without a name check. PARAMETER and KEYWORD nodes are replaced by their
		// parent in that order, so a PARAMETER node under a KEYWORD node climbs two levels before its
		// name is compared.
		if (member.getElementType() == IDOMNode.STRUCTURE)
		{
			return true;
		}
		if (member.getElementType() == IDOMNode.PARAMETER)
		{
			member = member.getParent();
		}
		if (member.getElementType() == IDOMNode.KEYWORD)
		{
			member = member.getParent();
		}
		String DOMMethName = member.getElementName();
		String nameSelFrame = getNameOfSelectedFrame();
		// The comparison ignores case and is skipped, returning true, when either name is empty.
		if (nameSelFrame.length() > 0 && DOMMethName.length() > 0)
		{
			if (nameSelFrame.compareToIgnoreCase(DOMMethName) != 0)
				return false;
		}
		return true;
	}
	private String getDebugHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		String hoverInfo = "";
		int offset = hoverRegion.getOffset();
		int len = hoverRegion.getLength();
		String token = "";
		boolean bSysVar = false;
		char chPrefix = (char) 0;
		// get the character preceeding the token
		try
		{
			// At document offset 0 there is no preceding character; the exception leaves chPrefix
			// as 0 and the token is treated as an ordinary variable.
			chPrefix = textViewer.getDocument().getChar(offset - 1);
		}
		catch (BadLocationException ble)
		{
		}
		try
		{			
			token = textViewer.getDocument().get(offset, len);
			if (token.length() == 0)
				return hoverInfo;
		}
		catch (BadLocationException ble)
		{
			return hoverInfo;
		}
			
		// is the token an id variable
		IIPSProxy idl = IPS.proxy();
		if (idl == null)
			return hoverInfo;
		IDLStackFrame idlStackFrame = null;
		String nameSelFrame = "";
		// A '!' before the token marks a system variable. It is looked up in the main frame with
		// the '!' put back on its name, and the hover-location check is skipped.
		if (chPrefix == '!')
		{
			// fetch the IDLStackFrame
			idlStackFrame = idl.getDebugTarget().getThread().getMainIDLStackFrame();
			token = "!" + token;
			bSysVar = true;
		}
		else
		{
			nameSelFrame = getNameOfSelectedFrame();
			if (nameSelFrame.length() == 0)
				return hoverInfo;
			idlStackFrame = idl.getDebugTarget().getThread().getIDLStackFrame(nameSelFrame);
		}
		if (idlStackFrame == null)
			return hoverInfo;
		// get the IDLVariable representative of the token
		IDLVariable var = idlStackFrame.getIDLVariable(token);
		if (var == null)
		{
			try
			{				
				// With no matching variable, a plain integer token is echoed as its value, e.g.
				// "042" shows "42"; anything else, such as "3.5", gives no hover.
				return String.valueOf(Integer.parseInt(token.trim()));
			}
			catch (NumberFormatException e)
			{				
				return hoverInfo;
			}
		}
		else if (!bSysVar)
		{
			// make sure the hover location is inside the debugge's execution
			// block
			if (!isHoverInCurrSelectedStackFrame(offset))
				return hoverInfo;
			
		}
		
		String lhsToken = token.trim();
		if (var.isCommonBlock())
		{
			String commonName = var.getCommonBlockName().trim();
			if (commonName.length() > 0)
			{
				// e.g. variable x in common block blk is labelled "x (blk)".
				lhsToken = lhsToken + " (" + commonName + ")";				
			}
		}
		
		
		// call the recursive function with a recurse level of 0
		String rhsText = getVarHoverText(var, 0);
		hoverInfo = "<pre>" + lhsToken + " = " + rhsText + "</pre>";
		
		return hoverInfo;
	}

	private String getVarHoverText(IDLVariable var, int recurseLevel)
	{
		// Depth cap: a variable at level 10 is shown as "..." instead of its value.
		if (recurseLevel == ProTextHover.MAX_RECURSE_LEVEL)
		{
			return "...";
		}
		
		String hoverText = "";
		String tokenVal = "";
		IIPSProxy idl = IPS.proxy();
		if (idl == null)
			return hoverText;
		IDLValue val = (IDLValue) var.getValue();
		if (val == null)
			return hoverText;
		tokenVal = val.getValueString().trim();
		if (tokenVal.length() == 0)
			return hoverText;
		// check for < and >
		tokenVal = tokenVal.replaceAll("<", "&lt;");
		tokenVal = tokenVal.replaceAll(">", "&gt;");

		hoverText = tokenVal;

		// get the indentation
		int cSpaces = WIDTH_RECURSE_LEVEL_INDENTATION * (recurseLevel+1);
		StringBuffer bufIndentation = new StringBuffer(cSpaces);
		for (int i = 0; i < cSpaces; i++)
			bufIndentation.append(" ");
		String indent = bufIndentation.toString();
		
		// call the recursive function on the children
		if (var.isArray())
		{
			// check the parent
			if (var.getParent() != null)
			{
				// An array reached through a pointer shows only its value string, not the full
				// detail pane text.
				if (var.getParent().isPointer())
				{
					// don't append the whole value of the array
					return hoverText;					
				}			
			}

			// get the whole array
			hoverText += "\n";
			IDLValue v = (IDLValue) var.getValue();
			String arrVal = v.getDetailPaneString();
			if (arrVal == null)
				Tracer.trace(Tracer.IS_DEBUGGING, "getArrayValue() returned NULL"); //$NON-NLS-1$
			else
			{
				// check for < and >
				arrVal = arrVal.replaceAll("<", "&lt;");
				arrVal = arrVal.replaceAll(">", "&gt;");
				hoverText += arrVal;
			}
		}
		else if ((var.isStructure()) || (var.isPointer()) || (var.isObjref()))
		{
			IDLVariable[] tags = val.getIDLVariables();
			for (int i = 0; i < tags.length; i++)
			{
				IDLVariable tag = tags[i];
				if (tag != null)
				{
					String tagName = tag.getName();
					// check for < and > ...
					tagName = tagName.replaceAll("<", "&lt;");
					tagName = tagName.replaceAll(">", "&gt;");

					// call recursive function
					String tagValue = getVarHoverText(tag, recurseLevel + 1);
					String tagElem = "\n";
					// Structure tags print as ".name = value"; pointer and object reference
					// children print as "-&gt; value" with no name.
					if (var.isStructure())
					{
						tagElem += indent + "." + tagName + " = " + tagValue;
					}
					else
					{
						tagElem += indent + "-&gt; " + tagValue;
					}
					hoverText += tagElem;

					m_newLineCount++;
					// m_newLineCount is shared by the whole recursion and reset only in
					// getHoverInfo, so the limit of 20 counts tag lines across all nesting levels.
					// The ellipsis is added only when the count equals the limit. Every enclosing
					// level then increments past 20 and returns without adding another, so exactly
					// one "..." appears.
					if (m_newLineCount >= ProTextHover.MAX_HOVERHELP_LINE_COUNT)
					{
						if (m_newLineCount == ProTextHover.MAX_HOVERHELP_LINE_COUNT)
						{
							hoverText += "\n" + indent + "...";
						}
						return hoverText;
					}
				}
			}
		}
		return hoverText;
	}
	
	
	
	
	
	
	
	/*
	 * @see
	 * org.eclipse.jface.text.ITextHover#getHoverInfo(org.eclipse.jface.text.ITextViewer
	 * , org.eclipse.jface.text.IRegion)
	 */
	@Deprecated 
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion)
	{
		// Reset per hover so the line limit in getVarHoverText applies to this hover only.
		m_newLineCount = 0;
		String hoverInfo = ""; 		
		
		// are we debugging?
		if (IPS.proxy().isDebugging()) {
			// call the debug version of the hover info
			hoverInfo = getDebugHoverInfo(textViewer, hoverRegion);
			// if the debug version isn't successful, then just show the edit
			// info
			if (hoverInfo == null || hoverInfo.length() == 0)
				hoverInfo = getEditHoverInfo(textViewer, hoverRegion);
		} else {
			// call the edit hover info.
			hoverInfo = getEditHoverInfo(textViewer, hoverRegion);
		}
		
		// Returning null tells the viewer there is nothing to show, so no empty popup appears.
		if ( hoverInfo == null || hoverInfo.length() <= 0)
			return null;
			
		StringBuffer buffer = new StringBuffer();
		// With full HTML support the text is wrapped in a page that links the hover style sheet;
		// otherwise it is passed through as is.
		if ( m_bFullHTMLSupport )
		{
			HTMLPrinter.insertPageProlog(buffer, 0, getStyleSheetURL());

			buffer.append( hoverInfo );

			HTMLPrinter.addPageEpilog(buffer);
		}
		else
		{
			buffer.append( hoverInfo );
		}

		String retStr = buffer.toString();
		
		return retStr;
	}
	
	
	/**
	 * Returns the URL of the style sheet used for the hover's HTML
	 */
	public static URL getStyleSheetURL()
	{
		// Resolved once and cached in a static field. A missing entry leaves it null, so it is
		// looked up again on the next call; if conversion to a file URL fails, the bundle URL is
		// kept.
		if (fStyleSheetURL == null)
		{
			Bundle bundle = Platform.getBundle( "com.cyroro.idldt.core.ui" );
			fStyleSheetURL = bundle.getEntry( "/IDLdocHoverStyleSheet.css" );

			if (fStyleSheetURL != null)
			{
				try
				{
					fStyleSheetURL = FileLocator.toFileURL(fStyleSheetURL);
				}
				catch (IOException ex)
				{
					System.out.println(ex);
				}
			}
		}

		return fStyleSheetURL;
	}

	/*
	 * @see
	 * org.eclipse.jface.text.ITextHover#getHoverRegion(org.eclipse.jface.text
	 * .ITextViewer, int)
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset)
	{
		return ProWordFinder.findWord( textViewer.getDocument(), offset, true );
	}


	protected HoverRoutine[] filterFoundRoutines(IIDLRoutine[] routines)
	{
						
		//organize and filter
		ArrayList<HoverRoutine> hoverRoutines = new ArrayList<HoverRoutine>();
		for( int i=0; i<routines.length; i++)
		{
			IIDLRoutine routine = routines[i];
			
			hoverRoutines.add( new HoverRoutine(routine) );
		}
		
		
		TreeSet<HoverRoutine> tree = new TreeSet<HoverRoutine>();
		for( int i=0; i<hoverRoutines.size(); i++ )
		{
			tree.add(hoverRoutines.get(i));
		}

		//filter duplicates between libDir and the catalog		
		HoverRoutine idlLibDirHit = null;
		HoverRoutine idlCatalogHit = null;
		
		
		String idlLibDir = DOMRoutineList.getIDLLibDir();
		
		// Each kind keeps the last match in file name order. Only that one library-directory
		// routine is removed, and only when a routine without a file name (the catalog entry) is
		// also present.
		for(Iterator<HoverRoutine> iterator = tree.iterator(); iterator.hasNext() ;)
		{
			HoverRoutine r = iterator.next();
			
			String rname = r.getFilename();
			if( rname == null )			
				idlCatalogHit = r;
			else
			{
				if( PlatformSupport.isWindows() )
					rname = rname.toLowerCase(); 
				
				if( rname.startsWith(idlLibDir) )
					idlLibDirHit = r;
			}
		}
		
		//if there is a hit in both _catalog and _libDir, get rid of 
		//the one in _libdir
		if( idlCatalogHit != null && idlLibDirHit != null )
		{
			tree.remove(idlLibDirHit);
		}
		
		//go get comments
		for(Iterator<HoverRoutine> iterator = tree.iterator(); iterator.hasNext() ;)
		{
			HoverRoutine r = iterator.next();
			// Comments are fetched after filtering, so only routines that will be shown pay for
			// the doc lookup.
			r.goGetComments();
		}

		
		
		//Repack array
		return tree.toArray(new HoverRoutine[tree.size()]);		
	}
	
	protected String getDomNodeHoverInfo(String token, String line)
	{	

		//configure
		String BREAK = "<br>";
		String SEPARATOR = "_____________________________________________<br>";

		String hoverInfo = "";
		
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		//	search variables
		int flags = setupDOMSearchFlags(token, line); 
		//	search for matching routines
		IIDLRoutine[] routines = dm.findRoutines(token, flags);  
		
		
		HoverRoutine[] filteredRoutines = filterFoundRoutines(routines);
		
		// One match shows its doc string alone. Several show the count, then at most 5 entries
		// with numbered file headers; routines without a file name get the system label.
		if (filteredRoutines.length == 1)
		{	
			hoverInfo = filteredRoutines[0].getDocString();
		}
		else
			if (filteredRoutines.length > 1)
			{
				hoverInfo = Messages.ProTextHover_NumberOfMatchesFound + Integer.toString( filteredRoutines.length );
				//each filteredRoutine starts with a hover info break and includes the file path
				//max number of hits
				int MAX_NUM_MATCHES_TO_SHOW = 5;
				int matches_to_show = MAX_NUM_MATCHES_TO_SHOW < filteredRoutines.length ? MAX_NUM_MATCHES_TO_SHOW : filteredRoutines.length;
				for( int i=0; i<matches_to_show; i++ )
				{
					String matchedFilename = filteredRoutines[i].getFilename();
					if( matchedFilename == null )
						matchedFilename = Messages.ProTextHover_System;
					
					matchedFilename = "  " + matchedFilename;
					hoverInfo += "<br>";
					hoverInfo += "_____________________________________________<br>"; 
					hoverInfo += "<b>" + Messages.ProTextHover_FileHeader + " " + Integer.toString( i+1 ) + "</b><br>";
					hoverInfo += "<pre>" + matchedFilename + "</pre><br>";
					hoverInfo += filteredRoutines[i].getDocString();
				}
				// e.g. 7 matches report 7, list the first 5 and end with "...".
				if( filteredRoutines.length > MAX_NUM_MATCHES_TO_SHOW )
				{
					hoverInfo += "<br>_____________________________________________<br>";
					hoverInfo += "...";
				}
			}
		return hoverInfo;
	}
	
	/**
	 * Sets up the search flags depending on the nature of the token in the line
	 * @param token
	 * @param line
	 * @return search flags
	 */
	private int setupDOMSearchFlags(String token, String line)
	{
		// base search flags
		int flags = IIDLDOMManager.FIND_FUNCTIONS | IIDLDOMManager.FIND_IN_USER_FILES
				| IIDLDOMManager.FIND_IN_CATALOG | IIDLDOMManager.FIND_IN_LIBRARY;
		// is the token a function? (look to see if this is on the left hand
		// side of a statement)
		int ioff = line.indexOf(token);
		// Only the first occurrence of the token in the line is examined.
		boolean bjustFunctions = false;
		// look in the line after the token
		int i = ioff + token.length();
		while (i < line.length())
		{
			char c = line.charAt(i);
			if (c == ' ')
			{
				// continue on
			}
			else if (c == '(')
			{
				// it's a function
				bjustFunctions = true;
				break;
			}
			else
			{
				// break out
				break;
			}
			i++;
		}
		// FIND_PROCEDURES is added unless the token is followed, after any spaces, by "(", e.g.
		// "foo (a)" leaves it out.
		if (!bjustFunctions)
			flags = flags | IIDLDOMManager.FIND_PROCEDURES;

		boolean bClassItems = false;
		ioff = line.indexOf(token);
		int j = ioff - 1;
		// look in the line before the token
		while (j >= 0)
		{
			char c = line.charAt(j);
			if (c == ' ')
			{
				// continue back
			}
			else if (c == '>')
			{
				// must be a -> token
				if ((j - 1 >= 0) && (line.charAt(j - 1) == '-'))
				{
					// looking for a class item
					bClassItems = true;
				}
				// A '>' not preceded by '-' still ends the backward scan without marking a class
				// item.
				break;
			}
			else if (c == '.')
			{
				// just a period
				bClassItems = true;
				break;
			}
			else
			{
				// break out
				break;
			}
			j--;
		}

		// check to see if token contains the ::
		int idx_double_colon = token.indexOf("::");
		// A "::" in the token, or a preceding "->" or ".", marks a class item and adds 8 instead
		// of 4. 0x400 is added only for "->" or "." without "::", e.g. "obj->draw" gets 0x400 and
		// 8, "obj::draw" only 8.
		if (idx_double_colon > -1)
		{
			// looking for a class item
			bClassItems = true;
		}
		else if(bClassItems)
		{
			//looking for the docmethitem of a class with no definition
			flags = flags | IIDLDOMManager.FIND_METHOD_NAME;
		}

		if(bClassItems)
			flags = flags | IIDLDOMManager.FIND_CLASSES;
		else
			flags = flags | IIDLDOMManager.FIND_PLAIN;
		
		return flags;
	}


	/**
	 * Gets the current line containing the token
	 * 
	 * @param viewer
	 * @param offset
	 * @return String representing the current line containing the token
	 */
	private static String getCurrentLine(ITextViewer viewer, int offset)
	{
		IDocument doc = viewer.getDocument();
		String line;
		try
		{
			int line_num = doc.getLineOfOffset(offset);
			IRegion line_info = doc.getLineInformation(line_num);
			line = doc.get(line_info.getOffset(), line_info.getLength());
		}
		catch (BadLocationException e)
		{
			line = ""; //$NON-NLS-1$
		}
		// The line is trimmed, so positions in it do not match document columns; the callers here
		// only search it by content.
		return line.trim();
	}


	/*
	 * @see
	 * org.eclipse.jface.text.information.IInformationProviderExtension2#
	 * getInformationPresenterControlCreator()
	 */
	public IInformationControlCreator getInformationPresenterControlCreator()
	{
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent)
			{
				// The second argument makes the focused presenter resizable.
				return new DefaultInformationControl(parent, true);
			}
		};
	}
}
