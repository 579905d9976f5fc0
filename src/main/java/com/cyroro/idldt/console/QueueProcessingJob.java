/*
 * Appends interpreter output to a console document while keeping the prompt and any partly typed
 * command line at its end. processText runs doProcessText on the UI thread; doProcessText holds
 * m_updatingDoc for the whole pass. Each pass either ends the current prompt line (when
 * addReturnAndPrompt was called) or removes the prompt, saving the typed command and caret
 * position. It then writes the new text, honouring carriage returns and backspaces as overwrites,
 * and trims the document. Finally it re-appends the prompt and saved command and drains one queued
 * user insertion. Every style range goes both to the widget and to the console partitioner, which
 * is what reColor replays later.
 */
package com.cyroro.idldt.console;

import com.cyroro.idldt.console.IDLConsoleDocumentListener.ConsoleTextType;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.console.IConsoleLineTracker;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class QueueProcessingJob
{
    /**
     * Pairs a piece of console text with the kind of output it is.
     */
    class Line
    {
        Line(String text, ConsoleTextType textType)
        {
            m_text = text;
            m_textType = textType;
        }
        public String m_text;
        public ConsoleTextType m_textType;
    }
    /**
     * Trimming is off while the high mark is not positive; both marks start at -1 until
     * setWaterMarks is called.
     */
    private int m_highWaterMark = -1;
    private int m_lowWaterMark = -1;
    private TrimJob m_trimJob;
    /**
     * Guards m_insertLines, which insertLine may fill from other threads while
     * processLineInsertions drains it.
     */
    private Object m_lock  = new Object();
    Object m_updatingDoc = new Object(); // guards document updates against concurrent doProcessText calls
    IDocument m_doc;
    IDLConsoleViewer m_viewer;
    IDLConsoleDocumentListener m_listener;
    IConsoleStyleProvider m_styleProvider;
    protected IDLConsoleSelection m_ps;
    IDLConsolePrompt m_prompt;
    private ArrayList<String> m_insertLines =  new ArrayList<String>();
    /**
     * Holds the typed command saved by removeInvitation until appendInvitation writes it back and
     * empties it.
     */
    StringBuilder m_cmdLineBuffer = new StringBuilder();
    private List<IConsoleLineTracker> m_consoleLineTrackers;
    private Color m_busyColor = null;
    /**
     * Set by addReturnAndPrompt and consumed by the next doProcessText pass.
     */
    boolean m_bDoAddReturnAndPrompt = false;
    /**
     * Caret distance into the command line, captured before the prompt is removed and reapplied
     * when the caret is restored.
     */
    int m_offsetIntoCommandLine = 0;
    private boolean m_bChangedWaterMarks= false;
    private String m_newPromptString= null;
    boolean m_first = true; // have we processed text since the creation of QueueProcessingJob
    
    /**
     * Acts as the write column within the last document line for the overwrite logic in addNewText
     * and addNewLine; it carries over between calls when output ends mid-line.
     */
    private int m_previousLineOffset = 0; // > 0 when last inserted string does not end with a linefeed

    /**
     * This is the helper class which actually updates the document
     */
    QueueProcessingJob(IDocument doc,
                       IDLConsoleViewer viewer,
                       List<IConsoleLineTracker> trackers,
                       IDLConsolePrompt prompt)
    {
        m_doc = doc;
        m_viewer = viewer;
        m_styleProvider = m_viewer.getStyleProvider();
        m_listener = m_viewer.getListener();
        m_ps = new IDLConsoleSelection(m_doc,0);
        m_consoleLineTrackers = trackers;
        m_prompt = prompt;

        // The trim job is bound to the same document that this object writes into.
        m_trimJob = new TrimJob(m_doc);
    }
    public void insertLine(String line)
    {
        synchronized(m_lock)
        {
            m_insertLines.add(line);
        }
    }
    /**
     * Leaves the old prompt and command in place as plain output, restyling the prompt with the
     * STDOUT style, then appends the listener's delimiter so later output starts on a fresh line.
     * The flag is cleared even if a BadLocationException is swallowed.
     */
    protected void doAddReturn()
    {
        try
        {
            String prompt = m_viewer.getPromptString();
            int currentPromptLength = prompt.length();
            //  current prompt offset into the document
            int currentPromptOffset = m_viewer.getCommandLineOffset() - currentPromptLength;            
            setStyleRange(prompt, currentPromptOffset, ConsoleTextType.STDOUT);
            
            int offset = m_doc.getLength();
            m_doc.replace(offset, 0, m_listener.getDelimeter());
            m_previousLineOffset = 0;
            setStyleRange(m_listener.getDelimeter(), offset, ConsoleTextType.STDOUT);
            
        }
        catch (BadLocationException e)
        {
        }
        m_bDoAddReturnAndPrompt = false;
    }
    public void addReturnAndPrompt()
    {
        m_bDoAddReturnAndPrompt = true;
    }
    /**
     * Empties both the document and the partitioner's ranges so no stale styles remain, then
     * writes a fresh prompt with the caret at the end.
     */
    public void clear()
    {
    	m_previousLineOffset = 0;
        m_doc.set("");
        ((IDLConsolePartitioner) m_viewer.getConsole().getPartitioner()).clear();
        m_offsetIntoCommandLine = 0;
        appendInvitation(false);
        setCaretOffset(m_doc.getLength(), true);
    }
    /**
     * Only the first queued line is taken per call. It is inserted at the caret, the caret is
     * moved past it, and it is colored as user input. If more lines remain, another process() pass
     * is posted with asyncExec. Each pass removes and re-adds the prompt before returning here, so
     * the queue drains one line per UI event.
     */
    void processLineInsertions()
    {
        synchronized(m_lock)
        {
            if (m_insertLines.size() == 0)
            {
                return;
            }
            String line  = m_insertLines.remove(0);
            m_listener.stopDisconnected();

            try
            {
                int offset = m_viewer.getCaretOffset();
                m_doc.replace(offset, 0, line);                
                m_viewer.setCaretOffset(offset + line.length(), false);
                colorUserText(offset, line);
            }
            catch (BadLocationException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs in finally so the listener is restarted even when the insertion fails.
                m_listener.startDisconnected();
            }
            if (m_insertLines.size() > 0)
            {
                PlatformUI.getWorkbench().getDisplay().asyncExec(
                    new Runnable()
                    {
                        public void run()
                        {
                            process();
                        }
                    });
            }
        }
    }
    /**
     * Styles the text only when the viewer has no presentation reconciler; otherwise this does
     * nothing.
     */
    public void colorUserText(int offset, String content)
    {
        IPresentationReconciler reconciler = m_viewer.getConfigure().getPresentationReconciler(m_viewer);
        if (reconciler == null)
        {
            ScriptStyleRange style = m_viewer.getStyleProvider().createUserInputStyle(content, offset);
            addToPartitioner(style);
            m_viewer.getTextWidget().setStyleRange(style);
        }
    }
    /**
     * This starts it all
     *
     */
    void process()
    {
        // Empty text still runs a full pass: prompt removal and re-adding, queued insertions, and
        // the first-pass recolor.
        processText("", ConsoleTextType.STDOUT);
    }

    /**
     * Process text to add to the console
     *
     * @param textToAdd the text to add to the console document
     */
    void processText(final String textToAdd, final ConsoleTextType textType)
    {
        try
        {
            // Runs inline on the UI thread; other threads block in syncExec until the pass
            // completes.
            if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread())
            {
                doProcessText(textToAdd, textType);
            }
            else
            {
                PlatformUI.getWorkbench().getDisplay().syncExec(
                    new Runnable()
                    {
                        public void run()
                        {
                            doProcessText(textToAdd, textType);
                        }
                    });
            }
        }
        catch (SWTException e)
        {
            // Only a disposed widget is tolerated, since the console may be closing; every other
            // SWT error is rethrown.
            if (e.code != SWT.ERROR_WIDGET_DISPOSED)
            {
                throw e;
            }
        }
    }
    
    /**
     * The write starts at the last line's start plus m_previousLineOffset and replaces at most as
     * many existing characters as the new text has, so output overwrites rather than inserts. For
     * example, with last line "xyz", column 0 and new text "12\n", the line becomes "12z" and the
     * linefeed is appended after it. Keeping the linefeed in the replacement would instead have
     * given "12\n" and lost the "z".
     */
    void addNewText(String newTextIn, ConsoleTextType textType) {
    	try {
    		String newText = newTextIn;
    		int offset = m_doc.getLength();
    		int lineOffset = m_doc.getLineOffset(m_doc.getLineOfOffset(offset))+m_previousLineOffset;
    		m_previousLineOffset=0;
    		boolean addLinefeedAtEnd = (lineOffset!=offset && newTextIn.endsWith("\n"));
    		if (addLinefeedAtEnd) 
    			newText = newText.substring(0, newText.length()-1);
    		int length = Math.min(m_doc.getLength()-lineOffset, newText.length());
    		m_doc.replace(lineOffset, length, newText);
    		setStyleRange(newText, lineOffset, textType); 
    		if (addLinefeedAtEnd) 
    			m_doc.replace(m_doc.getLength(), 0, "\n");
    	} catch (BadLocationException e) {
    		IDLConsoleViewer.log(e);
    	}    	
    }
    
    void addNewLine(String newLine, ConsoleTextType textType, boolean hasLF) {
    	try {
    		// Fast path: with no carriage return or backspace, the line is plain overwrite text
    		// and goes straight to addNewText.
    		if (newLine.indexOf('\r')<0 && newLine.indexOf('\b')<0) {
    			if (hasLF) 
    				addNewText(newLine+"\n", textType);
    			else
    				addNewText(newLine, textType);
    			return;
    		}
    		int offset = m_doc.getLength();
    		int lineOffset = m_doc.getLineOffset(m_doc.getLineOfOffset(offset));
    		String currentLine = m_doc.get(lineOffset, offset-lineOffset);
    		// Sized so the write column can never run past the array, even if every character of
    		// newLine advances it.
    		char [] chars=new char[currentLine.length()+newLine.length()+1];
    		for (int i=0; i<currentLine.length(); i++)
    			chars[i]=currentLine.charAt(i);
    		int maxlen = currentLine.length();
    		// Simulates a terminal cursor: CR returns to column 0, backspace steps back one column
    		// but not below 0, and any other char overwrites at the column. maxlen keeps the
    		// longest extent, so text after the cursor survives. For example, an empty line and
    		// "abc\rX" give "Xbc".
    		for (int index=0; index<newLine.length(); index++) {
    			char c = newLine.charAt(index);
    			if (c=='\r') {
    				m_previousLineOffset=0;
    			} else if (c=='\b') {
    				m_previousLineOffset = Math.max(m_previousLineOffset-1, 0);
    			} else {
    				chars[m_previousLineOffset] = c;
    				m_previousLineOffset++;
    			}
    			maxlen = Math.max(maxlen, m_previousLineOffset);
    		}
    		String newText= new String(chars, 0, maxlen);
    		// A linefeed ends the line, so the column restarts at 0. Without one, the column is
    		// kept so the next chunk continues mid-line.
    		if (hasLF) {
    			newText =newText+"\n";
    			m_previousLineOffset=0;
    		}
    		int length = Math.min(m_doc.getLength()-lineOffset, newText.length());
    		m_doc.replace(lineOffset, length, newText);
    		setStyleRange(newText, lineOffset, textType);
    	} catch (BadLocationException e) {
    		IDLConsoleViewer.log(e);
    	}
    }

    void doProcessText(String textToAdd, ConsoleTextType textType)
    {
        synchronized (m_updatingDoc) {

        	// Paired with stopDisconnected in finally so the listener is restored even if an
        	// update throws.
        	m_listener.startDisconnected();

        	try
        	{
        		if (m_bDoAddReturnAndPrompt)
        		{
        			doAddReturn();
        			m_offsetIntoCommandLine = 0;  // zero out the caret position within the next command line
        		}
        		else
        		{
        			// in case there is an invitation (there should be)
        			// remove it make the new caret offsetInto the next command line where it was before
        			removeInvitation();
        		}
        		if (textToAdd != null && textToAdd.length() > 0)
        		{
        			// normalize CRLF line endings to LF
        			String textToAdd1 = textToAdd.replace("\r\n", "\n");
        			if ((textToAdd1.indexOf('\r')>=0) || (textToAdd1.indexOf('\b')>=0)) {
        				textToAdd1 = textToAdd1.replaceAll("\\x1b\\[[0-9;]*m", ""); // remove ANSI color escapes
        				// split drops a trailing empty piece, so hasLinefeedAtEnd restores the
        				// final linefeed. For example, "a\rb\n" yields one piece ["a\rb"], which
        				// is written with hasLF true.
        				String [] lines = textToAdd1.split("\n");
        				boolean hasLinefeedAtEnd= (textToAdd1.endsWith("\n"));
        				for (int line=0;line<lines.length;line++) {
        					boolean hasLF =line<lines.length-1 || hasLinefeedAtEnd;
        					addNewLine(lines[line], textType, hasLF);
        				}
        			} else {
        				addNewText(textToAdd1, textType);
        			}

        			// Trimming is checked only when text was actually added.
        			checkBufferSize();
        		}
        		// whether or not we inserted text, 
        		// put back the invitation
        		appendInvitation(false);
        	}
        	finally
        	{
        		m_listener.stopDisconnected();
        	}
        	// Runs after disconnected mode is stopped and the prompt is back, so the user line
        	// lands on the command line.
        	processLineInsertions();
        	// The first pass replays every recorded style range onto the widget once.
        	if (m_first) {
        		reColor();
        		m_first=false;
        	}
        }
    }

    //
    // Since the text hasn't been processed, it all might get the default eclipse color
    /**
     * Reassign the console styles.
     *
     */
	void reColor()
    {
    	// Returns early when there is no live widget, since the style ranges could not be applied.
    	if (m_viewer==null || m_viewer.getTextWidget()==null || m_viewer.getTextWidget().getDisplay()==null
            || m_viewer.getTextWidget().isDisposed()) return;
        IDLConsolePartitioner p = (IDLConsolePartitioner) m_viewer.getConsole().getPartitioner();
        ScriptStyleRange[] ranges = p.getStyleRanges(0,m_doc.getLength());
        
        for (ScriptStyleRange scriptStyle : ranges) {
        	 m_viewer.getTextWidget().setStyleRange(scriptStyle);
        }
    }
    /**
     * Applies the marks right away, so lowering them can trim the document without waiting for new
     * output.
     */
    public void setWaterMarks(int lowWaterMark, int highWaterMark)
    {
        m_lowWaterMark = lowWaterMark;
        m_highWaterMark = highWaterMark;
        m_bChangedWaterMarks = true;
        checkBufferSize();
    }
    void checkBufferSize()
    {
    	if (m_bChangedWaterMarks )
    	{
    		m_bChangedWaterMarks = false;
    	}
        // When the length passes the high mark, the trim job gets length minus the low mark. For
        // example, a 12000-char document with marks 8000 and 10000 gives offset 4000.
        if (m_doc != null && m_highWaterMark > 0)
        {
            int length  = m_doc.getLength();
            if (length > m_highWaterMark)
            {
                m_trimJob.setOffset(length - m_lowWaterMark);
                m_trimJob.execute();
            }
        }
    }
    /**
     * Reports everything from start to the end of the document as one appended region to each
     * tracker; tracker failures are logged, not thrown.
     */
    protected void notifyLineTrackers(int start)
    {
    	try{
    		Region region = new Region(start, m_doc.getLength() - start);
    		for (IConsoleLineTracker lineTracker : m_consoleLineTrackers)
    		{
    			lineTracker.lineAppended(region);
    		}
    	}catch(Exception e){
    		IDLConsoleViewer.log(e);
    	}
    }
    /**
     * Set the new style range
     *
     * @param content the new text
     * @param offset the offset into the document to add the text
     * @param contentType the content type of the key by which to color the text
     */
    protected void setStyleRange(String content, int offset, ConsoleTextType contentType)
    {
        try
        {
            ScriptStyleRange style = null;
            // Types other than STDOUT and STDERR all get the command-echo style.
            if ( contentType == ConsoleTextType.STDOUT ){
                style = m_styleProvider.createInterpreterOutputStyle(content, offset);
            } else if ( contentType == ConsoleTextType.STDERR ){
                style = m_styleProvider.createInterpreterErrorStyle(content, offset);                
            } else {
               style = m_styleProvider.createCommandEchoStyle(content, offset);				
            }
            StyledText text = m_viewer.getTextWidget();
            // The range is recorded in the partitioner and widget, and trackers and view
            // activation run, only when the widget exists; any exception is swallowed.
            if (text != null)
            {
                addToPartitioner(style);
                text.setStyleRange(style);
                notifyLineTrackers(offset);
                showViewerIfNeeded(contentType);
            }
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Reads the Debug UI console preferences: the open-on-output flag covers STDOUT and
     * COMMAND_ECHO, and the open-on-error flag covers STDERR. Nothing happens while the widget is
     * already visible.
     */
    private void showViewerIfNeeded(ConsoleTextType contentType) {
        boolean isVisible = m_viewer.getTextWidget().isVisible();
        if (isVisible)
        {
            return;
        }
        
        IPreferenceStore store = DebugUIPlugin.getDefault().getPreferenceStore();
        boolean activateOnOut = store.getBoolean("DEBUG.consoleOpenOnOut");
        if (activateOnOut && contentType == ConsoleTextType.STDOUT) {
        	m_viewer.getConsole().getPage().activate();
        } else if (activateOnOut && contentType == ConsoleTextType.COMMAND_ECHO) {
        	m_viewer.getConsole().getPage().activate();
        } else {
	        boolean activateOnErr = store.getBoolean("DEBUG.consoleOpenOnErr");
	        if (activateOnErr && contentType == ConsoleTextType.STDERR)
	        {
	        	m_viewer.getConsole().getPage().activate();
	        }
        }
    }

    /**
     * Ranges are kept only when the document's partitioner is an IDLConsolePartitioner; any other
     * partitioner ignores them.
     */
    public void addToPartitioner(ScriptStyleRange style)
    {
        IDocumentPartitioner partitioner = m_doc.getDocumentPartitioner();
        if (partitioner instanceof IDLConsolePartitioner)
        {
            IDLConsolePartitioner scriptConsolePartitioner  = (IDLConsolePartitioner)partitioner;
            scriptConsolePartitioner.addRange(style);
        }
    }
    /**
     * Show the caret just before the command line
     * and color it with the invitation style
     *
     * @param async whether to set the caret asynchronously
     */
    protected void appendInvitation(boolean async)
    {  
        int restoredCmdLength = 0;
        // A prompt queued by setNewPromptString takes effect here, exactly once.
        if (m_newPromptString!=null){
        	m_prompt.setNewPromptString(m_newPromptString);
        	m_newPromptString=null;
        }
        String promptStr  =  m_prompt.toString();
        try{
        	// Records the column where the prompt will start in the last line. This is nonzero
        	// when output ended without a linefeed.
        	m_prompt.setLineOffset(m_doc.getLength()-m_doc.getLineOffset(m_doc.getNumberOfLines()-1));
        }catch(BadLocationException x){
        	x.printStackTrace();
        }
        appendText(promptStr);
        colorInvitation();
        // restore any partial command line saved by removeInvitation
        if (m_cmdLineBuffer.length()>0)
        {
        	m_viewer.stopDisconnected();
        	appendText(m_cmdLineBuffer.toString());
        	restoredCmdLength=m_cmdLineBuffer.length();
        	m_cmdLineBuffer.setLength(0);
        }
        
        m_viewer.resetUndoRedo();
        revealEndOfDocument();
        // Caret goes back to where it was inside the restored command. For example, a document
        // length of 100 with a restored 5-char command and an offset of 2 gives caret 97.
        setCaretOffset(m_doc.getLength()-restoredCmdLength+m_offsetIntoCommandLine, async);
        m_viewer.updateBracketPainter();
    }
    /**
     * simple document append
     *
     * @param text what to append
     */
    protected void appendText(String text)
    {
        int endOffset = m_doc.getLength();
        try
        {
            m_doc.replace(endOffset, 0, text);
        }
        catch (BadLocationException e)
        {
            IDLConsoleViewer.log(e);
        }
    }

    /**
     * Remove prompt and any partial command line text.
     */
    protected void removeInvitation()
    {
        try
        {
            if (m_viewer == null ||
                m_viewer.getTextWidget() == null ||
                m_viewer.getTextWidget().isDisposed())
            {
                return;
            }
            // Clamped to 0 so a caret sitting in output before the command line restores to the
            // line's start.
            m_offsetIntoCommandLine = m_viewer.getCaretOffset() - m_viewer.getCommandLineOffset();
            // guard against a negative offset
            m_offsetIntoCommandLine = Math.max(0,m_offsetIntoCommandLine);
            int cmdLineLength = m_viewer.getCommandLineLength();
            if (cmdLineLength>0)
            {
                // The command is saved before the deletion below removes it together with the
                // prompt.
                m_cmdLineBuffer.append(m_viewer.getCommandLine());
            }

            int promptLength = m_prompt.getLength();
            int offset = m_viewer.getCommandLineOffset() - promptLength;
            int lengthToDelete = m_doc.getLength() - offset;
            // Deletes from the prompt's start to the end of the document, so nothing typed after
            // the prompt is left behind.
            m_doc.replace(offset,lengthToDelete,"");
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Color the command line invitation according to interpreter state
     *
     */
    protected void colorInvitation()
    {
    	// The prompt is drawn busy whenever the interpreter's state tracker reports it is not
    	// idle.
    	IInterpreterStateTracker stateMachine = IPS.proxy().getStateManager();
    	if (!stateMachine.isIdle())
        {
            busyInvitation();
        }
        else
        {
            normalInvitation();
        }
    }

	public void busyInvitation()
    {
        try
        {
            synchronized (m_updatingDoc) {
            
	            StyledText textWidget = m_viewer.getTextWidget();
	            if (textWidget == null)
	            {
	                return;
	            }
	            int offset = m_viewer.getCommandLineOffset() - m_prompt.getLength();
	            int lineOffset = m_doc.getLineOffset(m_doc.getLineOfOffset(offset));
	            ScriptStyleRange styleRange = m_styleProvider.createPromptStyle(m_prompt.toString(), offset);
	            Display display = textWidget.getDisplay();
	            // A prompt that does not start its line, because output ended mid-line, is drawn
	            // in the console background color. A prompt at the line start gets the grey busy
	            // color.
	            styleRange.foreground = (offset>lineOffset)?IDLConsole.getConsoleBackground():getBusyColor(display);
	            styleRange.fontStyle = SWT.ITALIC;
	            textWidget.setStyleRange(styleRange);
	            addToPartitioner(styleRange);
            }
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Created lazily on first use and reused, then disposed in finalize.
     */
    Color getBusyColor(Display display)
    {
        if (m_busyColor == null)
        {
            m_busyColor = new Color(display, 130, 130, 130);
        }
        return(m_busyColor);
    }
    public void finalize()
    {
        if (m_busyColor != null)
        {
            m_busyColor.dispose();
        }
    }
    public void normalInvitation()
    {
        try
        {
            synchronized (m_updatingDoc) {
            
	            StyledText textWidget = m_viewer.getTextWidget();
	            int offset = m_viewer.getCommandLineOffset() - m_prompt.getLength();
	            ScriptStyleRange styleRange = m_styleProvider.createPromptStyle(m_prompt.toString(), offset);
	            textWidget.setStyleRange(styleRange);
	            addToPartitioner(styleRange);
            }
        }
        catch (IllegalArgumentException iae)
        {
            // just don't assign the style range
        }
        catch (Exception e)
        {
        }
    }

    /**
     * scroll the console.
     *
     */
    void revealEndOfDocument()
    {
        m_viewer.revealEndOfDocument(true);
    }
    /**
     * wrapper for setCaretOffset
     *
     * @param offset1 caret offset into document w/o regard to the command line
     * @param async whether to force a scroll or make it asynchronous
     */
    private void setCaretOffset(final int offset1, boolean async)
    {
        m_viewer.setCaretOffset(offset1, async);
    }
    
    /**
     * Stores the prompt and runs a pass at once, so appendInvitation swaps it in when it re-adds
     * the prompt.
     */
    public void setNewPromptString(String newPrompt) {
		m_newPromptString = newPrompt;
		process();
	}
}
