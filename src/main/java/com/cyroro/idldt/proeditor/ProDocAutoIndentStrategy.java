package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.proeditor.pro.ProWordFormattingStrategy;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.ITextEditorExtension3;

/**
 * Auto-edit strategy for the IDL editor. In smart insert mode, Enter copies the line's indentation
 * and continues ";" comments. It adds one level after a "$" continuation, a trailing "begin" or a
 * trailing "of", and can insert the matching closing statement.
 */
public class ProDocAutoIndentStrategy extends DefaultIndentLineAutoEditStrategy 
{
	/*****************************************************************************/
	// This structure is used to insert matching IDL block statements when
	// appropriate.  The elements are as follows:
	//	0. The start of the IDL block statement to search for
	//  1. The string to insert corresponding to the matching item
	// Don't change the order of the items... This is hard-coded in
	// appendIDLBlockStatement().
	private static final String IDLReservedBlockWords[][] =
	{
		{"if ", "endif"}, 
		{"foreach ", "endforeach"}, 
		{"for ","endfor" },
		{"endif else if ", "endif"},
		{"endif else ", "endelse"},
		{"while ","endwhile" },
		{"case ", "endcase"},
		{"switch ", "endswitch"},
		{"repeat ", "endrep until (condition)"},
	} ;
	
	// These are indexes into the above array to support nested if statements.
	private static final int IDLEndif = 0 ;
	/**
	 * Index of the "endif else if " row. It is handled as the plain "if " row (IDLEndif) so an if
	 * / else-if chain shares one "endif".
	 */
	private static final int IDLEndifElseIf = 3 ;

	private IPreferenceStore m_prefStore = null ;
	
	/**
	 * Returns true when there is no workbench window or no active editor, so those cases still get
	 * smart handling. Returns false when there is no page or the editor is not an
	 * ITextEditorExtension3.
	 */
	private boolean isSmartMode()
	{
		IWorkbenchWindow wbw = UIPlugin.getActiveWorkbenchWindow() ;
		if ( wbw == null )
			return true ;
		
		IWorkbenchPage page = wbw.getActivePage();
		
		if (page != null) 
		{
			IEditorPart part = page.getActiveEditor();
			if (part == null)
				return true ;	// when searching for streams, and new lines are hit here, a 
								// null pointer is returned.  So let's just assume they meant 
								// smart mode so that we don't trigger any warnings here...

			if (part instanceof ITextEditorExtension3) // make sure it's being displayed in a
													// text editor.
			{ 					
				ITextEditorExtension3 textEditor= (ITextEditorExtension3) part;
				if (textEditor.getInsertMode() == ITextEditorExtension3.SMART_INSERT)
				{	
					return true ;
				}
				else
				{
					return false ;
				}
			}
		}
		return false ;
	}

	
	/**
	 * Returns the prefix range at the given line
	 *
	 * @param document the document
	 * @param line the line
	 * @return the prefix range at the given line
	 * @throws BadLocationException in case access outside the valid range is tried
	 */
	private IRegion findPrefixRange(IDocument document, IRegion line) throws BadLocationException 
	{
		// The prefix runs through the first ';' on the line and the whitespace after it, so a new
		// comment line repeats the comment marker. For "  ; note" the ';' is at 2, scanning
		// resumes at 3 and the region is "  ; " (length 4). A line with no ';' yields only its
		// leading whitespace.
		int lineOffset= line.getOffset();
		int lineEnd= lineOffset + line.getLength();

		String cstr = document.get(lineOffset, line.getLength()) ;
			
		// skip comments, if any
		int i = 0 ;
		for ( i = 0 ; i < cstr.length() ; i++ )
		{
			if ( cstr.charAt(i) == ';' )
				break ;
		}
		
		
		if ( !( i == cstr.length() ) )
			i = i + 1 ;
		else
			i = 0 ;

		int indentEnd= findEndOfWhiteSpace(document, lineOffset + i, lineEnd);
		return new Region(lineOffset, indentEnd - lineOffset);
	}
	
