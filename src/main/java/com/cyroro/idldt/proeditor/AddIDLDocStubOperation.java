package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLKeyword;
import com.cyroro.idldt.core.dom.IIDLParameter;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.preferences.IDLdocPrefPage;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Add IDLdoc comments stub
 */
public class AddIDLDocStubOperation implements IWorkspaceRunnable
{
	/** The routine */
	private IIDLRoutine m_routine;

	/** The compilation unit */
	private IIDLCompilationUnit m_compilationUnit;
	
	/**
	 * Marker inserted into unknown template variables so they are not
	 * evaluated again; removed once all variables are evaluated.
	 */
	private static final String UNKNOWN_VARIABLE_MARKER = "_9q`Y_"; //$NON-NLS-1$

	/**
	 * The constructor.
	 * @param node Routine or compilation unit.
	 */
	public AddIDLDocStubOperation(IDOMNode node)
	{
		// Element type 1 is a compilation unit
		if ( node.getElementType() == IDOMNode.COMPILATION_UNIT )
			m_compilationUnit = (IIDLCompilationUnit)node;
		else
			m_routine = (IIDLRoutine)node;
	}

	/**
	 * Position and name of one "${name}" variable. m_length runs from the "$" up to, but not
	 * including, the closing "}", so the brace sits at m_offset+m_length. For "${date}" at offset
	 * 0: offset 0, length 6, name "date".
	 */
	class TemplateVar
	{
		int m_offset;
		int m_length;
		String m_value;
		
		TemplateVar(int offset, int length, String value)
		{
			m_offset = offset;
			m_length = length;
			m_value = value;
		}
		
		public String getName()
		{
			return m_value;
		}
		
		public int getOffset()
		{
			return m_offset;
		}
		
		public int getLength()
		{
			return m_length;
		}
	}
	
	/**
	 * Locate the next template variable in the specified template
	 * @param template The template.
	 * @return The template variable.
	 */
	protected TemplateVar locateTemplateVariable(String template)
	{
		// The search always starts from the beginning of the template. Evaluated or marked
		// variables no longer contain "${", so each call finds the next one still pending.
		int ioffset = template.indexOf("${");   //$NON-NLS-1$
		
		if ( ioffset == -1 )
			return null;
		
		// Find the next closing brace.
		int iend = 0;
		// The search starts past "${", so a closing brace is never found at 0, and iend == 0 can
		// only mean "not found".
		for ( int i = ioffset+2; i < template.length(); i++ )
		{
			if ( template.charAt(i) == '}' )
			{
				iend = i;
				break;
			}
		}
		
		// An unclosed "${" ends evaluation, and everything after it is left as it is.
		if ( iend == 0 )
			return null;
		
		String value = template.substring(ioffset+2, iend);
		TemplateVar var = new TemplateVar(ioffset, iend-ioffset, value);
		return var;
	}
	
	/**
	 * Substitute the value in the template.
	 * @param var The template variable to replace.
	 * @param theTemplate The template.
	 * @param value The value.
	 * @return The modified template.
	 */
	protected String substituteValue(
		TemplateVar var,
		String theTemplate,
		String value)
	{
		int istart = var.getOffset();
		// iend is the offset of the closing brace. The "+1" below also drops that brace. For
		// "a${x}b", offset 1 and length 3 give iend 4, and the result is "a" + value + "b".
		int iend = istart + var.getLength();
		
		String template =
			theTemplate.substring(0, istart) +
				value +
				theTemplate.substring(iend+1) ;
		
		return template;
	}
	
