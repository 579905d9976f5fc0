package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.proeditor.pro.ProWordFormattingStrategy;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.TemplateTranslator;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * A IDL document template context to support templates that adjust indents.
 */
public class ProDocumentTemplateContext extends DocumentTemplateContext
{
	/**
	 * Template context that reindents an inserted template to the caret line and shifts its
	 * variable offsets to match.
	 */
	int m_caretOffsetInLine = 0 ;
	/**
	 * getIndentationString sets this false before any formatting, since the template's first line
	 * lands at an already indented caret.
	 */
	boolean m_isFirstLineIndentionNeeded = true ;	// needed for wysiwyg formatter
	boolean m_useSpaces = false ;
	/**
	 * Kept at 4 and no spaces unless the active editor is a ProEditor. Otherwise values from an
	 * earlier call stay.
	 */
	int m_tabWidth = 4 ;
	
	public ProDocumentTemplateContext(
			TemplateContextType type, 
			IDocument document, 
			int offset, 
			int length)
	{
		super( type, document, new Position(offset, length) ) ;
	}
	
	/**
	 * Returns the current indentation string, given the current caret position.  
	 * Identifies if indention is needed for the first line of the template.
	 * 
	 * @return the indentation string
	 */
	private String getIndentationString()
	{
		// grab the indentation of the current location
		int start = getStart();
		IDocument document = getDocument();
		String lineContent = "" ;
		IEditorPart activeEditor = getActiveEditor();
		if (activeEditor instanceof ProEditor)
		{
			m_tabWidth = ((ProEditor)activeEditor).getTabWidth();
			m_useSpaces = ( UIPreferenceManager.getPreferenceStore().getBoolean("IDLDT_SPACES_FOR_TABS") ) ;
		}
	
		// try to read only a single line, and extract the whitespace from that.
		try
		{
			// If the line cannot be read, the indentation is "".
			IRegion region = document.getLineInformationOfOffset( start );
			lineContent = document.get( region.getOffset(), region.getLength() ) ;
		}
		catch ( BadLocationException e )
		{}
		
		m_isFirstLineIndentionNeeded = false ;	// do not add the existing indent code, since we
					// are inserting at an already indented position

		return getAllLeadingWhiteSpaceInCurrentLine(lineContent);
	}

	/**
	 * Modify the template buffer by adding the proper indention to support structure-based templates.  For
	 * the IDLdoc context templates, only the IDLdoc formatting is applied (used to distinguish regular
	 * context-based code templates from IDLdoc comment entry templates).
	 * 
	 * @param theTemplate the template to instantiate 
	 * @return the changed template buffer, or <code>null</code> if the dispatch
	 * 		currently does not apply to the context
	 */
	@Override
 	public TemplateBuffer evaluate(Template theTemplate) throws BadLocationException, TemplateException
	{
 		Template template= theTemplate;
		
		if (!canEvaluate(template))
			return null;

		if (isReadOnly()) 
		{
			String s= "<pre>" + template.getPattern() +"</pre>";	//$NON-NLS-1$	//$NON-NLS-2$
			return new TemplateBuffer(s, new TemplateVariable[0]);
		}			

		String sep = System.getProperty("line.separator"); 
		String CRLF = "\r\n";
		String pattern = template.getPattern();
		// Normalises to "\n", then to "\r\n" only on CRLF platforms. computeLineOffsets counts
		// '\n' alone either way.
		pattern = pattern.replaceAll( CRLF, "\n");
		if ( CRLF.equals(sep) )
		{
			pattern = pattern.replaceAll( "\n", CRLF);			
		}

		// Works on a copy, so the caller's template keeps its original pattern.
		template= new Template(template.getName(), 
								template.getDescription(), 
								template.getContextTypeId(), 
								pattern, 
								template.isAutoInsertable());
		

		TemplateTranslator translator= new TemplateTranslator();
		TemplateBuffer buffer= translator.translate(template);

		// Variables are resolved before line offsets are taken, because resolution changes the
		// text.
		getContextType().resolve(buffer, this);

		String s = buffer.getString() ;
		int[] lineOffsetOrig = computeLineOffsets( s );

		// prettify code
		ProWordFormattingStrategy formatter = new ProWordFormattingStrategy () ;
		TemplateVariable[] vars = buffer.getVariables();

		// if it's a "regular code insert"... handle any variables and format the buffer
		if ( !template.getContextTypeId().equals("com.cyroro.idldt.ui.proeditor.idldoc_context"))
		{
			String currentIndentation = getIndentationString ()  ;
			formatter.formatterStarts (currentIndentation ) ; 
			// take the current indentation and append that to the template stuff...
		
			String indentChars = getConfiguredIndentation() ;
			// format the lines 2+ 
			s = formatter.format(s, m_isFirstLineIndentionNeeded, indentChars, null);

			// shift the variable offsets by the amount the formatter changed
			// the start of the line they are on.
			int[] lineOffsetNew = computeLineOffsets( s );

			for ( int i = 0 ; i < vars.length ; i++ )
			{
				int[] vos = vars[i].getOffsets();
				for ( int j = 0 ; j < vos.length ; j++ )
				{
					// find the line that this variable applies to.
					for ( int k = lineOffsetOrig.length - 2 ; k >= 0 ; k-- )
					{
						if ( vos[j] >= lineOffsetOrig[k] )
						{
							// A variable is shifted by how far the start of the following line
							// moved. Original starts [0,10,20] and new [0,10,24] move an offset of
							// 12 (line 1) to 16.
							vos[j] += lineOffsetNew[k + 1] - lineOffsetOrig[k + 1] ;
							break ;
						}
					}
				}

				vars[i].setOffsets(vos);
			}
			
		}
		else	// just perform the idldoc context-based manipulations
		{
			getIndentationString ()  ;	// called for its side effects on the indentation settings
			s = formatter.formatIDLdocTemplates(s, m_isFirstLineIndentionNeeded, vars) ;
		}
		
		buffer.setContent(s, vars);	// and we *don't* touch the caret position since we don't
									// have access to it here.

 		return buffer;
	}
	
