package com.cyroro.idldt.macros;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Class to implement the action done when a macro menu item is selected.
 * 
 */
public class MacroAction extends Action implements ISelectionListener {
	
	/** Constant used for line separator. */
	private static final String LINE_SEP = System.getProperty("line.separator");
	
	/** Active workbench window. */
	private IWorkbenchWindow _window;
	
	/** TreeSelection if set for this menu item. */
	private TreeSelection _treeSelection;
	
	/** TextSelection if set for this menu item. */
	private ITextSelection _selection;
	
	/** Command string for this menu item. */
	private String _command;
	
	/** Silent flag for this action. */
	private boolean _silent;
	
	private MacroItem _item;

	
	/**
	 * Constructor.
	 * 
	 * @param item The macro item to associate with the action.
	 */
	public MacroAction(final MacroItem item) {
		super(item.getActionLabel());
		// The window is captured once. Later window changes are not followed.
		_window = UIPlugin.getActiveWorkbenchWindow();
		_silent = false;
		_item = item;
		// setCommand() uses _window to register the listener, so it must run after _window is set.
		if (item.getCommand() != null) setCommand(item.getCommand());
	}

	public boolean isInToolBar() {
		return _item.isInToolbar();
	}
	
	/**
	 * Callback when the selection is changed.  Only TreeSelection and 
	 * ITextSelection are supported.
	 * 
	 * @param part The workbench part.
	 * @param selection The selection.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Get the selection if it is a text or tree selection.
		if (selection instanceof TreeSelection) {
			// The last tree and text selections are kept independently, so a new tree selection
			// leaves the text selection in place.
			_treeSelection = (TreeSelection)selection;
		}
		else if (selection instanceof ITextSelection) {
			_selection = (ITextSelection)selection;
		}
		
	}
	
	
	/**
	 * Returns the current active editor, or <code>null</code>.
	 * 
	 * @return Active editor, or <code>null</code>.
	 */
	private IEditorPart getActiveEditor() {
		if (_window == null) {
			return null;
		}
		
		IWorkbenchPage page = _window.getActivePage();
		if (page == null) {
			return null;
		}
		
		return page.getActiveEditor();
	}
	
	/**
	 * Returns the absolute path of the active editor's input.
	 * 
	 * @return Path of active editor, empty if none
	 */
	private IPath editorPath() {
		IEditorPart edit = getActiveEditor();
		if (edit == null) {
			return new Path("");
		}

		// Get the input for the editor.
		IEditorInput input = edit.getEditorInput();
		IPath path = WorkspaceUtilities.getEditorsAbsolutePath(input);
		// A null path becomes an empty Path, so the tag code can call path methods without null
		// checks.
		return path == null ? new Path("") : path;
	}