	/**
	 * Returns true if the line is the start of a block (e.g. $ begin ....)
	 *
	 * @param line the line
	 * @param blockMarker the text that marks the start of the block
	 * @return true if the line is the start of a block.
	 */	
	private static boolean lineIsStartOfBlock( String line, String blockMarker )
	{
		// look for the marker
		int index = line.indexOf(blockMarker);
		// Only the first occurrence of the marker is tested. The line matches when nothing, or
		// only a ';' comment, follows it.
		if (index < 0)
		{
			return false ;	// doesn't match
		}

		if ( index + blockMarker.length() >= line.length() )
			return true ;	// it was the last word on the line

		// Trim the extra spaces
		String endOfTheLine = line.substring(index + blockMarker.length()).trim();
		
		// if there's nothing on the line, or a comment follows, it's a match
		if (endOfTheLine.length() == 0)
			return true ;
		
		if ( endOfTheLine.charAt(0) == ';' )
			return true ;
		else
			return false ;
	}	

	/**
	 * Inserts enough tab characters (or the equivalent with spaces),
	 * to guarantee that we've properly aligned the cursor.
	 *
	 * @param buf the str buffer to insert into
	 * @param width the number of characters that the cursor should be aligned with  
	 */	
	private void insertWhitespace( StringBuffer buf, int width)
	{
		// determine whether to use tabs or spaces
		IPreferenceStore ps = UIPreferenceManager.getPreferenceStore() ;
		int tabWidth = ps.getInt("IDLDT_TAB_WIDTH") ;
		boolean useSpaces = ps.getBoolean("IDLDT_SPACES_FOR_TABS") ;
		if(useSpaces)
		{
			// Pads to the next tab stop, always adding at least one space. With tab width 4: width
			// 6 gives 2 spaces and width 8 gives 4. The tab width preference must be positive
			// here, or the modulo throws.
			for (int nSpaces = tabWidth - width % tabWidth; nSpaces > 0; nSpaces--)
				buf.append(' ');
		}
		else	// use Tabs
		{
			// In tab mode the width is ignored.
			buf.append('\t');  // hard-code a single tab character here so as to not break
								// cut-and-paste behavior.
		}
	}
	
