/*
 * Decides whether an already open editor shows the same file as a requested input, so the
 * workbench reuses that editor instead of opening another. The reference overload fetches the
 * editor's input and hands it to the input overload, which compares the canonical absolute file
 * paths of both inputs.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.File;
import java.io.IOException;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;

public class EditorMatchingStrategy implements IEditorMatchingStrategy {

	/**
	 * If the editor's input cannot be restored, the stack trace is printed and the editor is
	 * treated as not matching.
	 */
	public boolean matches(IEditorReference editorRef, IEditorInput input) 
	{
		IEditorInput editorInput = null;
		try
		{
			editorInput = editorRef.getEditorInput();
		}
		catch(PartInitException ex)
		{
			ex.printStackTrace();
			return false;
		}
		return matches(editorInput, input);
	}

	public boolean matches(IEditorInput editorRefInput, IEditorInput input) {
		IEditorInput editorInput = editorRefInput;
				
		if (editorInput == null)
			return false;
		if (input == null)
			return false;
		/* Compare editor inputs never match an existing editor,
		 * so another instance of the editor gets opened.
		 */
		if (input instanceof CompareEditorInput)
			return false;
		
		// An input with no resolvable absolute path yields null and never matches.
		IPath editorPath = WorkspaceUtilities.getEditorsAbsolutePath(editorInput);
		IPath inputPath = WorkspaceUtilities.getEditorsAbsolutePath(input);
		if (editorPath == null || inputPath == null)
			return false;
		

		try
		{
			File editorFile = new File(editorPath.toPortableString());
			// Canonical files resolve "." and ".." segments and symbolic links, so "/a/b/../c.pro"
			// and "/a/c.pro" are the same editor.
			File editorCanonical = editorFile.getCanonicalFile();
			File inputFile = new File(inputPath.toPortableString());
			File inputCanonical = inputFile.getCanonicalFile();
			if (!editorCanonical.equals(inputCanonical))
				return false;
			return true;
		}
		catch(IOException ex)
		{
			// Any failure while resolving a canonical path counts as no match, which opens a new
			// editor.
			return false;
		}

	}
}