	/**
	 * Returns the line number containing the editor caret, or the line
	 * after the end of the current editor selection.
	 * 
	 * @return The line number in the current editor containing the caret.
	 */
	private int getLineOfCaret() {
		IEditorPart edit = getActiveEditor();
		if (edit == null) {
			return 0;
		}
		ITextEditor editor = edit.getAdapter(ITextEditor.class);
		if (editor == null) {
			return 0;
		}

		// Get the input for the editor
		IEditorInput input = edit.getEditorInput();

		// Get the line containing the caret.
		IDocument doc = editor.getDocumentProvider().getDocument(input);
		// A ProEditor reports the zero-based line of the caret itself, not the line after the
		// selection.
		if (editor instanceof ProEditor) {
			int offset = ((ProEditor)editor).getCaretOffset();
			try {
				return doc.getLineOfOffset(offset);
			} catch (BadLocationException e) {
				// Should not be a bad location, so just return 0 if it happens
				e.printStackTrace();
			}
			return 0;
		}
		
		// Other editors report the line after the end of the selection. getEndLine() is
		// zero-based, so a selection ending on the first line gives 1.
		ITextSelection ts = (ITextSelection)editor.getSelectionProvider().getSelection();
		return ts.getEndLine() + 1;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		StringBuffer buffer = new StringBuffer();
		
		int i;
		char c;
		final int LEN = _command.length();
		
		for (i=0; i < LEN; ++i) {
			// Copy everything except % tags
			c = _command.charAt(i);
			// A '%' as the last character has no tag letter after it, so it is copied literally;
			// "print,5%" stays unchanged.
			if (c != '%' || i >= (LEN-1)) {
				buffer.append(c);
				continue;
			}

			// Process tags
			++i;
			// Tags are case-insensitive, so "%b" and "%B" both expand to the base name.
			c = Character.toUpperCase(_command.charAt(i));
			switch (c) {
				// "%%" yields one literal '%', so "a%%b" becomes "a%b".
				case '%': {
					// Return just single %
					buffer.append('%');
					break;
				}
				case 'B': {
					// Base name of current file
					buffer.append(editorPath().lastSegment());
					break;
				}
				case 'N': {
					// File name of current file without extension
					buffer.append(editorPath().removeFileExtension().lastSegment());
					break;
				}
				case 'F': {
					// Full path of current file
					buffer.append(editorPath().toOSString());
					break;
				}
				case 'P': {
					// Path of current file
					buffer.append(editorPath().removeLastSegments(1).addTrailingSeparator().toOSString());
					break;
				}
				case 'L': {
					// Line number of current file
					buffer.append(getLineOfCaret());
					break;
				}
				case 'S': {
					// Get the current selection if there is one.
					if (_selection != null && !_selection.isEmpty()) {
						String strSelection = _selection.getText();
						buffer.append(strSelection);
					}
					break;
				}
				case 'E': {
					// Get the list of files selected in Explorer
					if (_treeSelection == null || _treeSelection.isEmpty()) {
						break;
					}
					
					TreePath[] paths = _treeSelection.getPaths();
					for (int j = 0; j < paths.length; j++) {
						Object obj = paths[j].getLastSegment();
						if (obj instanceof IFile) {
							if (j>0) buffer.append(", ");
							IFile f = (IFile)obj;
							URI uri = f.getLocationURI(); 
							if (uri != null) {
								// The raw path is decoded so escapes such as %20 become spaces
								// before the File is built.
								final String name = URLDecoder.decode(uri.getRawPath());
								File tmp = new File(name);
								// Each file is quoted and joined with ", ", for example
								// '/w/a.pro', '/w/b.pro'; a path holding a ' is in "".
								char quote = name.indexOf('\'') >= 0 ? '"' : '\'';
								buffer.append(quote + tmp.getAbsolutePath() + quote);
							}
						}
					}
					break;
				}
				case '?': {
					// Returning here abandons the whole macro, so nothing is sent.
					if (_window == null) return;
					
					// Prompt the user for the parameters to be pasted.
					InputDialog dialog = new InputDialog(_window.getShell(), 
							Messages.IDLMacrosDialogTitle, Messages.IDLMacrosDialogText, null, null);
					
					// If "Cancel" was clicked, return without doing anything.
					if (dialog.open() != InputDialog.OK) {
						// Cancel aborts the entire command, not only this tag.
						return;
					}
					
					// Add string to buffer
					buffer.append(dialog.getValue());
					break;
				}
				// An unknown tag drops both the '%' and its letter, so "a%xb" becomes "ab".
				default: {
					// Unknown tags are dropped.
				}
			}
		}
		
		// Now send the command to IDL.
		// But not if it is empty.
		if (buffer.length() > 0) {
			
			// Ensure command has EOL terminator.
			if (buffer.charAt(buffer.length() - 1) != '\n') {
				buffer.append('\n');
			}
			
			// Break command into lines and send one line at a time to IPS.
			final String cmd = buffer.toString();
			// Each character of LINE_SEP is a delimiter and empty tokens are skipped. Blank lines
			// are never sent, so "a\n\nb" sends two lines.
			final StringTokenizer tok = new StringTokenizer(cmd, LINE_SEP);
			while (tok.hasMoreElements()) {
			    final String line = (String)tok.nextElement();
				IPS.proxy().sendTextLine(line, true, true);
			}
		}
		
	}

	/** 
	 * Returns the command for this action
	 * @return String representing IDL command
	 */
	public String getCommand() {
		return _command;
	}

	/**
	 * Sets the command for this action
	 * @param command string representing IDL command
	 */
	public void setCommand(String command) {
		_command = command;
		
		// Only commands that use %S or %E, in either case, register for selection updates. Other
		// macros never see selections.
		if ((_command.indexOf("%s")>=0) || (_command.indexOf("%S")>=0) || 
			(_command.indexOf("%e")>=0) || (_command.indexOf("%E")>=0)) {
			
			// With no active window at construction, no selections are tracked, and %S and %E
			// expand to nothing.
			if (_window != null) {
				_window.getSelectionService().addPostSelectionListener(this);			
			}			
		}
		
		setDescription(Messages.IDLMacrosCommand + " " + command);
		setToolTipText(command);
	}
	
	/**
	 * @return Returns the _silent.
	 */
	public boolean isSilent() {
		return _silent;
	}

	/**
	 * @param silent The silent to set.
	 */
	public void setSilent(boolean silent) {
		this._silent = silent;
	}

	public MacroItem getItem() {
		return _item;
	}
	
	
}