	/*****************************************************************************/
	// Deals with automatically inserting a matching end block code text.  Returns
	// -1 if nothing was done, and >= 0 (the length of text to replace) if
	// text was modified.
	private int appendIDLBlockStatement( IDocument document, DocumentCommand command, 
						StringBuffer buf, String lineAbove, String extraWhitespace,
						int lineNum )
	{
		// If we're *nesting* if statements, we're in trouble because of the
		// non-linear syntax of the "endif else if".  So assume not and check
		// that, both for safety and as a hint for the user.  Also assume
		// no nested switch/case statements as well.
		int replaceLength = 0 ;		// length of text to be replaced
		String actualReserved = "" ;
		String reserved[] = {"",""} ;	// quiet the compiler warning
		int i = 0 ;
		// The first row whose opener prefixes the lowercased line wins, so "endif else if " must
		// stay ahead of "endif else ".
		for ( i = 0 ; i < IDLReservedBlockWords.length ; i++ )
		{
			reserved = IDLReservedBlockWords[i] ;
			if ( lineAbove.toLowerCase().startsWith(reserved[0]) )
			{
				int index = lineAbove.toLowerCase().indexOf(reserved[0]);
				// startsWith guarantees index 0, so this keeps the opener exactly as typed, with
				// its case.
				actualReserved = lineAbove.substring(index, reserved[0].length());
				break ;
			}
		}
		// No known opener: -1 tells the caller nothing was changed.
		if ( i == IDLReservedBlockWords.length )
		{
			return -1 ; 
		}
		
		String nextLine = null ;	
		
		// Interpret IDL "else if" statements as part of a linear series of
		// if, else if's, followed by an else (as needed) and a single matching
		// endif.
		if ( i == IDLEndifElseIf )	// interpret "endif else if" as "if"
			i = IDLEndif ;		
		reserved = IDLReservedBlockWords[i] ;

		// Search backwards to make sure we don't have
		// a nested if, foreach, for, or else statement.  This is important for the
		// uncommonly used non-linear "endif else if" code path.
		int ifStmtLevel = 1 ;		// level of nesting
		int lines = 1 ;				// lines iterated
		String prevLine = null ;
		boolean withinCase = false ;
		boolean withinSwitch = false ;
		
		// searching backward for nested statements only works for
		// if, foreach, for and else blocks.
		if ( i <= 4 )
		{
			try
			{
				for ( lines = 1 ; lines <= 100 ; lines++ )	// inspect the next previous few lines
				{
					IRegion prevLineRegion = document.getLineInformation(lineNum - lines) ;
					prevLine = document.get(prevLineRegion.getOffset(), prevLineRegion.getLength()) ;
					prevLine = prevLine.trim().toLowerCase() ;
					
					if ( prevLine.startsWith(reserved[1]) )
					{
						ifStmtLevel-- ;
					}
					else if ( prevLine.startsWith(reserved[0]) &&
							  // If this statement is starting a nested
							  // "IDL" level, then increase the nesting level
							  // count.  Otherwise, if it's the in an
							  // inner nested context, ignore it.
							  (i > 3 || prevLine.indexOf("begin") >= 0 ))
					{
						ifStmtLevel++ ;
					}
					
					// don't go back as far as the start of the procedure block
					if ( prevLine.startsWith("pro ") ||
						 prevLine.startsWith("function ") )
					{
						break ;
					}
				}
			}
			catch (BadLocationException e)
			{}
		}

		try
		{
			// Looks at most 100 lines ahead. Running past the last line ends the scan quietly.
			for ( lines = 1 ; lines <= 100 ; lines++ )	// inspect the next few lines
			{
				IRegion nextLineRegionVal = document.getLineInformation(lineNum + lines) ;
				nextLine = document.get(nextLineRegionVal.getOffset(), nextLineRegionVal.getLength()) ;
				nextLine = nextLine.trim().toLowerCase() ;
								
				// If we're *nesting* if statements, we're in trouble because of the
				// non-linear syntax of the "endif else if".  So check for that here.
				if ( nextLine.startsWith(reserved[1]) )
				{
					ifStmtLevel-- ;	
				}
				else if ( nextLine.startsWith(reserved[0]) &&
						  // If this statement is starting a nested
						  // "IDL" level, then increase the nesting level
						  // count.  Otherwise, if it's the in an
						  // inner nested context, ignore it.
						  (i > 3 || nextLine.indexOf("begin") >= 0 ))
				{
					ifStmtLevel++ ;
				}
									
				if ( ifStmtLevel == 0 )
				{
					// then we're just about to create an **extra** closing tag.
					return -1 ;
				}				
				
				// Watch for case and switch statements
				if ( i <= 4 )	// only check for if, foreach, and for found in if level.
				{
					if ( nextLine.startsWith("case ") )
						withinCase = true ;
					else if ( nextLine.startsWith("endcase") )
						withinCase = false ;
					else if ( nextLine.startsWith("switch ") )
						withinSwitch = true ;
					else if ( nextLine.startsWith("endswitch") )
						withinSwitch = false ;
						
					if ( nextLine.equals("end") && !withinCase && !withinSwitch )
						break ;
				}
				else
				{
					// Check for simple nesting for other cases
					if ( ifStmtLevel > 1 )
						break ;
				}
			}
		}
		catch (BadLocationException e)
			{}

		/* Do the following transformation:
		**	$begin
		**	endif
		**
		** to
		**	$begin
		**		<cursor>
		**	endif
		** or the equivalent set of lines for from an "...;" or empty line. 
		**
		**	process from the following forms:
		**		if foo then begin	; blah
		**		or
		**		if foo then begin <cursor> ; blah
		**		<cr>
		**
		** or, for the grand finale:
		**
		** foo, bar
		**	begin
		**	endif
		** so we end up with
		**	...
		**	begin
		**		<cursor>
		**  endif
		*/	
	 
		String currentLine = null ;
		IRegion region = null ;
		try
		{
			region = document.getLineInformation(lineNum);
			currentLine = document.get(region.getOffset(), region.getLength());
		}
		catch (BadLocationException e)
		{
			return -1 ;
		}

		// Look for white space between "begin" and the command location.  If there's
		// text in between those two markers and after the cursor, don't do anything.
		if ( currentLine != null )
		{
			// indexOf gives -1 when "begin" is absent, which makes index 4. So index > 5 below
			// holds only for a "begin" found after the first column.
			int index = currentLine.toLowerCase().indexOf("begin") + 5 ;  // 5 = length of "begin"
			String betweenBeginAndCursor = currentLine.substring(index, command.offset - region.getOffset());
			String afterCursor = currentLine.substring(command.offset - region.getOffset()) ;
			// Text both between "begin" and the cursor and after the cursor is left alone: -1.
			if ( betweenBeginAndCursor.trim().length() > 0 && afterCursor.trim().length() > 0 )
			{
				// no match.  Just leave things as-is.
				return -1 ;
			}

			// add the begin code and remove any
			// text that follows the begin
			if ( index > 5 && betweenBeginAndCursor.trim().length() == 0 ) 
			{
				// if we found a "begin" and we only have white
				// space between it and the cursor location,
				// replace the text after the begin and carry it over
				// (trimmed) onto the new line.
				command.offset = region.getOffset() + index ;
				// Everything after "begin" is replaced and carried, trimmed, onto the new line. A
				// trailing "; note" moves below the begin line.
				String textAfterBegin = currentLine.substring( index ) ;
				replaceLength = textAfterBegin.length() ;
				if ( replaceLength > 0 )
				{
					textAfterBegin = textAfterBegin.trim() ;	
					buf.append(textAfterBegin) ;
				}

			}
		}	
		
		// Uses the platform separator, not the document's delimiter.
		String newline = System.getProperty("line.separator");

		buf.append(newline) ;
		
		// align the closing statement with the opening line
		buf.append(extraWhitespace) ;
		
		// if user typed uppercase, do uppercase 
		if ( actualReserved.toUpperCase().equals(actualReserved) )
		{
			buf.append(reserved[1].toUpperCase());
		}
		else // just see if we should add on the mixed case...
		{
			String cap = actualReserved.substring(0,1) ;
			if ( cap.toUpperCase().equals(cap) )
			{
				buf.append(reserved[1].substring(0,1).toUpperCase());
				buf.append(reserved[1].substring(1));
			}
			else
			{
				buf.append(reserved[1]) ;
			}
		}
				
		return replaceLength ;		// the caller replaces this many characters at
									// command.offset with the contents of buf.
	}
	