	/**
	 * Get the routine parameters string
	 * @param routine The routine
	 * @param lineDelimiter The line delimiter string.
	 * @return The parameter string or "" if no parameters.
	 */
	private String getRoutineParameters(IIDLRoutine routine, String lineDelimiter)
	{
		IIDLParameter[] parameters = routine.getParameters();
		String nl = lineDelimiter;
		StringBuffer sb = new StringBuffer();
		
		if ( parameters != null && parameters.length > 0 )
		{
			sb.append(":Params:"); //$NON-NLS-1$
			
			for ( int i = 0; i < parameters.length; i++ )
			{
				// Each name goes on its own ";" comment line after the header. With no parameters
				// the result is "".
				sb.append(nl + ";    " + parameters[i].getElementName()); //$NON-NLS-1$
			}
		}		
		return sb.toString();
	}

	/**
	 * Get the routine keywords string
	 * @param routine The routine
	 * @param lineDelimiter The line delimiter string.
	 * @return The keywords string or "" if no keywords.
	 */
	private String getRoutineKeywords(IIDLRoutine routine, String lineDelimiter)
	{
		IIDLKeyword[] keywords = routine.getKeywords();
		String nl = lineDelimiter;
		StringBuffer sb = new StringBuffer();
		
		if ( keywords != null && keywords.length > 0 )
		{
			sb.append(":Keywords:"); //$NON-NLS-1$
			
			for ( int i = 0; i < keywords.length; i++ )
			{
				sb.append(nl + ";    " + keywords[i].getElementName()); //$NON-NLS-1$
			}
		}		
		return sb.toString();
	}
	
	/**
	 * Evaluate the variable and substitute the value into the template.
	 * @param var The variable
	 * @param theTemplate The template.
	 * @param lineDelimiter The line delimiter
	 * @return The modified template.
	 */
	private String evaluateVariable(
		TemplateVar var,
		String theTemplate,
		String lineDelimiter)
	{
		String varName = var.getName();
		String template = theTemplate;
		
		if ( varName.equals("file") ) //$NON-NLS-1$
		{
			IIDLCompilationUnit cu;
			
			// A routine's parent is assumed to be its compilation unit, and the cast fails
			// otherwise.
			if ( m_routine != null )
				cu = (IIDLCompilationUnit)m_routine.getParent();
			else
				cu = m_compilationUnit;
			
			template = substituteValue(var, template, cu.getDOMFile().getCanonicalPath());
		}
		
		else if ( varName.equals("date") ) //$NON-NLS-1$
		{
			Date date = new Date();
			String strDate = DateFormat.getDateInstance().format(date);
			template = substituteValue(var, template, strDate);
		}
		
		else if ( varName.equals("time") ) //$NON-NLS-1$
		{
			Date date = new Date();
			String strDate = DateFormat.getTimeInstance().format(date);
			template = substituteValue(var, template, strDate);
		}
		
		else if ( varName.equals("year") ) //$NON-NLS-1$
		{
			Calendar calendar = Calendar.getInstance();
			String strDate = Integer.toString(calendar.get(Calendar.YEAR));
			template = substituteValue(var, template, strDate);
		}
		
		else if ( varName.equals("user") ) //$NON-NLS-1$
		{
			String strUser = System.getProperty("user.name"); //$NON-NLS-1$
			template = substituteValue(var, template, strUser);
		}

		else if ( varName.equals("routine_name") ) //$NON-NLS-1$
		{
			String rname;
			
			if ( m_routine != null )
				rname = m_routine.getRoutineName();
			else
				rname = " "; //$NON-NLS-1$
			
			template = substituteValue(var, template, rname);
		}

		else if ( varName.equals("parameters") ) //$NON-NLS-1$
		{
			String value;
			
			if ( m_routine != null )
				value = getRoutineParameters(m_routine, lineDelimiter);
			else
				value = " "; //$NON-NLS-1$
			
			template = substituteValue(var, template, value);
		}

		else if ( varName.equals("keywords") ) //$NON-NLS-1$
		{
			String value;
			
			if ( m_routine != null )
				value = getRoutineKeywords(m_routine, lineDelimiter);
			else
				value = " "; //$NON-NLS-1$
			
			template = substituteValue(var, template, value);
		}

		else
		{
			// The variable text including its closing brace, for example "${foo}".
			String value =
				template.substring(
					var.getOffset(),
					var.getOffset()+var.getLength()+1);

			// Put the marker between "$" and "{" so the unknown
			// variable is not found again.
			value =
				value.substring(0,1) +
					UNKNOWN_VARIABLE_MARKER +
					value.substring(1);
				
			// The marker after "$" turns "${foo}" into "$", marker, "{foo}". That stops it from
			// matching again, so the loop still ends on unknown names.
			template = substituteValue(var, template, value);
		}
		
		return template;
	}
	
