package com.cyroro.idldt.ui;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Static helpers for opening, finding and highlighting editors, and for mapping editor inputs to
 * files and IDL compilation units.
 */
@SuppressWarnings("restriction")
public class IDLEditorUtilities {

    /**
     * A utility function to open and activate an editor, attached to a specific
     * input.
     * <p>
     * If the active editor is already associated with the same input, then
     * it is returned.
     * 
     * @param input
     *            the editor input
     */
    public static IEditorPart openEditor(IEditorInput input, String editorID) {

        if (input != null) {

            // First, check if the active editor already shows this input
            IWorkbenchPage p = UIPlugin.getActivePage();
            if (p != null) {
                IEditorPart activeEditor = p.getActiveEditor();
                if (activeEditor != null) {

                    IEditorInput activeInput = activeEditor.getEditorInput();
                    EditorMatchingStrategy ms = new EditorMatchingStrategy();
                    // Only the active editor is checked for a matching input. Any other open
                    // editor showing the same input is left to the page's own openEditor lookup.
                    if (ms.matches(activeInput, input)) {
                        return activeEditor;
                    }
                }

                // Open the editor with the given editor id
                try {
                    // Any exception from opening is swallowed, not only PartInitException. Callers
                    // get null for a null input, no active page, or a failed open, and must handle
                    // it.
                    IEditorPart editorPart = p.openEditor(input, editorID, true);
                    return editorPart;
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Opens the specified file in the editor associated with the file's
     * extension.
     * 
     * @param fullPath path to native file 
     * @return
     */
    public static IEditorPart openNativeFileInEditor(String fullPath) {
        return openNativeFileInEditor(fullPath, null);
    }

    /**
     * Opens the specified file in the specified editor. If editorID is null,
     * the appropriate editor for the file extension is used
     * 
     * @param thePath path to native file
     * @param editorID
     * @return
     */
    public static IEditorPart openNativeFileInEditor(String thePath,
            String editorID) {

        String id = editorID;
        // The path is always resolved on the local file system. A missing path or a directory is
        // reported in the IDL log window instead of throwing.
        IFileStore fs = EFS.getLocalFileSystem().getStore(new Path(thePath));
        IFileInfo info = fs.fetchInfo();
        if (info.exists() && !info.isDirectory()) {

            // A file inside the workspace opens as a workspace resource. Any other file opens
            // through its file store.
            IEditorInput input = getEditorInput(fs);
            if (input != null) {

                // With no explicit id, the editor is chosen from the file name. If no descriptor
                // is found or the lookup throws, nothing opens and null is returned.
                if (id == null) {
                    try {
                        IEditorDescriptor desc = IDE.getEditorDescriptor(thePath);
                        if (desc != null) {
                            id = desc.getId();
                        }
                    } catch (PartInitException e) {
                        // id will be null below
                    }
                }

                if (id != null) {
                    return openEditor(input, id);
                }
            }
        } else {
            IPS.proxy().getLogWindowHandler().idlOutput(1,Messages.bind(Messages.FileDoesNotExist, thePath) + "\n");
        }

        return null;
    }

    /**
     * Open and activate an editor to edit the given file based on registered
     * content types.
     * 
     * @param file the file to edit
     * @return the editor part of associated with this file
     * @throws PartInitException if opening the editor fails for any reason
     */
    public static IEditorPart openFileInAssociatedEditor(IFile file)
            throws PartInitException {

        if (file != null) {
            IWorkbenchPage page = UIPlugin.getActivePage();
            if (page != null) {
                // Unlike openEditor, a PartInitException here propagates to the caller.
                IEditorPart editorPart = IDE.openEditor(page, file, true);
                return editorPart;
            }
        }
        return null;
    }

    /**
     * Highlight (select and reveal) range for an editor.
     * 
     * @param editor editor part
     * @param range the range to select
     */
    public static void highlightEditorArea(IEditorPart editor,
            ISourceCodeRange range) {
        if (editor == null || range == null) {
            return;
        }

        highlightEditorArea(editor, range.getOffset(), range.getLength());
    }

    /**
     * Highlight (select and reveal) the offset and length.
     * 
     * @param editor editor part
     * @param offset the offset selection in the editor
     * @param length the length of selection
     */
    public static void highlightEditorArea(IEditorPart editor, int offset,
            int length) {
        // Editors that are not text editors are skipped silently. Offset and length are passed
        // through without any range check.
        if (editor instanceof ITextEditor) {
            ((ITextEditor) editor).selectAndReveal(offset, length);
        }
    }

    /**
     * Returns the editors of the active page, and never returns null.
     */
    public static IEditorPart[] getEditors() {

        IEditorPart[] editors;

        // Without an active window or page, no editors are returned
        try {
            IWorkbenchWindow workbenchWindow = UIPlugin.getActiveWorkbenchWindow();
            IWorkbenchPage activePage = workbenchWindow.getActivePage();

            IEditorReference[] editorRefs = activePage.getEditorReferences();
            editors = new IEditorPart[editorRefs.length];
            for (int i = 0; i < editors.length; i++) {
                // getEditor(false) does not restore editors that have not been created yet, so
                // array entries may be null.
                editors[i] = editorRefs[i].getEditor(false);
            }
        } catch (NullPointerException e) {
            editors = new IEditorPart[0];
        }

        return editors;
    }

    /**
     * Never returns null: a workspace IFile is preferred, otherwise a FileStoreEditorInput wraps
     * the store.
     */
    public static IEditorInput getEditorInput(IFileStore fileStore) {
        IFile workspaceFile = WorkspaceUtilities.getWorkspaceFile(fileStore);
        if (workspaceFile != null) {
            return new FileEditorInput(workspaceFile);
        }
        return new FileStoreEditorInput(fileStore);

    }

    /**
     * Returns null for any object that is neither an IIDLCUMember nor an IFile.
     */
    public static IEditorInput getEditorInput(Object input) {
        if (input instanceof IIDLCUMember) {
            return getEditorInput((IIDLCUMember) input);
        } else if (input instanceof IFile) {
            return new FileEditorInput((IFile) input);
        }
        return null;
    }

    /**
     * This may return a File or an IFile.
     * Note: may return null!
     * 
     * @param editor
     * @return a File or IFile object
     */
    public static Object getEditorsFile(IEditorInput editor) {

        Object f = null;

        if (editor != null) {
            // The IFile adapter is tried first. External files are resolved through
            // ILocationProvider and made canonical, so that different spellings of one path give
            // equal File objects. If canonicalization fails, the stack trace is printed and null
            // is returned.
            f = editor.getAdapter(IFile.class);
            if (f == null) {
                ILocationProvider loc = editor.getAdapter(ILocationProvider.class);
                if (loc != null) {
                    IPath p = loc.getPath(editor);
                    try {
                        f = p.toFile().getCanonicalFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return f;
    }

    /**
     * @param editor
     * @return node at the offset in the editor's compilation unit
     */
    public static IDOMNode getEditorsNode(IEditorInput editor, int offset) {
        IIDLCompilationUnit cu = getEditorsCompilationUnit(editor);
        IDOMNode node = null;
        if (cu != null) {
            node = cu.getElementAt(offset);
        }
        return node;
    }

    public static IIDLCompilationUnit getEditorsCompilationUnit(
            IEditorInput editor) {
        IIDLCompilationUnit cu = null;

        if (editor != null) {
            IIDLDOMManager domManager = IDLDOMManager.getActiveManager();
            Object f = getEditorsFile(editor);
            if (domManager != null && f != null) {
                // getEditorsFile yields only an IFile or a File, so the else branch can cast to
                // File.
                if (f instanceof IFile) {
                    cu = domManager.getCompilationUnit((IFile) f);
                } else {
                    cu = domManager.getCompilationUnit((File) f);
                }
            }
        }

        return cu;
    }

    /**
     * @param element
     * @return
     */
    public static IEditorInput getEditorInput(IDOMNode element) {

        IDOMNode e = element;

        // Walks up the parents to the enclosing compilation unit. Returns null if there is none,
        // or if its resource is not an IFile.
        while (e != null) {
            if (e instanceof IIDLCompilationUnit) {
                IIDLCompilationUnit cu = (IIDLCompilationUnit) e;
                IResource resource = cu.getResource();
                if (resource instanceof IFile) {
                    return new FileEditorInput((IFile) resource);
                }
            }

            e = e.getParent();
        }

        return null;
    }

    /**
     * Given an IPath, return filesystem path as a string
     * 
     * @param path
     * @return string
     */
    public static String getPathAsString(IPath path) {
        if (path == null) {
            // A null path yields the text "null", never a null reference.
            return "null";
        }

        return path.toOSString();
    }

    /**
     * Returns whether the file represented by this editor input actually exists
     * on the file system.
     * 
     * @return true if the file exists
     */
    public static boolean doesFileExist(IEditorInput input) {

        // This check only runs when assertions are enabled.
        assert (input != null) : "input was null";

        IPath path = WorkspaceUtilities.getEditorsAbsolutePath(input);

        // An input with no absolute path is reported as not existing.
        if (path == null) {
            return false; // assume a "scratch" editor
        }
        return path.toFile().exists();
    }

    /**
     * Returns the document offset which corresponds to the point within the
     * StyledText.
     * 
     * If the x-coordinate of the point is after the specified line, then the
     * offset of the end of the line is returned.
     * 
     * If the point cannot be mapped to a line, then the character count of
     * the StyledText is returned.
     * 
     * @param styledText
     * @param point
     * @return
     */
    public static int getDocOffsetFromPoint(final StyledText styledText,
            Point point) {

        assert (styledText != null) : "null styledText";
        assert (point != null) : "null point";

        // Assume point is within StyledText

        int offset = -1;
        try {
            // This throws IllegalArgumentException when the point lies past the end of its line or
            // outside the text.
            offset = styledText.getOffsetAtLocation(point);
        } catch (IllegalArgumentException e1) {

            try {
                // Retry at x = 0 on the same y to get the line start, then add the line length to
                // reach the line end. For example, a line starting at 40 with 12 characters gives
                // 52. A negative x stays at the line start.
                offset = styledText.getOffsetAtLocation(new Point(0, point.y));
                int lineNumber = styledText.getContent().getLineAtOffset(offset);
                if (point.x >= 0) {
                    offset += styledText.getContent().getLine(lineNumber).length();
                }

            } catch (IllegalArgumentException e2) {
                // If the y coordinate maps to no line either, the total character count is
                // returned, so -1 is never returned.
                return styledText.getCharCount();
            }
        }

        return offset;
    }
}