	/**************************************************************************/
	
	/**
	 * Figures out if the document should be handed with an auto indent strategy, and
	 * if so, do it here.
	 * 
	 * @param document the document  
	 * @param command the document command
	 * @return true if auto indent strategy was applied, false otherwise
	 */
	private boolean indentAfterNewLine(IDocument document, DocumentCommand command) 
	{
		// An unknown offset or an empty document falls back to the default strategy.
		if (command.offset == -1 || document.getLength() == 0)
			return false ;
			
		try 
		{
			int p = command.offset;
			IRegion line = document.getLineInformationOfOffset(p);

			int newLineLength = command.offset - line.getOffset();  
			// lineAbove is the trimmed text of the current line before the cursor.
			String lineAbove = document.get(line.getOffset(), newLineLength) ;
			lineAbove = lineAbove.trim();
			
			// A bit of logic to deal with smart handling the RETURN key press within a line.
			boolean splittingTheLine = ( newLineLength < line.getLength() );  
			
			int lineNum = document.getLineOfOffset(command.offset) ;
			IRegion nextLineRegion = lineNum+1 < document.getNumberOfLines() ? document.getLineInformation( lineNum+1 ) : new Region(0, 0);
			String nextLine = document.get(nextLineRegion.getOffset(), nextLineRegion.getLength()).trim();
			boolean nextLineIsComment = ( nextLine.length() > 0 ) && ( nextLine.charAt(0) == ';' );		
			// Continues a ";" comment only when the next line is also a comment or Enter splits
			// the line.
			if ( isPureCommentLine(lineAbove) && (nextLineIsComment || splittingTheLine) )
			{
				if ( m_prefStore.getBoolean("IDLDT_AUTO_INDENT") )
				{
					IRegion prefix = findPrefixRange(document, line);				

					String indentation = document.get(prefix.getOffset(), prefix.getLength());
					StringBuffer buf = new StringBuffer(command.text);

					// indent the same amount as the current comment line
	
					int lengthToAdd = Math.min(command.offset - prefix.getOffset(), prefix.getLength());
					buf.append(indentation.substring(0, lengthToAdd));

					if (lengthToAdd < prefix.getLength()) {
						command.caretOffset = command.offset + prefix.getLength() - lengthToAdd;
					}

					command.text = buf.toString();
				}
				// Returns true even with auto-indent off, so the default strategy never re-indents
				// a comment line.
				return true;	// treat the "pure comment" as a special case,
								// and do *not* do auto-close like normal code. 
			}

			// Does the indentation
			int start = line.getOffset();
			// End is capped at the cursor so no more indentation is copied than lies before it.
			int end = findEndOfWhiteSpace(document, start, command.offset);
			StringBuffer buf = new StringBuffer(command.text) ;

			String extraWhitespace = "" ;
			if ( m_prefStore.getBoolean("IDLDT_AUTO_INDENT") )
			{
				extraWhitespace = document.get(start, end - start)	 ;
				buf.append(extraWhitespace);
			}
			
			command.text = buf.toString();

			// continued lines get extra indentation, but no auto-closed block.
			if (lineIsStartOfBlock(lineAbove, "$") )	/* the "$" is the IDL line continuation character */
			{
				if ( m_prefStore.getBoolean("IDLDT_AUTO_INDENT") )
				{
					// Line lineNum-1 is the line above the one being continued. On the first line
					// this throws and the method returns false.
					IRegion twoLinesAbove = document.getLineInformation(lineNum-1) ;
					String lineTwoAbove = document.get(twoLinesAbove.getOffset(), twoLinesAbove.getLength());
			
					if ( lineIsStartOfBlock(lineTwoAbove, "$"))
					{
						// the previous line was already a continuation and is indented.  Don't
						// insert any extra white space.
					}
					else	// first continuation line: indent one more level
					{
						// Only the first continuation line gets the extra level.
						insertWhitespace( buf, end - start) ;					
					}					

					command.text = buf.toString();
				}
			}
			else if ( lineIsStartOfBlock(lineAbove.toLowerCase(), "begin") )
			{
				if ( m_prefStore.getBoolean("IDLDT_AUTO_INDENT") )
				{
					// move 'buf' up to current cursor position,
					// then add some spaces or a tab to get alignment right
					insertWhitespace(buf, end-start) ;
					command.text = buf.toString();
				}
				
				// Automatically insert the matching end text.
				if ( m_prefStore.getBoolean("IDLDT_AUTO_CLOSE_CODE_BLOCKS") )
				{
					// Measured before the closer is added, so the caret lands right after the new
					// line's indentation.
					int currBufLength = buf.length() ;	// length before the closing statement is appended
					int replaceLength = appendIDLBlockStatement( document, command, buf, lineAbove, extraWhitespace, lineNum );
					if ( replaceLength >= 0 )
					{
						// The edit is applied to the document directly and command.text is cleared
						// so the command does not insert the newline again.
						document.replace(command.offset, replaceLength, buf.toString());
						// set the caret location...
						command.caretOffset = command.offset + currBufLength ;
						command.text = null ;
					}	
				}
			}
			else if ( lineIsStartOfBlock(lineAbove.toLowerCase(), "of") )	// start the switch case case code block
			{
				if ( m_prefStore.getBoolean("IDLDT_AUTO_INDENT") )
				{
					// move 'buf' up to current cursor position,
					// then add some spaces or a tab to get alignment right
					insertWhitespace(buf, end-start) ;
					command.text = buf.toString();
				}
				
				// Automatically insert the matching end text.
				if ( m_prefStore.getBoolean("IDLDT_AUTO_CLOSE_CODE_BLOCKS") )
				{
					int currBufLength = buf.length() ;	// length before the closing statement is appended
					int replaceLength = appendIDLBlockStatement( document, command, buf, lineAbove, extraWhitespace, lineNum );
					if ( replaceLength >= 0 )
					{
						document.replace(command.offset, replaceLength, buf.toString());
						// set the caret location...
						command.caretOffset = command.offset + currBufLength ;
						command.text = null ;
					}	
				}				
			}
		}
		catch (BadLocationException e)
		{
			return false;
		}

		// true keeps the default strategy from also processing the newline.
		return true;
	}

