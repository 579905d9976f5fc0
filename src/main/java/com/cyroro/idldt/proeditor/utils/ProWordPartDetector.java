package com.cyroro.idldt.proeditor.utils;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLStructure;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/*
 * Wrapper object for the pro-code word present before the content-assist activation point.
 */
public class ProWordPartDetector {

	// must detect:
	//   words, numbers and some chars
	//   decimal point, but not an integer point: 1.0 versus display1.
	//   signed numbers
	//   IDL keywords, method names and method parameter keywords
	//   class names
	//   structure names
	//   pointer syntax
	//
	// Word part strings:
	// For words:              blackbeard
	// For quotes:             / or :                                  (/haz,  :clicks)
	// For IDL keyword list:   ,
	// For IDL file path:      /           ./          abc/        abc.x/
	// For IDL short path:     ~
	// For IDL new structure:  {
	// For IDL system var:     !
	// For IDL Pointers:       *
	
	public static String IDL_VARIABLE = "IDL_VARIABLE";
	public static String IDL_STRING = "IDL_STRING";
	public static String IDL_NUMBER = "IDL_NUMBER";
	public static String IDL_INTEGER = "IDL_INTEGER";
	public static String IDL_POINTER = "IDL_POINTER";

	String m_activationPrefix = ""; // the next character before the cursor (i.e. the last character activating content assist)
	String m_wordPart = "";         // the partial word to auto-complete, before the cursor
	int m_docOffset;                // the document offset for the start of the word to auto-complete
	
	ITextViewer m_viewer;      // the viewer with the document to help with content assist detection
	
	String m_functionName = null;
	String m_procName = null;
	String m_className = null;
	
	boolean m_tickBeforePrefix = false;
	boolean m_slashBeforePrefix = false;
	String  m_tickCharacter = null; // includes quote mark or whatever quote character used -- the "'" or """
	
	boolean m_bCanUseDebugModel = false;
	HashSet<Character> m_allowedChars = null; // Characters other than normal IDL ones to allow in words
	
	public static char NL_CHAR = '\n';
	
	public ProWordPartDetector()
	{
		String nl = System.getProperty("line.separator");
		// Takes the last character of the platform line separator, so both "\n" and "\r\n" give
		// '\n'. The field is static, so each new instance rewrites it for all instances.
		NL_CHAR = nl.charAt(nl.length()-1);
	}
	
	public ProWordPartDetector( ITextViewer viewer, int documentOffset, boolean bCanUseDebugModel )
	{
		this();
		createWord(viewer, documentOffset, bCanUseDebugModel);
	}
	
