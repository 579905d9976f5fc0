package com.cyroro.idldt.proeditor.actions;

import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Replace initial white space in a selection by spaces/tabs according to user preference.
 */
public class IndentAction extends TextEditorAction
{
	// Precomputed runs of spaces for short indents.
	static final String[] SPACES = {
		"",
		" ",
		"  ",
		"   ",
		"    ",
		"     ",
		"      ",
		"       ",
		"        "
	};
	
	
    public IndentAction(ResourceBundle bundle,String prefix,ITextEditor editor)
	{
		super(bundle, prefix, editor);
	}
	
    public void run()
    {
		ITextEditor editor = getTextEditor();
		ISelection select  = editor.getSelectionProvider().getSelection();
		if( ! (select instanceof ITextSelection) ) return;
		ITextSelection selection = (ITextSelection) select;
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		// Defaults for a non-ProEditor: a width of 4, indenting with tabs.
		int tabSize = 4;
		boolean spacesForTabs = false;
		if( editor instanceof ProEditor )
		{
			tabSize = ((ProEditor)editor).getTabWidth();
			spacesForTabs = UIPreferenceManager.getPreferenceStore().getBoolean(
		    		   					 			"IDLDT_SPACES_FOR_TABS");
		}
		int offset = selection.getOffset();
		int origOffset = offset;
		int length = selection.getLength();
		int lineOffset;
		String prefix = "";
		try
		{
			// Find first non-whitespace, or if empty line, last whitespace
			
			int line = selection.getStartLine();
			lineOffset = document.getLineOffset(line);
			int nTabStop = 0; // Width of leading white space on current line
			boolean doFancy = false;	 // Should we add same indentation as previous line
			// Starts one before the line so the pre-increment below visits lineOffset first.
			offset = lineOffset - 1;
			for(int doclen = document.getLength();;)
			{
				// Stops at document end, which handles a last line that has no terminator.
				if( ++offset == doclen ) break;
				char c = document.getChar(offset);
				if( c == ' ' )
				{
					nTabStop ++;
				}
				else if( c == '\t' )
				{
					// A tab advances to the next tab stop: with tabSize 4, column 1 plus a tab
					// gives 4.
					nTabStop += tabSize - nTabStop % tabSize;
				}
				// Leaves offset at the first non-whitespace character of the line, or at the end
				// of the document.
				if( c != ' ' && c != '\t' ) break;
			}
			// Auto indent applies only to a bare caret on any line after the first.
			if( length == 0 && line > 0 )
			{
				// Check for auto indent. If current line is empty and previous line
				// has leading whitespace look for matching indentation.
				int prevOffset = document.getLineOffset(line-1);
				int prevLength = document.getLineLength(line-1);
				String previousLine = document.get(prevOffset, prevLength);
				if( previousLine.trim().length() > 0 )
				{
					int nPrevTabStop = 0;
					for(int i=0; i<prevLength; ++i)
					{
						char c = previousLine.charAt(i);
						if( c == ' ' )
						{
							nPrevTabStop ++;
						}
						else if( c == '\t' )
						{
							nPrevTabStop += tabSize - nPrevTabStop % tabSize;
						}
						else
						{
							// Copies the previous line's indent when the caret is inside the
							// leading whitespace, or sits at its end with less indent than the
							// previous line.
							if( offset > origOffset || (offset == origOffset && nTabStop < nPrevTabStop) )
							{
								doFancy = true;
								nTabStop = nPrevTabStop;
							}
							break;
						}
					}
				}
			}
			int nspaces;
			if( doFancy )
			{
				// Auto indent replaces the line's whole leading whitespace with nTabStop columns.
				length = offset-lineOffset;
				offset = lineOffset;
				nspaces = nTabStop;
			}
			else
			{
				// Otherwise any selection is replaced by the indent inserted at its start.
				offset = origOffset;
				if( spacesForTabs )
				{
					// Pads to the next tab stop. The column counts characters, so a tab counts as
					// 1: column 6 with tabSize 4 gives 2 spaces.
					nspaces = tabSize - (offset-lineOffset)%tabSize;
					// offset advances to next tab stop
				}
				else
				{
					nspaces = tabSize;
				}
			}
			// Replace white space with tabSize spaces
			// Could convert whitespace by looking where each tab stop is
			// but instead we convert leading whitespace to a mix of tabs and
			// spaces.
			if( nspaces >= 0 )
			{
				StringBuffer buffer = new StringBuffer(nspaces);
				if( ! spacesForTabs )
				{
					// Tabs first, then leftover spaces: 10 columns with tabSize 4 gives two tabs
					// and two spaces.
					while( nspaces >= tabSize )
					{
						buffer.append('\t');
						nspaces -= tabSize;
					}
					while( nspaces > 0 )
					{
						buffer.append(' ');
						nspaces--;
					}
					prefix = buffer.toString();
				}
				else if( nspaces >= SPACES.length )
				{
					// Reached only when nspaces is 9 or more, so the do-while appends exactly
					// nspaces spaces.
					do
					{
						buffer.append(' ');
					} while( --nspaces > 0 );
					prefix = buffer.toString();
				}
				else
				{
					// The table covers 0 to 8 spaces.
					prefix = SPACES[nspaces]; 
				}
			}
			// Skips a no-op replace, which happens with an empty selection and an empty prefix.
			if( length > 0 || prefix.length() > 0 )
			{
				document.replace(offset,length,prefix);
			}
			int newOffset = offset + prefix.length();
			// Moves the caret to just after the inserted indent.
			if( newOffset != origOffset )
			{
			    editor.selectAndReveal(newOffset, 0);
			}
		}
		catch( BadLocationException e )
		{
			; // Should never happen.
		}
	}
}