	/**
 	 * Checks whether the prefix indicates a line with only comments.
 	 * 
 	 *@param prefix the prefix to check
 	 *@return true if the prefix indicates a line with only comments
 	 */
	protected boolean isPureCommentLine(String prefix)
	{
		// In IDL a ';' starts a comment.
		return prefix.trim().startsWith(";");
	}

	/**
	 * Returns the leading tab and space characters of the line containing the given offset,
	 * which can be used to indent free text, like comment block lines or text in strings.
	 * @param document
	 * @param offset
	 * @return free text line indentation
	 */
	private String getIndentation(IDocument document, int offset)
	{
		try {
			int start = document.getLineOfOffset(offset);
			start = document.getLineOffset(start);
			int end = start;
			char c = document.getChar(end);
						
			// If the whitespace runs to the end of the document, getChar throws and "" is
			// returned.
			while ('\t' == c || ' ' == c) {
				end++;
				c = document.getChar(end);
			}
			return document.get(start, end - start);
			
		} catch (BadLocationException e1) {
		}

		return "";
	}

	
	/**
	 * Customizes autoindent.
	 * It handles begin ... end and switch case ... endcase blocks.
	 * @param document the current document
	 * @param command the current command
	 */	
	@Override
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) 
	{
		// Outside smart insert mode the default behaviour applies unchanged.
		if ( !isSmartMode() )
		{
			super.customizeDocumentCommand(document, command);
			return ;
		}
				
		boolean bHandledIt = false ;	// set to false since some code below isn't written to
		// handle cases where they need a default response (before any code changes are
		// made).

		if (m_prefStore == null)
			m_prefStore = UIPreferenceManager.getPreferenceStore () ;

		// do not handle paste events
		if (command.text == null || command.length != 0) 
		{				
		}								
		else
		{
			String[] lineDelimiters= document.getLegalLineDelimiters();
			// Element [1] is which delimiter was found, or -1 when none is.
			int index= TextUtilities.indexOf(lineDelimiters, command.text, 0)[1];
			if (index > -1) 
			{
				// Text equal to a delimiter is a plain Enter. Other multi-line text is reformatted
				// to the current line's indentation.
				if ( lineDelimiters[index].equals(command.text) )
				{
					bHandledIt = indentAfterNewLine(document, command) ;
				}
				else		// text containing line delimiters: format it
				{									
					try {
						int line = document.getLineOfOffset(command.offset);	// line of current cursor position 
						int start = document.getLineOffset(line);	// start offset of  current line 
						boolean isLineStart = (start == command.offset);	// cursor at beginning of current line? 

						String indent = getIndentation(document, command.offset);	
						ProWordFormattingStrategy formatter = new ProWordFormattingStrategy () ;
						formatter.formatterStarts ("") ;				
						command.text = formatter.format(command.text, isLineStart, indent, null);
						bHandledIt = true ;						
					} catch (BadLocationException e) {
					}
				}
			}
		}
		if ( !bHandledIt )
			super.customizeDocumentCommand(document, command);
	}
}