	/**
	 * Evaluate the template variables.
	 * @param theTemplate The template.
	 * @param lineDelimiter The line delimiter
	 * @return The evaluated template.
	 */
	private String evaluateTemplateVariables(String theTemplate, String lineDelimiter)
	{
		String template = theTemplate;
		
		TemplateVar var = locateTemplateVariable(template);

		// Each pass replaces or marks one variable. A substituted value that itself contains "${"
		// (a path or user name, say) is evaluated in a later pass.
		while ( var != null )
		{
			template = evaluateVariable(var, template, lineDelimiter);
			var = locateTemplateVariable(template);
		}
		
		// Remove the markers
		template = template.replaceAll(UNKNOWN_VARIABLE_MARKER, ""); //$NON-NLS-1$
			
		return template;
	}
	
	/**
	 * Get the active editor
	 * @return The active editor.
	 */
	private IEditorPart getActiveEditor()
	{
		IWorkbenchWindow wbw = UIPlugin.getActiveWorkbenchWindow();
		if ( wbw == null )
			return null;
		
		IWorkbenchPage activePage = wbw.getActivePage();
		if ( activePage == null )
			return null;
		
		return activePage.getActiveEditor();
	}
	
	/**
	 * Get the active document.
	 * @return The document.
	 */
	protected IDocument getActiveDocument()
	{
		IEditorPart activeEditor = getActiveEditor();
		IDocument document = null;
		
		if (activeEditor instanceof ProEditor) {
			ProEditor proEditor = (ProEditor) activeEditor;
			IEditorInput input = proEditor.getEditorInput();
			IDocumentProvider docProvider = proEditor.getDocumentProvider();
			document = docProvider.getDocument(input);
		}
		
		return document;
	}
	
	/**
	 * Get the indentation string for the specific source being edited.
	 * @return The indentation string.
	 */
	protected String getIndentationString()
	{
		IEditorPart activeEditor = getActiveEditor();
		// Used when the active editor is not a ProEditor.
		int tabWidth = 4;
		
		if ( activeEditor instanceof ProEditor )
			tabWidth = ((ProEditor)activeEditor).getTabWidth();

		IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
		boolean useSpaces = ps.getBoolean("IDLDT_SPACES_FOR_TABS"); //$NON-NLS-1$
		
		if ( useSpaces )
		{
			StringBuffer sb = new StringBuffer();
			
			for ( int i = 0; i < tabWidth; i++ )
				sb.append(" "); //$NON-NLS-1$
			
			return sb.toString();
		}

		return "\t"; //$NON-NLS-1$
	}
	
