package com.cyroro.idldt.proeditor.utils;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.dom.ISourceCodeReference;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.idldt.core.ips.debugmodel.IDLBreakpointManager;
import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IIDLBreakpoint;
import com.cyroro.idldt.core.ips.messages.javatoidl.JavaToIDLMessage;
import com.cyroro.idldt.internal.ui.NonExistentProEditorInput;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;
import com.cyroro.idldt.profiler.ProfilerStartAction;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.jdml.ips.IDLVariable;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Static helpers shared by the PRO editor and its rules. The one ProDOMFinder is created on first
 * use and kept for all later calls.
 */
public class ProEditorUtilities {
	private static ProDOMFinder pDOMfinder = null;

	/**
	 * findNodesByName searches the DOM for nodes that match the routine
	 * name. A name starting with "self->" is also looked up in the inherited
	 * classes if it is not found directly.
	 * 
	 * @param name
	 *            - Name to search for
	 * @param findFlags
	 *            - How do we search.
	 * @return IDOMNode[] null if not found or an array of nodes that match the
	 *         search name
	 */
	public static IDOMNode[] findNodesByName(String name, int findFlags) {

		if (pDOMfinder == null) {
			pDOMfinder = new ProDOMFinder();
		}
		boolean bSearchInheritedClasses = false;
		String searchName;
		// A "self->" prefix is dropped before the lookup, e.g. "self->Foo::Bar" is searched as
		// "Foo::Bar". The 6 is the length of that prefix.
		if (name.indexOf("self->") == 0) {
			searchName = name.substring(6);
			bSearchInheritedClasses = true;
		} else {
			searchName = name;
		}
		IDOMNode[] domNodes = pDOMfinder.findByName(searchName, findFlags);
		// The inherited-class fallback only runs for "self->" names with a "::" separator whose
		// direct lookup returned null.
		if (domNodes == null && bSearchInheritedClasses && searchName.indexOf("::") >= 0) {
			int j = searchName.indexOf("::");
			// Splits at the first "::", e.g. "Foo::Bar" gives class "Foo" and method "Bar".
			String className = searchName.substring(0, j);
			String methodName = searchName.substring(j + 2);
			domNodes = findMethodUsingInheritedClasses(className, methodName);
		}
		return domNodes;
	}

	/**
	 * Checks every direct superclass before recursing, so a match on a nearer level wins over a
	 * deeper one. Returns null when no class in the chain has the method.
	 */
	protected static IDOMNode[] findMethodUsingInheritedClasses(
			String className, String methodName) {
		IDOMNode[] domNodes = null;
		if (pDOMfinder == null) {
			pDOMfinder = new ProDOMFinder();
		}
		// first, find the super classes...
		String[] superClassNames = ProCompletionProcessor
				.getSuperClassNames(className);
		if (superClassNames == null || superClassNames.length == 0) {
			return null;
		}
		// now that we have the list of super classes, lets see if any of
		// them have the method we are interested in
		for (int i = 0; i < superClassNames.length; i++) {
			// Always searches with flags 0, whatever flags the original caller passed.
			domNodes = pDOMfinder.findByName(
					superClassNames[i] + "::" + methodName, 0);
			if (domNodes != null) {
				return domNodes;
			}
		}
		// if we did not return at the above loop, we still do not have the
		// method. Check the superClasses of the superClasses ...
		for (int i = 0; i < superClassNames.length; i++) {
			domNodes = findMethodUsingInheritedClasses(superClassNames[i],
					methodName);
			if (domNodes != null) {
				return domNodes;
			}
		}
		return domNodes;
	}

	/**
	 * getEditorsText
	 * 
	 * Called to obtain the contents of the editor as a string.
	 * 
	 * @param editor
	 *            - The editor part, expected to be a PRO Editor
	 * 
	 * @see ProEditor
	 * 
	 * @return String - Contents of the editor, null if it is not a PRO Editor
	 */
	public static String getEditorsText(IEditorPart editor) {

		// Stays null for any editor that is not a ProEditor.
		String editorText = null;

		if (editor instanceof ProEditor) {
			ProEditor proEditor = (ProEditor) editor;
			IEditorInput input = proEditor.getEditorInput();
			IDocumentProvider docProvider = proEditor.getDocumentProvider();
			IDocument doc = docProvider.getDocument(input);

			editorText = doc.get();
		}

		return editorText;
	}