	/**
	 * Returns a non-null string representing a tabstop in the project's configuration for the code editor.
	 * 
	 * @return the indentation string
	 */
	private String getConfiguredIndentation()
	{
		if ( m_useSpaces )
		{
			StringBuffer sb = new StringBuffer();
			// One space per tab-width column; a width of 0 gives "".
			for ( int i = 0; i < m_tabWidth ; i++)
			{
				sb.append(" ");
			}		
			return sb.toString();
		}
		else
		{
			return "\t" ;
		}
	}
	
	/**
	 * Returns an array where the elements indicate the offsets of the lines in the given string.
	 * For a string without line feeds the array holds 0 and the length of the string.
	 *  
	 * @param string the string to compute the line offsets for 
	 * @return an array with the line offsets.
	 */
	private int[] computeLineOffsets( String string )
	{
		int lf = 0;
		for ( int i = 0; i < string.length(); i++ )
		{
			if ( string.charAt(i) == '\n')
				lf++;
		}
		
		lf++;		// number of lines
		
		// A single line still yields two entries, so callers can read index k+1. "abc" gives [0,3]
		// and "ab\ncd" gives [0,3,5].
		if ( lf == 1 )
		{
			int[] offsets = new int[2];
			offsets[0] = 0 ;
			offsets[1] = string.length();
			return offsets ;
		}

		int[] offsets = new int[lf + 1];
		// first line is 0
		offsets[0] = 0;
		lf = 1 ;
		for (int i = 0; i < string.length() ; i++ )
		{
			if (string.charAt(i) == '\n')
				offsets[lf++] = i + 1;
		}
		offsets[lf] = string.length();

		return offsets ;
	}
	
	/**
	 * Finds the active editor of the active workbench window.
	 * 
	 * @return the active editor, or <code>null</code> if there is none.
	 */
	private IEditorPart getActiveEditor()
	{
		IWorkbenchWindow wbw = UIPlugin.getActiveWorkbenchWindow();
		if (wbw == null) 
			return null;
		
		IWorkbenchPage activePage = wbw.getActivePage();
		if (activePage == null) 
			return null;
		
		return activePage.getActiveEditor();		
	}

	/**
	 * Extracts and returns all the white space characters located in the current line, starting at the current
	 * line's beginning.
	 * 
	 * @param lineContent
	 * @return the leading whitespace characters found in the current line
	 */
	private String getAllLeadingWhiteSpaceInCurrentLine (String lineContent)	
	{
		String result = "";
		for ( int i = 0; i < lineContent.length(); i++ )
		{
			char curr = lineContent.charAt(i);
			
			// CR and LF are excluded so the result never includes a line delimiter.
			if ( Character.isWhitespace(curr) && curr != '\r' && curr != '\n')
			{
				result += curr;
			}
			else
			{
				return result;
			}
		}	
		return result;
	}

}