	public void createWord(  ITextViewer viewer, int documentOffset, boolean bCanUseDebugModel  ) 
	{
		try
		{
			int theOffset;

			// Move out to next non-blank character to the left of cursor
			theOffset = documentOffset;
			// Only spaces are skipped, not tabs. theOffset ends just after the last non-blank
			// character and marks the end of the word part.
			while(( theOffset > 0 ) && ( viewer.getDocument().get(theOffset-1, 1).charAt(0) == ' ' ))
			{
				theOffset--;
			}
			
			m_docOffset = theOffset -1;
			
			m_viewer = viewer;
			m_bCanUseDebugModel = bCanUseDebugModel;
			
			// Walks left over identifier and allowed characters but not above the first visible
			// offset, so a word starting off screen is cut at the top of the view.
			while ( m_docOffset >= viewer.getTopIndexStartOffset() )
			{
				char ch = viewer.getDocument().getChar(m_docOffset);
				if (!isIDLCharacter(ch))
				{
					if (!isCharAllowedInWord(ch))
					{
						break;
					}
				}
				m_docOffset--;
			}
			m_docOffset++;
			
			// Set the trigger prefix string
			// If working with structures, this may be a "." for a dot-representation
			// of a structure field like Struct.field, or it may be a ">" or "-" for the pointer
			// representation like foobar->field. In this case, there is a prefix
			// (> or -) and then all the rest of the fields are as normal (like field1->field2->field3)
			if (m_docOffset > 0)
			{
				// The prefix is the one character before the word; the quote and slash flags come
				// from that same character.
				m_activationPrefix = viewer.getDocument().get(m_docOffset-1, 1);
				char tickChar = viewer.getDocument().getChar(m_docOffset-1);
				if ( ( tickChar == '\'' ) || ( tickChar == '"' ) )
				{
					m_tickBeforePrefix = true;
					m_tickCharacter = Character.toString(tickChar);
				}
				char slashChar = viewer.getDocument().getChar(m_docOffset-1);
				if (  slashChar == '/')
				{
					m_slashBeforePrefix = true;
				}
			}
			else
			{
				m_activationPrefix = "";
			}
			
			// On a comment line a ":" prefix is pulled into the word itself, so the word part
			// starts with the colon (the ":clicks" form above) while the activation prefix stays
			// ":".
			if ( isLineStartsWithCommentChar() &&
				 ( m_activationPrefix.equals(":") ) )
			{
				m_docOffset--;
			}
			
			m_wordPart = viewer.getDocument().get(m_docOffset, theOffset - m_docOffset);
			
			// A ">" preceded by "-" becomes the "->" operator.
			if (m_activationPrefix.equals(">"))
			{
				String nextPrevChar = viewer.getDocument().get(m_docOffset-2, 1);
				if ( nextPrevChar.equals("-") )
				{
					m_activationPrefix = "->";
				}
			}
			
			String prompt = IPS.proxy().getCurrentPrompt();
			
			// If we are at a new line for the prompt, no content assist is to be given
			int docLen = viewer.getDocument().getLength();
			theOffset = docLen;
			while ( ( theOffset > 0 ) && ( viewer.getDocument().get(theOffset-1, 1).charAt(0) != NL_CHAR ))
			{
				theOffset--;
			}
			
			String wordBeforeNewLine = viewer.getDocument().get(theOffset,docLen-theOffset).trim();
			// This checks the last line of the whole document, not the cursor line. When that line
			// holds nothing but the prompt there is nothing to complete, so the prefix and word
			// are cleared and the offset moves to the end of the word.
			if (wordBeforeNewLine.equals(prompt.trim()))
			{
				m_activationPrefix = "";
				m_docOffset += m_wordPart.length();
				m_wordPart = "";
				
				int i = prompt.length();
				int numSpaces = 0;
				// Counts the prompt's trailing spaces and moves the offset past them, e.g. a
				// prompt of "IDL> " adds 1. The prompt must contain a non-space character for this
				// loop to stop.
				while ( prompt.charAt(--i) == ' ')
				{
					numSpaces++;
				}
				m_docOffset += numSpaces;
			}
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
	}
	
	private boolean isCharAllowedInWord( char ch )
	{
		if (m_allowedChars == null)
		{
			return false;
		}
		
		return m_allowedChars.contains(new Character(ch));
	}
	
	/**
	 * Extra characters affect only createWord. Add them after the no-argument constructor and
	 * before createWord, because the viewer constructor detects the word at once.
	 */
	public void addAllowedChar ( char ch )
	{
		if ( m_allowedChars == null )
		{
			m_allowedChars = new HashSet<Character>();
		}
		
		m_allowedChars.add(new Character(ch));
	}

	public boolean canUseDebugModel()
	{
		return m_bCanUseDebugModel;
	}
	
	public boolean isTickBeforePrefix()
	{
		return m_tickBeforePrefix;
	}
	
	public boolean isSlashBeforePrefix()
	{
		return m_slashBeforePrefix;
	}
	
	public String getTickCharacter()
	{
		return m_tickCharacter;
	}
	
	/**
	 * Finds the structure behind "name." before the cursor. Returns null when the name cannot be
	 * resolved.
	 */
	public IIDLStructure associateDotWithIDLStructure() {
		IIDLStructure node = null;
		int offset = m_docOffset -2; // move past the cursor to the char before the "."
		int len = 0;
		
		try
		{
			// We're going to the start of the variable name
			// It ends at the first char that's not a java identifier char
			// We also stop at the end of the viewable area
			char ch = m_viewer.getDocument().getChar(offset);
			while ( ( offset >= m_viewer.getTopIndexStartOffset() ) && ( ( Character.isJavaIdentifierPart(ch) ) || (ch == '!')) )
			{
				offset--;
				len++;
				if ( offset < 0 )
				{
					break;
				}
				ch = m_viewer.getDocument().getChar(offset);
			}
			offset++;
			
			String variableName = m_viewer.getDocument().get(offset, len);
			
			// If we encounter characters that are neither IDL identifier characters
			// nor pointer or paren decoration, abort the whole thing, we've got a complicated line
			for (int i=0; i < variableName.length(); i++ )
			{
				char c = variableName.charAt(i);
				// A collected character that is not an IDL identifier character aborts with null.
				if ( ( c != '*' ) && ( c != '(' ) && (c != ')') && ( ! isIDLCharacter(c) ) )
				{
					return null;
				}
			}
			
			variableName = unDecorateVariableName(variableName);
			
			// System variables go through the debug model even when m_bCanUseDebugModel is false.
			if (variableName.startsWith("!"))
			{
				node = getIdlStructureDomNodeFromDebugModel(variableName);
				// fall through to return node;
			}
			else if (variableName.equalsIgnoreCase("self"))
			{
				if ( m_bCanUseDebugModel )
				{
					node = getClassInstanceStructureFromDebugModel();
					// fall through to return node;
				}
				else
				{
					node = getClassInstanceStructure();
					// fall through to return node;
				}
			}
			else
			{
				if ( m_bCanUseDebugModel )
				{
					node = getIdlStructureDomNodeFromDebugModel( variableName );
					// fall through to return node;
				}
				else
				{
					offset = locateVariableStructureAssignment( variableName, offset );
					if ( offset > -1 )
					{
						node = getIdlStructureDomNodeForOffset( offset );
						if ( node == null )
						{
							String namedStructure = "";
							// Reads the name right after "{" over identifier characters and
							// spaces, up to the bottom of the view. For example, "s = { point, x:0
							// }" gives "point".
							for (int idx=offset; idx <= m_viewer.getBottomIndexEndOffset(); idx++ )
							{
								ch = m_viewer.getDocument().getChar(idx);
								if ( isIDLCharacter(ch) || (ch==' ' ))
								{
									namedStructure += ch;
								}
								else if (!isIDLCharacter(ch))
								{
									break;
								}
							}
							
							int flags = IIDLDOMManager.FIND_PLAIN | IIDLDOMManager.FIND_CLASSES;
							
							node = getNamedStructure( namedStructure.trim(), flags );
						}
					}
				}
			}
		}
		catch (BadLocationException e)
		{
			// nothing to do
		}
		
		return node;
	}
	
	private IIDLStructure getIdlStructureDomNodeFromDebugModel( String variableName )
	{
		IIDLStructure result = null;
		
		IIPSProxy idl = IPS.proxy();
		if ( idl == null )
		{
			return null;
		}
		IDLDebugTarget debugTarget = idl.getDebugTarget();
		if ( debugTarget == null )
		{
			return null;
		}
		
		String delimiter = "";
		IDLStackFrame frame = debugTarget.getThread().getTopIDLStackFrame();
		// Only the top stack frame is searched.
		IDLVariable v = debugTarget.getIDLVariable(frame.getName(), variableName);
		if ( ( v != null ) && ( v.isStructure() ) )
		{
			// The debugger's value string gives the structure name before the opening brace
			String structureName = null;
			delimiter = "{}";
			String valueString;
			try
			{
				valueString = v.getValue().getValueString();
			}
			catch (DebugException e)
			{
				// what to do, just leave result null
				return null;
			}
			// The name is the first brace-free run of the debugger's value string, trimmed.
			StringTokenizer st = new StringTokenizer( valueString, delimiter );
			structureName = null;
			if ( st.hasMoreTokens())
			{
				String tok = st.nextToken();
				if ( ( tok != null ) && ( tok.length() > 0 ) )
				{
					structureName = tok.trim();
				}
			}
			
			if ( ( structureName != null ) &&
				 ( structureName.length() > 0 ) &&
				 ( v.isStructure() ) )
			{
				result = getNamedStructure(structureName, IIDLDOMManager.FIND_PLAIN );
				if ( result == null )
				{
					IDLVariable[] vars = v.getIDLVariables();
					if ( vars.length > 0 )
					{
						// Make some DOM to hold the info
						result = new IDLStructure( null, structureName, 0, 0, 0, 0 );
						for ( int i=0; i<vars.length; i++ )
						{
							result.createField(vars[i].getName(), null, false, structureName, 0, 0, 0, 0);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A null name gives null. The caller's bits are added to a fixed base, and the first match
	 * returned wins.
	 */
	private IIDLStructure getNamedStructure(String structureName, int normal_or_class_flag )
	{
		if (structureName == null)
		{
			return null;
		}
		
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		
		int flags = IIDLDOMManager.FIND_IN_USER_FILES | IIDLDOMManager.FIND_IN_CATALOG;
		flags = flags | normal_or_class_flag;
		
		IIDLStructure[] structures = dm.findStructures( structureName, flags );
		if (( structures != null ) && (structures.length>0))
		{
			return structures[0];
		}
		
		return null;

	}
	
	/**
	 * Drops parentheses and a leading "*p" or "*", and lower-cases the rest. For example,
	 * "(*pState)" becomes "state" and "*oWin" becomes "owin".
	 */
	private String unDecorateVariableName( String inVar )
	{
		String outVar = inVar.replaceAll("\\(", " ");
		outVar = outVar.replaceAll("\\)", " ");
		outVar = outVar.trim();
		
		outVar = outVar.toLowerCase();
		if ( outVar.startsWith( "*p" ))
		{
			outVar = outVar.substring(2);
		}
		if ( outVar.startsWith( "*"))
		{
			outVar = outVar.substring(1);
		}

		return outVar;
	}
	
	/**
	 * Looks for a "{" on a line assigning to the variable: first upward from the end of the line
	 * above start_offset, then downward from the start of that line to the document end. Returns
	 * the offset just after the first "{" on the matching line, or -1. A start_offset on line 0
	 * has no line above, so the lookup throws and -1 is returned.
	 */
	private int locateVariableStructureAssignment( String variableName, int start_offset )
	{
		IDocument doc = m_viewer.getDocument();
		
		String findString = "\\{";
		boolean forwardSearch = true;
		boolean caseSensitive = false;
		boolean wholeWord = false;
		boolean regExSearch = true;
		boolean bDone = false;
		
		try
		{
			int start_line_num = doc.getLineOfOffset(start_offset);
			
			start_line_num--; // back up a line
			forwardSearch = false;
			IRegion line_info = doc.getLineInformation(start_line_num);
			// Search backwards from the end of the previous line
			int startOffset = line_info.getOffset() + line_info.getLength();
			
			FindReplaceDocumentAdapter adapter = new FindReplaceDocumentAdapter(doc);
			
			while(!bDone)
			{
				IRegion r = adapter.find(startOffset, findString, forwardSearch, caseSensitive, wholeWord, regExSearch);
				
				while (r != null)
				{
					int line_num = doc.getLineOfOffset(r.getOffset());
					line_info = doc.getLineInformation(line_num);
					String line = doc.get(line_info.getOffset(), line_info.getLength());
					// Comment lines are skipped. The left side of "=" is lower-cased and cut to
					// its last stem element, so "self.state = {" matches "state".
					if (!line.trim().startsWith(";"))
					{
						// If line has equals in it, before the {, across the WHOLE doc
						// Then it's assigning to the variable we look for
						
						int eq_idx = line.indexOf("=");
						if ( eq_idx > 0 )
						{
							String line_sub = line.substring(0, eq_idx);
							line_sub = line_sub.trim();
							line_sub = line_sub.toLowerCase();
							
							line_sub = trimStemmedVariableName( line_sub );
							
							if ( ( line_sub != null ) && ( line_sub.equals(variableName)))
							{
								int paren_offset = line.indexOf("{");
								// This is the first "{" on the line, which need not be the one the
								// search matched.
								return line_info.getOffset() + paren_offset +1;
							}
						}
					}
					
					int offset;
					if ( forwardSearch )
					{
						line_num++;
					}
					else
					{
						line_num--;
					}
					line_info = doc.getLineInformation(line_num);
					if ( forwardSearch )
					{
						offset = line_info.getOffset();
					}
					else
					{
						offset = line_info.getOffset()+line_info.getLength();
					}
					
					r = adapter.find(offset, findString, forwardSearch, caseSensitive, wholeWord, regExSearch);
				}
				
				if ( !forwardSearch )
				{
					forwardSearch = true;
					line_info = doc.getLineInformation(start_line_num);
					start_line_num++;
					startOffset = line_info.getOffset();
					continue;
				}
				
				bDone = true;
			}
		
		}
		catch (BadLocationException e)
		{
			// do nothing
		}
		catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}

		return -1;
	}
	
	/**
	 * Collects document words that start with the current word part. Returns an empty set without
	 * a viewer or with an empty word part.
	 */
	public TreeSet<String> getMatchingWordsFromDoc()
	{
		TreeSet<String> wordList = new TreeSet<String>();
		
		// Do not include any word that is in a comment section
		if ( m_viewer == null ) {
			return wordList;
		}
		
		IDocument doc = m_viewer.getDocument();
		String findString = getString();
		boolean forwardSearch = true;
		boolean caseSensitive = false;
		boolean wholeWord = false;
		boolean regExSearch = true;
		boolean bDone = false;
		
		if (( findString == null ) || ( findString.length() == 0 ))
		{
			return wordList;
		}
		
		FindReplaceDocumentAdapter adapter = new FindReplaceDocumentAdapter(doc);
		IRegion line_info;
		int range_start = 0;
		
		// Algorithm:
		//    search backwards for line that starts with pro or function, and that is the range_start. (this is offset of line_info)
		//    collect matching words between range_start and the cursor, on lines before the cursor line
		//
		
		// Search backwards for PRO and FUNCTION
		try
		{
			bDone = false;
			int line_num = doc.getLineOfOffset(m_docOffset);
			
			// Finds the nearest line above the cursor line starting with "pro " or "function ".
			// range_start stays 0 when there is none, so collection starts at the top of the
			// document.
			for ( line_num--; !bDone && line_num >= 0; line_num-- )
			{
				line_info = doc.getLineInformation(line_num);
				String line = doc.get(line_info.getOffset(), line_info.getLength()).trim().toLowerCase();
				if (line.startsWith("pro ") || line.startsWith("function "))
				{
					range_start = line_info.getOffset();
					break;
				}
			}
		}
		catch (BadLocationException e)
		{
			// do nothing
		}
		catch (NullPointerException e2)
		{
			e2.printStackTrace();
		}

			try
			{
				// Search the whole doc from the top, skipping matches outside the range
				findString = "\\b"+findString+"[A-Za-z0-9_$]*";
				
				int beginning_line_num = doc.getLineOfOffset(m_docOffset);
				int start_line_num = 0;
				line_info = doc.getLineInformation(start_line_num);
				int startOffset = line_info.getOffset();
				
				while(!bDone)
				{
					IRegion r = adapter.find(startOffset, findString, forwardSearch, caseSensitive, wholeWord, regExSearch);
					
					while (r != null)
					{
						int line_num = doc.getLineOfOffset(r.getOffset());
						line_info = doc.getLineInformation(line_num);
						String line = doc.get(line_info.getOffset(), line_info.getLength());
						
						int match_offset = r.getOffset();
						
						// Do not include any word that is in a comment section
						if ((( line_num < beginning_line_num ) && ( range_start <= match_offset ) && ( match_offset <= m_docOffset )) && 
							( !line.trim().startsWith(";")))
						{
							String word = doc.get(r.getOffset(), r.getLength());
							wordList.add( word );
							
							int offset;
							if ( forwardSearch )
							{
								offset = r.getOffset() + r.getLength();
							}
							else
							{
								offset = r.getOffset() -1;
							}
							if ( !bDone )
							{
								r = adapter.find(offset, findString, forwardSearch, caseSensitive, wholeWord, regExSearch);
							}
							else
							{
								r = null;
							}
						}
						else
						{
							// A match below the cursor line ends the scan. Otherwise the search
							// jumps to the next line's start, ignoring further matches on a
							// rejected line.
							if ( line_num > beginning_line_num )
							{
								bDone = true;
								break;
							}
							
							int offset;
							if ( forwardSearch )
							{
								line_num++;
							}
							else
							{
								line_num--;
							}
							line_info = doc.getLineInformation(line_num);
							if ( forwardSearch )
							{
								offset = line_info.getOffset();
							}
							else
							{
								offset = line_info.getOffset()+line_info.getLength();
							}
						
							r = adapter.find( offset, findString, forwardSearch, caseSensitive, wholeWord, regExSearch);
						}
					}
					
					bDone = true;
				}
			
			}
			catch (BadLocationException e)
			{
				// do nothing
			}
			catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
			
		return wordList;
	}
	
	private String trimStemmedVariableName( String varName )
	{
		// If variable name is a stem with a ".", trim to just the right-most element
		int varNameLength = varName.length();
		if ( varNameLength == 0 )
		{
			return varName;
		}
		
		for ( int i=varNameLength-1; i >= 0; i-- )
		{
			char c = varName.charAt(i);
			
			if ((c == '.') &&
				((i+1) < varNameLength))
			{
				return varName.substring(i+1);
			}
		}
		
		return varName;
	}
	
	/**
	 * Infers what a variable holds from its last assignment: a class name, an IDL_* tag,
	 * "MAPPROJECTION", "GRAPHICSWIN", null for a structure, or "" when none is found.
	 */
	private String locateVariableObjectAssignment( String variableName, int start_offset )
	{
		// We start at offset, and search backwards until hit start of ROUTINE
		// We need to find the obj_new call, and return the class name as first parameter
		// If we stumbled on a function name, we need to return that
		// Return IDL_VARIABLE for a non-object
		// Return "" for a not-found thing
		
		IEditorPart editor = getActiveEditor();
		IIDLCompilationUnit cu = editor != null ? IDLEditorUtilities.getEditorsCompilationUnit(editor.getEditorInput()) : null;
		
		// The search scope is the routine containing start_offset, else the main program, else the
		// closest routine. With no compilation unit or routine the result is "".
		IIDLRoutine node = cu != null ? cu.getRoutineAt(start_offset) : null;
		ISourceCodeRange range = null;
		if ( node == null )
		{
			if ( (cu != null) && cu.hasMainProg() )
			{
				range = cu.getMainProgSourceRange();
			}
			else
			{
				node = cu != null ? cu.getRoutineClosestTo(start_offset) : null;
				if ( node == null )
				{
					return "";
				}
				else
				{
					range = node.getSourceRange();
				}
			}
		}
		else
		{
			range = node.getSourceRange();
		}
		
		int beginRoutine = range.getOffset();
		int length = start_offset-beginRoutine;
		String textToSearch = "";

		try
		{
			IDocument doc = m_viewer.getDocument();
			textToSearch = doc.get(beginRoutine, length).toLowerCase();
		}
		catch ( BadLocationException ble )
		{
			return "";
		}
		
		// The name is quoted so regex characters match literally. Only a trimmed line beginning
		// "name =" counts, and the last such line before start_offset wins.
		String regex = "\\s*"+Pattern.quote(variableName.toLowerCase())+"\\s*=.*";
		Pattern pattern = Pattern.compile(regex);
		String[] lines = textToSearch.toLowerCase().split("\\n");
		String line = null;
		
		// Find the last line that starts with variablename=
		
		for ( int i=lines.length-1; i >= 0; i-- )
		{
			String l = lines[i].trim();
			if ( pattern.matcher(l).matches() )
			{
				line = l;
				break;
			}
		}
		
		if (line == null)
		{
			return "";
		}
		
		// An obj_new call after the name overrides every other rule. The class is the first quoted
		// string on the already lower-cased line, so it comes back in lower case, or null when no
		// quoted argument exists.
		if (line.indexOf("obj_new") > 0)
		{
			String className = getFirstStringParameterFromFunctionCall( line );
			return className;
		}
		
		int indexEq = line.indexOf('=') +1;
		int indexParen = line.indexOf('(');
		String afterEquals = line.substring(indexEq).trim();
		// null marks a structure literal; associatePointerWithClassName then tries a structure
		// with the variable's name.
		if ( afterEquals.startsWith("{"))
		{
			return null; // we've got a structure
		}
		
		String funcName;
		if ( indexParen > indexEq )
		{
			funcName = line.substring(indexEq, indexParen).trim();
		}
		else
		{
			funcName = "";
		}
		
		if (funcName.length() > 0)
		{
			// Names match by prefix, so "intarr" or any other name starting with "int" gives
			// IDL_INTEGER. The lists are tried in order and the first hit wins.
			for ( String str : new String[] { "float", "double", "fltarr", "dblarr", "findgen", "dindgen" } )
			{
				if ( funcName.startsWith(str))
				{
					return IDL_NUMBER;
				}
			}
			for ( String str : new String[] { "int", "long", "intarr", "lonarr", "indgen", "lindgen" } )
			{
				if ( funcName.startsWith(str))
				{
					return IDL_INTEGER;
				}
			}
			for ( String str : new String[] { "string", "strarr", "sindgen", "strtrim", "strmid" } )
			{
				if ( funcName.startsWith(str))
				{
					return IDL_STRING;
				}
			}
			for ( String str : new String[] { "ptr_new", "ptrarr" } )
			{
				if ( funcName.startsWith(str))
				{
					return IDL_POINTER;
				}
			}
			if (funcName.equals("map"))
			{
				// the existence of a call to map means the left side 
				// of the equation is a map projection
				return "MAPPROJECTION";
			}
			if ( funcName.equals("create_struct"))
			{
				return null;
			}
			if ( funcName.equals("window"))
			{
				// the existence of a call to window means the left side of
				// equation is graphicswin
				return "GRAPHICSWIN";
			}
			// OK, lets test each and every defined class for a match
			IIDLDOMManager dm = IDLDOMManager.getActiveManager();
			
			String[] classNames = dm.getClassNames(false);
			for ( int count=0; count < classNames.length; count++ )
			{
				// Classes match case-insensitively against every class the DOM manager knows and
				// are returned in its spelling. Any other call after "=" gives IDL_VARIABLE.
				if ( funcName.equalsIgnoreCase( classNames[count]) )
				{
					return classNames[count];
				}
			}
			
			return IDL_VARIABLE;
		}
		
		if (afterEquals.startsWith("'") || afterEquals.startsWith("\""))
		{
			return IDL_STRING;
		}
		
		// Not a string literal, so try it as a numeric literal
		try
		{
			// The text is already lower-cased, so "1E5" and "2D0" count as numbers; "3" gives
			// IDL_INTEGER and "3.0" gives IDL_NUMBER. Text that Double.parseDouble rejects, such
			// as "3l", falls through to IDL_VARIABLE.
			Double.parseDouble( afterEquals );
			boolean isFloat = ( afterEquals.indexOf('.') >= 0 ) || 
			   				  ( afterEquals.indexOf('e') >= 0 ) ||
			   				  ( afterEquals.indexOf('d') >= 0 );
			return isFloat ? IDL_NUMBER : IDL_INTEGER;
		}
		catch ( Exception e )
		{
			// do nothing
		}

		return IDL_VARIABLE;
	}

	public String getClassNameFromObjNewLine()
	{
		return getFirstStringParameterFromFunctionCallLine( "obj_new" );
	}
	
	public String getMapProjectionFromMapLine()
	{
		return getFirstStringParameterFromFunctionCallLine( "map" );
	}
	
	/**
	 * Checks the current line first, then the topmost line of the '$' continuation above it,
	 * skipping blank and ';' lines while climbing. The first quoted string of the line it ends on
	 * is returned, or null.
	 */
	public String getFirstStringParameterFromFunctionCallLine( String functionName )
	{
		// We look for line containing the function call, at top of a continuation.
		// If we get a comment before the call, do not use the call
		// 
		
		IDocument doc = m_viewer.getDocument();
		String line = getCurrentLine();
		
		// Find the top-most line of the continuation all up including the location of the text cursor.
		// Start there, then move down to where we need to find the 1st string parameter
		// of the function call
		int line_num;
		try
		{
			line_num = doc.getLineOfOffset(m_docOffset);
		}
		catch ( BadLocationException e1 )
		{
			line_num = 0; // Do we even care?
		}

		boolean bDone = false;
		while ( !bDone )
		{
			if (line.toLowerCase().indexOf(functionName) > -1)
			{
				break;
			}
			String strTopContinuationLine = "";
			
			try
			{
				boolean bContinuationLine = true;
				while( bContinuationLine )
				{
					boolean bCommentLine = true;
					while( bCommentLine )
					{
						line_num--;
						IRegion line_info = doc.getLineInformation(line_num);
						line = doc.get(line_info.getOffset(), line_info.getLength());
						bCommentLine =  (  ( line.trim().length() == 0 ) ||
										   (line.trim().startsWith(";")));
					}
					bContinuationLine = line.trim().endsWith("$");
					if ( bContinuationLine )
					{
						strTopContinuationLine = line;
					}
				}
				if (  strTopContinuationLine.length() > 0 )
				{
					line = strTopContinuationLine;
					// Puts line_num on the topmost continuation line, so the next pass climbs from
					// just above it; a code line there without '$' ends the search.
					line_num++;
				}
				else
				{
					bDone = true;
				}
			}
			catch (BadLocationException e)
			{
				// we hit top of doc
				bDone = true;
			}
			
		
			if ( strTopContinuationLine.length() == 0 )
			{
				bDone = true;
			}
		}
	
		
		return getFirstStringParameterFromFunctionCall( line );
	}
	
	/**
	 * Returns the text between the first pair of single quotes, else double quotes; "o =
	 * obj_new('Foo')" gives "Foo". A quote at index 0, an empty '' or a ';' line gives null.
	 */
	String getFirstStringParameterFromFunctionCall( String line )
	{
		if (!line.trim().startsWith(";"))
		{
			int tick_idx = line.indexOf("'");
			if ( tick_idx > 0 )
			{
				String className = line.substring(tick_idx+1);
				tick_idx = className.indexOf("'");
				if ( tick_idx > 0 )
				{
					className = className.substring(0, tick_idx);
					return className;
				}
			}
			
			tick_idx = line.indexOf("\"");
			if ( tick_idx > 0 )
			{
				String className = line.substring(tick_idx+1);
				tick_idx = className.indexOf("\"");
				if ( tick_idx > 0 )
				{
					className = className.substring(0, tick_idx);
					return className;
				}
			}
			
		}

		
		return null;
	}
	
	/**
	 * startOffset is the last character of the object before "." or "->". Returns a class, "self:"
	 * plus a class, an IDL_* tag, a structure name, or "".
	 */
	public String associatePointerWithClassName( int startOffset )
	{
		String className = "";

		int offset = startOffset;
		int len = 0;
		
		try
		{
			// We need to count back chars until we hit ANYTHING that's not an id char
			// If we hit a "(", count those as chars and keep going
			// If we hit a "*" treat like a "(" -- if we are here, it means we're on
			// an identifier, someplace, and we're assuming that getOffset has already
			// backed off through any trailing "*" or "(" chars.
			// We can have either this: "objectVar" or */(objectVar
			int topOffset = m_viewer.getTopIndexStartOffset();
			while ( offset >= topOffset )
			{
				char c = m_viewer.getDocument().getChar(offset);
				// Quotes are collected so that a string literal before the operator yields
				// IDL_STRING.
				if ( isIDLCharacter(c)  || (c == '*') || (c == '(') || (c == ')') || (c == '"') )
				{
					offset--;
					len++;
				}
				else
				{
					break;
				}
			}
		
			offset++;
			
			String variableName = m_viewer.getDocument().get(offset, len);
			variableName = unDecorateVariableName(variableName);
	
			if (variableName.matches("['\"][^'\"]*['\"]"))
			{
				return "IDL_STRING";
			}
			if ( m_bCanUseDebugModel )
			{
				className = locateClassnameFromDebugModel( variableName );
			}
			else if (variableName.equalsIgnoreCase("self"))
			{
				IIDLStructure node = getClassInstanceStructure();
				if ( node != null )
				{
					className = node.getElementName();
					className = "self:"+className;
				}
			}
			else
			{
				className = locateVariableObjectAssignment( variableName, offset );
			}
			
			// A null or empty answer falls back to a structure of the same name; the name is
			// returned only if that structure exists.
			if ((className != null) && ( className.length() != 0))
			{
				return className;
			}
			
			int flags = IIDLDOMManager.FIND_CLASSES | IIDLDOMManager.FIND_IN_USER_FILES
					| IIDLDOMManager.FIND_IN_CATALOG | IIDLDOMManager.FIND_IN_LIBRARY;
			
			IIDLStructure node = getNamedStructure( variableName, flags );
			if ( node != null )
			{
				className = variableName;
			}
			return className;
				
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * For an object reference, the class is the first paren-delimited token without '<'. Other
	 * types map to a tag; structures and undefined values give null, so the caller tries a
	 * structure lookup.
	 */
	private String locateClassnameFromDebugModel( String variableName )
	{
		String result = null;
	
		IIPSProxy idl = IPS.proxy();
		if ( idl == null )
		{
			return null;
		}
		IDLDebugTarget debugTarget = idl.getDebugTarget();
		if ( debugTarget == null )
		{
			return null;
		}

		IDLStackFrame frame = debugTarget.getThread().getTopIDLStackFrame();
		IDLVariable v = debugTarget.getIDLVariable(frame.getName(), variableName);
		if ( v == null )
		{
			return null;
		}

		if (v.isObjref()) {
			try {
				String vs = v.getValue().getValueString();
				StringTokenizer st = new StringTokenizer(vs, "()");
				String tok;
				while (st.hasMoreTokens()) {
					tok = st.nextToken();
					if (tok.indexOf('<') == -1) {
						result = tok;
						break;
					}
				}
			} catch (DebugException e) {
				e.printStackTrace();
			}
		} else {
			switch ( v.getType() )
			{
				case 8: // IDL_TYPE_STRUCT:
				case 0: // IDL_TYPE_UNDEFINED:
					break;
					
				case 7: // IDL_TYPE_STRING:
					result = IDL_STRING;
					break;
					
				case 1: //IDL_TYPE_BYTE:
				case 2:// IDL_TYPE_INT:
				case 3:// IDL_TYPE_LONG:
				case 12:// IDL_TYPE_UINT:
				case 13:// IDL_TYPE_ULONG:
				case 14:// IDL_TYPE_LONG64:
				case 15:// IDL_TYPE_ULONG64:
					result = IDL_INTEGER;
					break;
					
				case 10:// IDL_TYPE_PTR:
					result = IDL_POINTER;
					break;
					
				case 4:// IDL_TYPE_FLOAT:
				case 5:// IDL_TYPE_DOUBLE:
				case 6:// IDL_TYPE_COMPLEX:
				case 9:// IDL_TYPE_COMPLEX_DBL:
					result = IDL_NUMBER;
					break;
					
				default:
					result = IDL_VARIABLE;
					break;
			}
		}
		
		if ( result != null )
		{
			result = result.trim();
		}
		
		return result;
	}
	
	/**
	 * True only on a non-comment line containing "{" and "=" whose last non-blank character is "{"
	 * or which ends in "inherits", e.g. "s = {" or "s = {a, inherits ".
	 */
	public boolean isShowStructureNameList() {
		String line = getCurrentLine();
		if( line.trim().startsWith(";") )
			return false;
		else	if( line.trim().indexOf('{') == -1 )
			return false;
		else	if( ! isRightSideOfEquals() )
			return false;
		else
		{
			// Go backwards from end, looking for { and bail if you find anything else
			int i = line.length()-1;
			while( i >= 0 ) 
				if( line.charAt(i) == '{' ) return true;
				else if ((line.charAt(i) == ' ')||
						 (line.charAt(i) == '\t')) --i;
				else if (isInheritsKeyword( line, i ))
				{
					return true;
				}
				else return false;
		}
		return false;
	}
	
	/**
	 * True when the eight characters ending at idx spell "inherits" in any case; idx below 7 gives
	 * false.
	 */
	private boolean isInheritsKeyword( String line, int idx )
	{
		String KEYWORD = "inherits";
		int startidx = idx - KEYWORD.length() +1;
		if (startidx < 0 )return false;
		
		if ((idx+1) <= startidx) return false;
		
		String examine = line.substring(startidx,idx+1);
		if (examine.equalsIgnoreCase(KEYWORD))
		{
			return true;
		}
		return false;
	}
	
	public boolean isShowClassNameList() {
		return isFirstArgumentStringOrMissing( "obj_new" );
	}
	
	public boolean isShowMapProjectionList() {
		return isFirstArgumentStringOrMissing( "map" );
	}
    
	public boolean isFirstArgumentStringOrMissing( String routineName )
	{
		// If the proc/function being called is routineName, and
		//     EITHER there is exactly one (') **start** of string OR
		//     the immediate character before the cursor is a '(' OR
		//     there is no string, (a null string), then 
		//   shouldn't be a continuation line.
		//
		String line = getCurrentLine();
		if( line.trim().startsWith(";") )
			return false;
		else
		{
			// Go backwards from end, looking for an open paren and see which call it is
			int quoteCount = 0;
			int i = line.length()-1;
			
			while( i >= 0 ) 
			{
				if( line.charAt(i) == '(' )
				{
					String functionName = ProWordPartDetector.extractTokenName(line, i);
					if (functionName.equalsIgnoreCase( routineName ))
					{
						quoteCount = countQuotesBetweenCurrentLocationAndRoutineCall( line, routineName );
						
						// Exactly one quote means the cursor is inside the first string argument;
						// any other count, such as 2 for a closed first string, does not qualify
						// here.
						if ( (quoteCount == 1) ||
							 (line.charAt(line.length()-1) == '(' )) // always show right after paren
						{
							// Records the routine as m_functionName, so isFunctionKeywordsNeeded
							// returns true afterwards.
							m_functionName = functionName;
							return true;
						}
						else if ( quoteCount == 0 )
						{
							// With no quote, only whitespace between the parenthesis and the end
							// of the text qualifies, e.g. "obj_new( ".
							int j=i+1;
							while ( ( j < line.length()-1 ) &&
									( Character.isWhitespace(line.charAt(j))))
							{
								j++;
							}
							
							if ( ( j >= line.length() ) ||
								 ( Character.isWhitespace(line.charAt(j)) ) )
							{
								m_functionName = functionName;
								return true;
							}
						}
					}
				}
				i--;
			}
		}
		return false;
	}

	// Starting at current location, back to the routine call, get number of quotes
	private int countQuotesBetweenCurrentLocationAndRoutineCall( String line, String routineName )
	{
		int quoteCount = 0;
		
		// Count quotes between current insertion point and routine call
		int i = line.length()-1;
		// The routine name is compared with lower-cased text, so it must be passed in lower case.
		// Counting stops at its rightmost occurrence, e.g. "o = obj_new('a', '" gives 3.
		while ( ( i >= 0 ) && 
				(!line.substring(i).toLowerCase().startsWith(routineName)))
		{
			if ( ( line.charAt(i) == '\'' ) || ( line.charAt(i) == '"' ) )
			{
				quoteCount++;
			}
			i--;
		}
		
		return quoteCount;
	}
	
	/**
	 * Any "=" counts, including a keyword's "key=" inside a call.
	 */
	public boolean isRightSideOfEquals()
	{
		String line = getCurrentLine();
		int i = line.length()-1;
		while ( i >= 0 )
		{
			if ( line.charAt(i) == '=')
			{
				return true;
			}
			i--;
		}
		return false;
	}
	
	public boolean isLineStartsWithCommentChar() {
		String line = getCurrentLine();

		if( line.trim().startsWith(";") )
		{
			return true;
		}

		return false;
	}
	
	/**
	 * One leading ';' is ignored, so ";" counts as empty but ";;" does not.
	 */
	public boolean isLineEmptySoFar() {
		String line = getCurrentLine().trim();
		if ( line.startsWith(";"))
		{
			line = line.replaceFirst(";", " ").trim();
		}
		if ( line.length() == 0 )
		{
			return true;
		}
		return false;
	}
	
	public boolean isShowSystemVariableList() {
		if ( m_wordPart.startsWith("!") )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Works on the logical line joined across '$' continuations. An unmatched "(" means function
	 * keywords are wanted. Otherwise the name before the first comma is a procedure, e.g. "plot,
	 * x, " gives "plot". A "->" or "." just left of the name sets m_className from the object before
	 * it.
	 */
	public boolean isShowKeywordList() {
		if ( m_viewer == null )
		{
			return false;
		}
		
		String line = collectEntireProCodeLine(m_docOffset);
		
		int nestedParensCount = 0;
		
		// Go backwards from end of line looking for an unmatched '(' and if found,
		// the keywords of that function are wanted
		int i = line.length()-1;
		while( i >= 0 )
		{
			if ( line.charAt(i) == ')' )
			{
				nestedParensCount++;
			}
			else if ( line.charAt(i) == '(' )
			{
				if (nestedParensCount > 0 )
				{
					nestedParensCount--;
				}
				else
				{
					m_functionName = ProWordPartDetector.extractTokenName(line, i);
					
					int j = line.lastIndexOf(m_functionName, i) - 1;
					
					while ( j >= 0 )
					{
						// Only a "." or "->" just left of the name, past spaces, is used. The offset points at
						// the character before "-" or ".", as associatePointerWithClassName
						// expects.
						if ( ( (line.charAt(j) == '>' ) && ((j-1) >=0 ) && (line.charAt(j-1) == '-')) ||
							 (line.charAt(j) == '.' )
							)
						{
							// A method call through "." or "->": find the class of the object before it
							
							int offset = 0;
							try
							{
								if (line.charAt(j) == '>' )
								{
									offset = docOffsetOfJoinedIndex(line, j-2);
								}
								else
								{
									offset = docOffsetOfJoinedIndex(line, j-1);
								}
							}
							catch (BadLocationException e)
							{
								e.printStackTrace();
							}
							
							m_className = associatePointerWithClassName(offset);
							break;
						}
						else if ( !Character.isWhitespace(line.charAt(j)) )
						{
							break;
						}
						j--;
					}
				
					return true;
				}
			}
			
			i--;
		}
		
		// For a procedure call, find the first comma and take the name before it
		i = 0;
		while ( i<line.length() )
		{
			if ( line.charAt(i) == ',' )
			{
				m_procName = ProWordPartDetector.extractTokenName(line, i);
				if ( m_procName.trim().length() != 0 )
				{
					int j = line.lastIndexOf(m_procName, i) - 1;
					
					while ( j >= 0 )
					{
						if ( ( (line.charAt(j) == '>' ) && ((j-1) >=0 ) && (line.charAt(j-1) == '-')) ||
							 (line.charAt(j) == '.' )
							)
						{
							// A method call through "." or "->": find the class of the object before it
							
							int offset = 0;
							try
							{
								if (line.charAt(j) == '>' )
								{
									offset = docOffsetOfJoinedIndex(line, j-2);
								}
								else
								{
									offset = docOffsetOfJoinedIndex(line, j-1);
								}
							}
							catch (BadLocationException e)
							{
								// nothing to do
							}
							
							m_className = associatePointerWithClassName(offset);
							break;
						}
						else if ( !Character.isWhitespace(line.charAt(j)) )
						{
							break;
						}
						j--;
					}

					return true;
				}
				// Only the first comma is considered; an empty name there returns false.
				break;
			}
			i++;
		}
		
		return false;
	}
	
	/**
	 * theOffset is the delimiter index and is excluded. Spaces are skipped, then identifier
	 * characters and ':' taken, e.g. "idlgrmodel::init (" gives "idlgrmodel::init"; nothing gives
	 * "".
	 */
	public static String extractTokenName( String line, int theOffset )
	{
		int offset = theOffset;
		for ( int i= offset-1; i >= 0; i-- )
		{
			if ( line.charAt(i) == ' ' )
			{
				offset = offset-1;
			}
			else break;
		}
		// offset now is just past the last non-blank char to the left of the delimiter
		
		// Now move back over any valid identifier char or ':'
		int i = offset - 1;
		while( i >= 0 )
		{
			if ( ( isIDLCharacter( line.charAt(i) ) ) || ( line.charAt(i) == ':' ) )
			{
				i--;
			}
			else break;
		}
		
		return line.substring(i+1, offset);
	}
	
	private String getTextOnLine( int line_num )
	{
		String line = "";
		
		IDocument doc = m_viewer.getDocument();
		try
		{
			IRegion line_info = doc.getLineInformation(line_num);
			line = doc.get(line_info.getOffset(), line_info.getLength());
		}
		catch (BadLocationException e)
		{
			// do nothing
		}
		
		return line;
	}
	
	public String getCurrentLine() {
		String line = "";
		
		// The text runs from the line start up to the word start, so the partial word is never
		// part of it; e.g. "o = obj_new('IDLgr" with word part "IDLgr" gives "o = obj_new('". If
		// the line begins above the view, the text starts at the first visible offset.
		int offset = m_docOffset-1;
		try
		{
			while (( offset >= m_viewer.getTopIndexStartOffset()) && ( m_viewer.getDocument().getChar(offset) != NL_CHAR ) )
			{
				offset--;
			}
			
			offset++; // move past the newline
			line = m_viewer.getDocument().get( offset, m_docOffset-offset );
		}
		catch (Exception e)
		{
			// unlikely to ever get here, unless viewer is null
			e.printStackTrace();
		}
		
		return line;
	}
	
	/**
	 * Returns the character before the activation prefix, or '\0' above the view or on error.
	 */
	public char getPreviousChar()
	{
		char result = '\0';
		int offset = m_docOffset -2;
		if ( offset >= m_viewer.getTopIndexStartOffset() )
		{
			try
			{
				result = m_viewer.getDocument().getChar(offset);
			}
			catch ( Exception e )
			{
				// do nothing
			}
		}
		
		return result;
	}

	/**
	 * Returns the cursor line up to documentOffset, preceded by each earlier line ending in '$'
	 * with the '$' removed and a space added. Blank and ';' lines are skipped; a code line without
	 * '$' or the document top stops it.
	 */
	private String collectEntireProCodeLine( int documentOffset )
	{
		String totalLine = "";
		
		IDocument doc = m_viewer.getDocument();

		// Because getLineInformation and getLineOfOffset are LINE-based and do not understand
		// IDL style continuations, we need to go to previous, line-based, if the $ is on end.
		// When locating line-based info from doc offsets or line index, we need to keep track
		// of where we are wrt line_num as well as docoffset.
		int line_num;
		try
		{
			line_num = doc.getLineOfOffset(documentOffset);
			IRegion line_info = doc.getLineInformation(line_num);
			int len = documentOffset - line_info.getOffset();
			totalLine = doc.get(line_info.getOffset(),len);
		}
		catch ( BadLocationException e1 )
		{
			line_num = 0; // Do we even care?
		}

		try
		{
			boolean bDone = false;
			while ( !bDone )
			{
				--line_num;
				IRegion line_info = doc.getLineInformation(line_num);
				String line = doc.get(line_info.getOffset(), line_info.getLength()).trim();
				boolean bCommentLine = ( ( line.length() == 0 ) || line.startsWith(";" ));
				if  ( !bCommentLine )
				{
					boolean bContinuationLine = line.endsWith("$");
					if ( bContinuationLine )
					{
						totalLine = line.substring(0, line.lastIndexOf('$')) + " " + totalLine;
					}
					else
					{
						bDone = true;
					}
				}
			}
		}
		catch (BadLocationException e)
		{
			// at top of doc
		}
		
		return totalLine;
	}

	/**
	 * Maps an index in the line built by collectEntireProCodeLine(m_docOffset) to a document offset.
	 */
	private int docOffsetOfJoinedIndex( String totalLine, int index ) throws BadLocationException
	{
		IDocument doc = m_viewer.getDocument();
		int line_num = doc.getLineOfOffset(m_docOffset);
		IRegion line_info = doc.getLineInformation(line_num);
		int segStart = totalLine.length() - (m_docOffset - line_info.getOffset());
		int lead = 0;
		while ( index < segStart )
		{
			String text = "";
			while ( ( text.trim().length() == 0 ) || text.trim().startsWith(";") )
			{
				line_info = doc.getLineInformation(--line_num);
				text = doc.get(line_info.getOffset(), line_info.getLength());
			}
			String trimmed = text.trim();
			lead = text.indexOf(trimmed);
			segStart = segStart - 1 - trimmed.lastIndexOf('$');
		}
		return line_info.getOffset() + lead + (index - segStart);
	}

	private static boolean isIDLCharacter( char c ) {
		return ProWordDetector.isIDLIdentifierCharacter(c);
	}
	
	public String getKeywordFunctionName()
	{
		return m_functionName;
	}
	
	public String getKeywordProcName()
	{
		return m_procName;
	}
	
	public String getIDLClassName()
	{
		return m_className;
	}
	
	public boolean isFunctionKeywordsNeeded() {
		if( m_functionName != null )
			return true;
		else
			return false;
	}

	// Accessors
	public String getString()
	{
		return m_wordPart;
	}

	public void setString( String string ) {
		m_wordPart = string;
	}
	
	public void setFunctionName(String string) {
		m_functionName = string;
	}
	
	public void setProcedureName(String string) {
		m_procName = string;
	}
	
	public void setClassName(String string) {
		m_className = string;
	}
	
	public ITextViewer getViewer()
	{
		return m_viewer;
	}
	
	public String getActivationPrefixChars()
	{
		return m_activationPrefix;
	}
	
	public int getOffset()
	{
		return m_docOffset;
	}

	private IEditorPart getActiveEditor() {
		IWorkbenchPage activePage = null;
		IEditorPart activeEditor = null;
		IWorkbenchWindow workbenchWindow = UIPlugin.getActiveWorkbenchWindow();
		if( ((activePage = workbenchWindow.getActivePage()) != null) &&
			((activeEditor = activePage.getActiveEditor()) != null))
		{
			return activeEditor;
		}
		
		return null;
	}
	
	/**
	 * Parses the whole document on every call; a field resolves to its enclosing structure.
	 */
	private IIDLStructure getIdlStructureDomNodeForOffset( int offset )
	{
		IEditorPart editor = getActiveEditor();
		IEditorInput editorInput = editor != null ? editor.getEditorInput() : null;
		IDocument doc = m_viewer.getDocument();
		
		IIDLCompilationUnit cu =  IDLDOMManager.temporaryParseString( doc.get() );
		if ( editorInput != null )
		{
			IDOMNode node = cu.getElementAt(offset);
			
			if ( node == null )
			{
				return null;
			}

			int type = node.getElementType();
			if ( type == IDOMNode.STRUCTURE ) // structure
			{
				return (IIDLStructure) node;
			}
			else if ( type == IDOMNode.FIELD ) // field of a structure
			{
				return (IIDLStructure) node.getParent();
			}
		}
		
		return null;
	}
	
	// Get class or structure for structure returned by "self"
	// The class name precedes the "(" in self's value string
	
	private IIDLStructure getClassInstanceStructureFromDebugModel()
	{
		IIDLStructure result = null;
		
		IIPSProxy idl = IPS.proxy();
		if ( idl == null )
		{
			return null;
		}
		IDLDebugTarget debugTarget = idl.getDebugTarget();
		if ( debugTarget == null )
		{
			return null;
		}
		
		IDLStackFrame frame = debugTarget.getThread().getTopIDLStackFrame();
		try
		{
			IDLVariable v = debugTarget.getIDLVariable(frame.getName(), "self");
			if ((v != null) && ( v.isObjref() ))
			{
				String vs = v.getValue().getValueString();
				String structureName = null;
				int parens = vs.indexOf('(');
				// A missing "(" or one at index 0 leaves the result null.
				if ( parens > 0 )
				{
					structureName = vs.substring(0,parens).trim();
				}
				if ( structureName != null )
				{
					result = getNamedStructure( structureName, IIDLDOMManager.FIND_CLASSES );
				}
			}
		}
		catch (DebugException e)
		{
			// Do nothing. Unlikely to get here, since overall test is for whether a debug target is active or not
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The class for "self" comes from the enclosing node of element type 5, or else from the
	 * nearest pro/function line at or above the cursor. The name must have the form
	 * "<class>::<method>" or "<class>__define", otherwise the result is null.
	 */
	private IIDLStructure getClassInstanceStructure()
	{
		IIDLStructure node = null;
		
		// Only options:
		// 1) Within a class method
		// 2) Within a routine whose pro/function line names the class (CLASS_NAME::method or CLASS_NAME__define)

		IDOMNode dom_node = getDomNodeForCurrentLocation();
		
		while ( ( dom_node != null ) && ( dom_node.getElementType() != IDOMNode.ROUTINE )) // the enclosing routine, not a class
		{
			dom_node = dom_node.getAncestor( IDOMNode.ROUTINE ); 
		}
		

		if ( dom_node != null )
		{
			String name = dom_node.getElementName();
			
			String class_name = null;
			// <class_name>::<method_name> OR <class_name>__define
			int index;
			if ( ( index = name.indexOf("::")) >= 0 )
			{
				class_name = name.substring(0, index);
			}
			else if ( ( index = name.indexOf("__define")) >= 0 )
			{
				class_name = name.substring(0, index);
			}
			
			int flags = IIDLDOMManager.FIND_CLASSES | IIDLDOMManager.FIND_IN_USER_FILES
					| IIDLDOMManager.FIND_IN_CATALOG | IIDLDOMManager.FIND_IN_LIBRARY;
			
			node = getNamedStructure( class_name, flags );
		}
		else
		{
			// Not inside a class DOM node; look at the current line and prior lines
			// for a pro/function line naming the class
			
			int line_num = 0;
			String className = null;
			
			try
			{
				IDocument doc = m_viewer.getDocument();
				line_num = doc.getLineOfOffset(m_docOffset);
			}
			catch ( BadLocationException e1 )
			{
				// Do nothing
			}
			
			while (( line_num >= 0 ) && ( className == null ))
			{
				String line = getTextOnLine(line_num);
				
				className = getClassNameFromLine( line );
				line_num--;
			}
			
			node = getNamedStructure( className, IIDLDOMManager.FIND_CLASSES );
		}
		
		return node;
	}
	
	/**
	 * Reads backward from just before "::" or "__define" to a space; "pro MyObj::Draw, x" gives
	 * "myobj".
	 */
	private String getClassNameFromLine( String theLine )
	{
		StringBuffer className = new StringBuffer();

		String line = theLine.toLowerCase().trim();
		
		if (( line.startsWith("pro") || ( line.startsWith("function"))))
		{
			int index = line.indexOf("::");
			index--;
			if ( index < 0 )
			{
				index = line.indexOf("__define");
				index--;
			}
			
			while ( index >= 0 )
			{
				char ch = line.charAt(index);
				if ( ch == ' ' )
				{
					break;
				}
				
				className.append(ch);
				index--;
			}
		}
		
		if ( className.length() > 0 )
		{
			className.reverse();
			return className.toString();
		}
		
		return null;
	}

	private IDOMNode getDomNodeForCurrentLocation()
	{
		IDOMNode returnNode = null;
		IDocument doc = m_viewer.getDocument();
		IIDLCompilationUnit cu = IDLDOMManager.temporaryParseString( doc.get() );
		if ( cu != null )
		{
			returnNode = cu.getElementAt(m_docOffset);
		}
		
		return returnNode;
	}
	
	/**
	 * The keyword enters the pattern unquoted between word boundaries. As an inner class it needs
	 * an enclosing detector.
	 */
	public class WholeWordIndexFinder {
	     private String _searchString;
	     public WholeWordIndexFinder(String searchString) {
	       _searchString = searchString;
	     }
	     public List<IndexWrapper> findIndexesForKeyword(String keyword) {
	       String regex = "\\b" + keyword + "\\b";
	       Pattern pattern = Pattern.compile(regex);
	       Matcher matcher = pattern.matcher(_searchString);

	       List<IndexWrapper> wrappers = new ArrayList<IndexWrapper>();

	       while (matcher.find()) {
	          int end = matcher.end();
	          int start = matcher.start();
	          IndexWrapper wrapper = new IndexWrapper(start, end);
	          wrappers.add(wrapper);
	       }
	       return wrappers;
	     }
	}
	
	/**
	 * Equality and hash use both start and the exclusive end, so wrappers work as hash keys.
	 */
	class IndexWrapper {
	     private  int _start;

	     private  int _end;

	     public IndexWrapper(final int start, final int end) {
	          _start = start;
	          _end = end;
	     }

	     public int getEnd() {
	          return _end;
	     }

	     public int getStart() {
	          return _start;
	     }
	     
	     @Override
	     public int hashCode() {
	       final int prime = 31;
	       int result = 1;
	       result = prime * result + _end;
	       result = prime * result + _start;
	       return result;
	     }
	     
	     @Override
	     public boolean equals(Object obj) {
	        if (this == obj)
	           return true;
	        if (obj == null)
	           return false;
	        if (getClass() != obj.getClass())
	           return false;
	        IndexWrapper other = (IndexWrapper) obj;
	        if (_end != other._end)
	           return false;
	        if (_start != other._start)
	           return false;
	        return true;
	     }
	}
	
}