	/**
	 * findFileByRoutine will locate a given routine name in the IDL Virtual
	 * Machine and return the fully qualified filepath.
	 * 
	 * @param routine
	 *            Name of routine to find.
	 * @return String Fully qualified path, null if not found.
	 */
	public static String findFileByRoutine(String routine) {
		// Names that fail the identifier check never reach the IDL command built in process().
		if (!ProWordDetector.isIDLIdentifier(routine))
			return null;
		IIPSProxy idl = IPS.proxy();
		// Returns at once when IDL is busy instead of queueing behind other work.
		if (!idl.isIDLAvailable())
			return null;

		FindFileByRoutine c = new FindFileByRoutine(routine);
		IPS.commands().queueCommand(c);

		// Polls every 100 ms with no time limit, blocking the caller until IDL reports available
		// again. An interrupt stops the wait and returns whatever result is set so far, possibly
		// null.
		while (!idl.isIDLAvailable()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		// Null if the queued command has not run.
		return c.getResult();
	}

	/**
	 * Queued IDL command whose process() runs the lookup and stores the answer in _result.
	 */
	private static class FindFileByRoutine extends JavaToIDLMessage {
		String _result = null;
		String _routine;
		/**
		 * When the profiler is running, the lookup is joined with '&' between a profiler clear and
		 * a profiler restart.
		 */
		final String CMD_STOP_PROFILER = "Profiler,/SYSTEM,/CLEAR & ";
		final String CMD_RESTART_PROFILER = " & Profiler,/SYSTEM";

		public FindFileByRoutine(String routine) {
			_routine = routine;
		}

		/*
		 * @see com.cyroro.idldt.core.ips.messages.
		 * javatoidl.JavaToIDLMessage#process()
		 */
		public void process() {
			// DEFSYSV first creates the system variable with an empty string so the assignment
			// that follows has a target. The result travels back through that variable.
			String cmd = "DEFSYSV, '!IDLDT_TempString', '' & !IDLDT_TempString = "
					+ "Routine_Filepath('" + _routine + "',/EITHER)";
			if (ProfilerStartAction.isRunning)
				cmd = CMD_STOP_PROFILER + cmd + CMD_RESTART_PROFILER;

			IPS_Access.get().IPS_ExecuteString(cmd, true, false, true);

			// sync the variable so we can use it
			IDLVariable var = IPS.commands().getIDLVariable(
					"!IDLDT_TempString");
			// The result is read back from the synced system variable, not from the executed
			// string.
			_result = var.getString();

		}

		public String getResult() {
			return _result;
		}
	}

	/**
	 * Opens a Pro Editor with the code for a given procedure or function name.
	 * If found, then the cursor is positioned at that name.
	 * <p>
	 * May freeze the UI if Pro is busy, asking it to find the file that the
	 * procedure or function name belongs to.
	 * 
	 * @param routine
	 *            String The routine name to search for
	 * @return boolean True if found, otherwise false.
	 */
	public static boolean openEditorToIDLName(String routine) {
		String filename = findFileByRoutine(routine);
		if (filename == null)
			return false;

		// we'll read in the file, but only to find out where the name
		// exists, we don't want to add this to the DOM necessarily.
		FileInputStream fis = null;

		try {
			// A missing file gives false rather than an exception.
			fis = new FileInputStream(filename);
		} catch (FileNotFoundException e1) {
			return false;
		}

		String contents = null;
		try {
			// The buffer is sized by available(), and readFully then needs exactly that many
			// bytes.
			byte[] buf = new byte[fis.available()];
			DataInputStream dis = new DataInputStream(fis);
			dis.readFully(buf);
			dis.close();
			fis.close();
			// Decodes with the platform default charset, unlike getCharCount and getOffsetAtLine,
			// which read UTF-8.
			contents = new String(buf);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Parsed only to locate the name; temporaryParseString keeps this file out of the shared
		// DOM.
		IIDLCompilationUnit cu = IDLDOMManager.temporaryParseString(contents);
		IDOMNode node = cu.getChildOfTypeAndName(5, routine);
		// No editor is opened unless the routine is found in the parsed file.
		if (node == null)
			return false;

		// now we can switch to the IDL Editor, knowing that the name
		// exists in the file.
		// then highlight the name, can't highlight the entire proc, or
		// function.
		IEditorPart editor = openNativeFileInEditor(filename);
		// Returns true even if the editor failed to open; showNodeInEditor then does nothing.
		showNodeInEditor(editor, node);

		return true;
	}

	/**
	 * Opens an IDL Editor to the source DOM Node. A workspace resource is used
	 * when available, otherwise the native file path is used.
	 * @param node IDOMNode is the structure in the foreground IDL DOM
	 */
	public static void openEditorToNode(IDOMNode node) {
		// Only compilation units and their members carry a file, so other nodes are ignored.
		if (!(node instanceof IIDLCompilationUnit)
				&& !(node instanceof IIDLCUMember))
			return;

		IIDLCompilationUnit cu = (node instanceof IIDLCUMember) ? ((IIDLCUMember) node)
				.getCompilationUnit()
				: (IIDLCompilationUnit) node;
		IDOMFile domFile = cu.getDOMFile();
		IEditorPart editor = null;
		// Workspace resources open through a FileEditorInput; everything else opens by canonical
		// native path.
		if (cu.isResource()) {
			IFile f = domFile.getResource();
			IEditorInput input = new FileEditorInput(f);
			editor = IDLEditorUtilities.openEditor(input,
					UIPlugin.ID_PRO_EDITOR);
		} else {
			String p = domFile.getCanonicalPath();
			editor = openNativeFileInEditor(p);
		}
		showNodeInEditor(editor, node);

	}

	/**
	 * getCharCount returns a count of the number of characters in the given
	 * file
	 * 
	 * @param fullPath
	 *            The files full path
	 * @return int The number of characters in the file, 0 if there are none or
	 *         there is a problem.
	 */
	public static int getCharCount(String fullPath) {
		// Counts decoded characters, not bytes. Worked example: for a 3-character file, reads give
		// 3 chars and then -1, so count is 4, minus 1 gives 3. An empty file gives 0.
		int c = 0, count = 0;

		InputStream input = null;
		try {
			input = new FileInputStream(new File(fullPath));
		} catch (FileNotFoundException e2) {
			return 0;
		}
		InputStreamReader read = null;

		try {
			read = new InputStreamReader(input, "UTF8");
		} catch (UnsupportedEncodingException e1) {
			// Without UTF-8 support the platform default charset is used.
			read = new InputStreamReader(input);
		}
		BufferedReader buffReader = new BufferedReader(read);

		try {
			do {
				c = buffReader.read();
				count++;
			} while (c >= 0);
		} catch (IOException e) {
			// return which ever number we've reached
		}

		// before the end of file is read, we will have
		// counted the count + the -1 value for EOF. Subtract 1
		// to make the count accurate.
		if (c < 0)
			count--;

		try {
			buffReader.close();
		} catch (IOException ee) {
		}

		return count;
	}

	/**
	 * getAnnotationsAtLine returns all of the annotations which appear at the
	 * given line.
	 * 
	 * @param editorPart
	 *            IEditorPart The active editor.
	 * @param n
	 *            int The line number
	 * @return Annotation[] The annotations found, cannot return null. Will
	 *         return an empty array.
	 */
	public static Annotation[] getAnnotationsAtLine(IEditorPart editorPart,
			int n) {
		Vector<Annotation> v = new Vector<Annotation>(16);

		try {
			// Any failure here, such as a bad line number or an editor without a ProEditor
			// adapter, is printed and yields the annotations collected so far.
			ProEditor proEditor = editorPart
					.getAdapter(ProEditor.class);
			IEditorInput editorInput = editorPart.getEditorInput();
			IDocumentProvider docProvider = proEditor.getDocumentProvider();
			IDocument doc = docProvider.getDocument(editorInput);
			IRegion region = doc.getLineInformation(n);
			int offset = region.getOffset();

			IAnnotationModel model = docProvider
					.getAnnotationModel(editorInput);

			// Just iterate over the Annotations looking for a match
			// on the start offset of the current line.
			for (Iterator e = model.getAnnotationIterator(); e.hasNext();) {
				Annotation a = (Annotation) e.next();
				Position p = model.getPosition(a);
				if (p != null) {
					// Only annotations that start exactly at the line's first offset count. One
					// that starts mid-line is not returned.
					if (p.getOffset() == offset) {
						v.add(a);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Never returns null.
		if (v.size() == 0) {
			return new Annotation[0];
		} else {
			return v.toArray(new Annotation[v.size()]);
		}
	}

	/**
	 * getLineAsString returns the contents of the given line as a string.
	 * 
	 * @param editorPart
	 *            IEditorPart The active part
	 * @param n
	 *            int The line number
	 * @return String The contents of the given line, null if there is a
	 *         document problem.
	 */
	public static String getLineAsString(IEditorPart editorPart, int n) {
		String s = null;
		if (editorPart != null) {
			try {
				ProEditor proEditor = editorPart
						.getAdapter(ProEditor.class);
				IEditorInput editorInput = editorPart.getEditorInput();
				IDocumentProvider docProvider = proEditor.getDocumentProvider();
				IDocument doc = docProvider.getDocument(editorInput);
				// Lines are 0-based, and the region excludes the line delimiter, so the result has
				// no trailing newline.
				IRegion region = doc.getLineInformation(n);
				int offset = region.getOffset();
				int length = region.getLength();
				s = doc.get(offset, length);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	/**
	 * 
	 * getOffsetAtLine returns the character offset within the given file for
	 * the start of the line index. This is a 0 based index.
	 * 
	 * @param fullPath
	 *            The files full path
	 * @param lineIndex
	 *            The line to find the character offset for
	 * 
	 * @return int The character offset location at the requested line. Returns 0
	 *         if there is a problem reading the file or it doesn't exist.
	 */
	public static int getOffsetAtLine(String fullPath, int lineIndex) {

		// Counts characters, not bytes. A line ends on LF, on CR followed by LF, or at EOF. Worked
		// example: for "ab\r\ncd" and lineIndex 1, the reads are a, b, \r, \n, giving offset 4,
		// the index of 'c'. lineIndex 0 returns 0 without reading.
		int c, offset = 0, currentLine = 0;
		boolean sawCR = false;

		InputStream input = null;
		try {
			input = new FileInputStream(new File(fullPath));
		} catch (FileNotFoundException e2) {
			return 0;
		}
		InputStreamReader read = null;

		try {
			read = new InputStreamReader(input, "UTF8");
		} catch (UnsupportedEncodingException e1) {
			read = new InputStreamReader(input);
		}
		BufferedReader buffReader = new BufferedReader(read);

		try {
			while (currentLine < lineIndex) {
				c = buffReader.read();
				// A line ends on LF, on the character after a CR,
				// or at EOF.
				if (sawCR || (c == 10) || (c == -1)) {
					sawCR = false;
					currentLine++;
				} else if (c == 13) {
					sawCR = true;
				}

				offset++;
			}
		} catch (IOException e) {
			// return which ever number we've reached
		}

		try {
			buffReader.close();
		} catch (IOException ee) {
		}

		return offset;

	}

	/**
	 * openNativeFileInEditor will open an IEditorPart for display in the UI.
	 * 
	 * @param fullPath
	 *            String path of a native file
	 * @return IEditorPart the opened UI Editor or null if there is a problem
	 */
	public static IEditorPart openNativeFileInEditor(String fullPath) {
		return IDLEditorUtilities.openNativeFileInEditor(fullPath,
				UIPlugin.ID_PRO_EDITOR);
	}

	/**
	 * transferBreakpoints will change the breakpoint association from the source
	 * IEditorInput to the dest IEditorInput.
	 * @param srcInput IEditorInput is the original source and must be a NonExistentProEditorInput
	 * @param destInput IEditorInput is the new source for all breakpoints, and it is assumed
	 * that it is the new associated file with the src.
	 */
	public static void transferBreakpoints(IEditorInput srcInput, IEditorInput destInput) {

		// Only sources of type NonExistentProEditorInput are handled; any other input is a no-op.
		if (!(srcInput instanceof NonExistentProEditorInput))
			return;

		NonExistentProEditorInput non = (NonExistentProEditorInput) srcInput;
		IPath p = non.getPath(non);
		String s = p.toOSString();
		IIDLBreakpoint[] breakpoints = IDLBreakpointManager
				.getAllFromFile(s);
		if (breakpoints.length == 0)
			return;

		// the file which has the same name at the destination.
		Object f = IDLEditorUtilities.getEditorsFile(destInput);
		if (f instanceof File) {
			try {
				s = ((File) f).getCanonicalPath();
				p = new Path(s);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (f instanceof IFile) {
			IPath loc = ((IFile) f).getLocation();
			if (loc == null)
				return;
			p = loc;
		} else
			return;

		IBreakpointManager bpm = IDLBreakpointManager.getBreakpointManager();
		for (int i = 0; i < breakpoints.length; i++) {
			IIDLBreakpoint bp = breakpoints[i];

			// remove and re-add each breakpoint at the new location.
			int line = bp.getLine();
			int offset = bp.getDOMOffset();
			try {
				// Passing true also deletes the old breakpoint's marker. A failure is only
				// printed, and the loop goes on with the next breakpoint.
				bpm.removeBreakpoint(bp, true);
				bpm.addBreakpoint(new IDLExternalLineBreakpoint(p, line, offset));

			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * CU members highlight only their name range. Other source references highlight their whole
	 * source range. A null node or editor, or no range, does nothing.
	 */
	private static void showNodeInEditor(IEditorPart editor, IDOMNode node) {
		if (node == null || editor == null)
			return;

		ISourceCodeRange range = null;
		if (node instanceof IIDLCUMember)
			range = ((IIDLCUMember) node).getNameRange();
		else if (node instanceof ISourceCodeReference)
			range = ((ISourceCodeReference) node).getSourceRange();

		if (range != null) {
			IDLEditorUtilities.highlightEditorArea(editor, range);
		}

	}
	
	/**
	 * refreshEditors will cause any opened PRO Editor to refresh. Nothing will
	 * happen if there is no PRO Editor opened.
	 */
	public static void refreshEditors() {
		IEditorPart[] editors = IDLEditorUtilities.getEditors();

		for (int i = 0; i < editors.length; i++) {
			if (editors[i] instanceof ProEditor) {
				((ProEditor) editors[i]).refresh();
			}
		}
	}

}