	/**
	 * Indent the template.
	 * @param template The template
	 * @return The indented template.
	 */
	protected String indentTemplate(String template)
	{
		String indentation = getIndentationString();
		StringBuffer sb = new StringBuffer();
		
		// Indentation goes at the start and after every '\n'. A template ending in '\n' therefore
		// ends with trailing indentation, and lines ended only by '\r' are not indented.
		sb.append(indentation);
		
		for ( int i = 0; i < template.length(); i++ )
		{
			char ch = template.charAt(i);
			
			if ( ch != '\n' )
				sb.append(ch);
			else
			{
				sb.append(ch);
				sb.append(indentation);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Create the idldoc comment for a routine.
	 * @param lineDelimiter The line delimiter.
	 * @return The IDLdoc comment.
	 */
	private String createRoutineComment(String lineDelimiter)
	{
		// The template
		String template = IDLdocPrefPage.getRoutineTemplate();
		
		// Evaluate the template
		template = evaluateTemplateVariables(template, lineDelimiter);
		
		// Any position other than "above" puts the comment inside the routine body after its
		// statement, so it is indented to match.
		if ( ! IDLdocPrefPage.getRoutineCommentInsertionPosition().equals("above") ) //$NON-NLS-1$
			template = indentTemplate(template);
		
		return template;
	}
	
	/**
	 * Create the idldoc comment for a compilation unit.
	 * @param lineDelimiter The line delimiter.
	 * @return The IDLdoc comment.
	 */
	private String createFileComment(String lineDelimiter)
	{
		// The template
		String template = IDLdocPrefPage.getFileTemplate();
		
		// Evaluate the template
		return evaluateTemplateVariables(template, lineDelimiter);
	}
	
	/**
	 * Get the scheduling rule for this operation.
	 * @return The workspace root.
	 */
	public ISchedulingRule	getScheduleRule()
	{
		// The workspace root conflicts with every resource rule, so this serializes against all
		// workspace changes.
		return ResourcesPlugin.getWorkspace().getRoot();
	}
	
	/**
	 * @see org.eclipse.core.resources.IWorkspaceRunnable#run(IProgressMonitor)
	 */
	public void run(IProgressMonitor theMonitor)
		throws CoreException, OperationCanceledException
	{
		IProgressMonitor monitor = theMonitor;
		
		if (monitor == null)
			monitor = new NullProgressMonitor();
		
		// Returns without beginning or finishing the task.
		if ( (m_routine == null) && (m_compilationUnit == null) )
			return;
		
		try
		{
			monitor.beginTask(Messages.AddIDLDocStubOperation_AddIDLDocComments, 1);
			addIDLdocComments(monitor);
		}
		
		finally
		{
			// Runs even when insertion throws, so the monitor is always closed.
			monitor.done();
		}
	}
	
	/**
	 * Get the line of text given the document and line number
	 * @param doc The document
	 * @param lineNum The line number.
	 * @return The line.
	 */
	private String getLineStringFromDocument(IDocument doc, int lineNum) throws BadLocationException
	{
		IRegion line_info = doc.getLineInformation(lineNum);
		String line = doc.get(line_info.getOffset(), line_info.getLength()).trim();
		return line;
	}
	
	/**
	 * Compute the offest to insert the comment.
	 * @param doc The document.
	 * @param lineDelim The line delimiter.
	 * @return Offset to insert the comment.
	 */
	private int computeOffsetForCommentInsertion(IDocument doc, String lineDelim)
	{
		// For a file comment the offset is 0. For "above" it is the routine's start. Otherwise it
		// is the start of the line after the statement.
		int offsetForCommentInsertion;

		if (m_routine != null)
		{
			// Default to the offset of the source range for the
			// routine node.
			offsetForCommentInsertion = m_routine.getSourceRange().getOffset();

			// Unless the comment goes above the routine statement,
			// place it after the last line of the statement.
			if ( ! IDLdocPrefPage.getRoutineCommentInsertionPosition().equals("above") ) //$NON-NLS-1$
			{
				// Get the exact offset to insert the comment
				try
				{
					// Get the line numbers for the start and end of the routine statement.
					int startLine = doc.getLineOfOffset(m_routine.getSourceRange().getOffset());
					int endLine = doc.getLineOfOffset(
							m_routine.getSourceRange().getOffset()+
								m_routine.getSourceRange().getLength());

					int lineNum = startLine;
					
					try
					{
						String lineStr = getLineStringFromDocument(doc, lineNum);

						// Skip continuation lines, comment lines and blank lines
						// to find the last line of the statement.
						if ( lineStr.endsWith("$") ) //$NON-NLS-1$
						{
							// Lines ending in "$" continue the statement. Comment and blank lines
							// are passed over, so the first other line is taken as the statement's
							// last line.
							for ( lineNum++; lineNum <= endLine; lineNum++ )
							{
								lineStr = getLineStringFromDocument(doc, lineNum);
								if ( (! lineStr.endsWith("$") ) && //$NON-NLS-1$
									 (! lineStr.startsWith(";")) && //$NON-NLS-1$
									 (lineStr.length() != 0) )
									break;
							}
						}
					}

					catch (BadLocationException e)
					{
						// Reading past the document's last line throws here, and stepping back
						// keeps lineNum on an existing line.
						lineNum--;
					}

					if ( lineNum > endLine )
						lineNum = endLine;
					
					// Get the position information for the insertion line.
					IRegion line_info = doc.getLineInformation(lineNum);

					// End of the line plus the delimiter length gives the start of the next line.
					// For example, a line at offset 100 with length 20 and "\r\n" yields 122.
					offsetForCommentInsertion =
										line_info.getOffset()+
											line_info.getLength();
					
					// Account for the line delimiter.
					offsetForCommentInsertion += lineDelim.length();
				}
				
				catch (BadLocationException e)
				{
				}
			}
		}
		
		else
		{
			offsetForCommentInsertion = 0;
		}
		
		return offsetForCommentInsertion;
	}
	
	/**
	 * Add the IDLdoc comments.
	 * @param monitor The progress monitor
	 */
	private void addIDLdocComments(IProgressMonitor monitor)
		throws CoreException
	{
		IDocument document = getActiveDocument();
		if (document == null)
			return;
		
		String lineDelim = TextUtilities.getDefaultLineDelimiter(document);
			
		// Get the template for the comment.
		String comment = null;
		
        if ( m_routine != null )
        	comment = createRoutineComment(lineDelim);
        else
        	comment = createFileComment(lineDelim);
        
        if ( comment == null )
        {
        	StringBuffer buf = new StringBuffer();
        	buf.append(";+").append(lineDelim); //$NON-NLS-1$
        	buf.append("; ").append(lineDelim); //$NON-NLS-1$
        	buf.append(";-").append(lineDelim); //$NON-NLS-1$
        	
        	comment = buf.toString();
        }

        // Make sure the comment ends with a line delimiter
		if ( ! comment.endsWith(lineDelim) )
			comment += lineDelim;

		// Apply the comment
		IEditorPart editor = getActiveEditor();
        if ( editor instanceof ProEditor )
        {
        	ProEditor pro_editor = (ProEditor)editor;
        	
        	// Get the exact offset to insert the comment
			int offset = computeOffsetForCommentInsertion(document, lineDelim);
			
			// Invoke the template wizard.
        	TemplateContextType type = new ProContextType();
        	ProDocumentTemplateContext context = new ProDocumentTemplateContext(type, document, offset, 0);
        	// The evaluated comment is the template pattern, so the template engine resolves the
        	// restored "${...}" variables when applying it.
        	Template template = new Template("idldoc", "idldoc description","com.cyroro.idldt.proeditor.ProDocumentTemplateContext", comment, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        	Region region = new Region(offset, 0);
            
        	TemplateProposal p = new TemplateProposal(template, context, region, null, 90);
			
        	int stateMask = 0;
			// No trigger character and no modifier keys; the proposal is applied as if chosen
			// directly.
			char trigger = '\0';
			p.apply(pro_editor.getViewer(), trigger, stateMask, offset);
			
			// Moves the highlight to the selection the proposal leaves after insertion, with zero
			// length.
			Point selection = p.getSelection(document);
			pro_editor.setHighlightRange(selection.x, 0, true);
        }
		
		// Matches the single unit given to beginTask. An early return without a document skips it.
		monitor.worked(1);
	}	
}
