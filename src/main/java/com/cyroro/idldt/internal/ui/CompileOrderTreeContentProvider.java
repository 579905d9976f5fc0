/*
 * Keeps a project's files as one ordered list for a flat JFace viewer, plus a second list of the
 * files picked for building. Given a project, the constructor fills both lists from the project's
 * compile properties; given anything else, both start empty. The move methods reorder allFiles by
 * removing a file and reinserting it at a target index. The select, deselect and restore methods
 * replace buildFileList wholesale. The tree methods report no parents or children, so the viewer
 * shows a single level.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.IDLProjectCompileProperties;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CompileOrderTreeContentProvider implements ITreeContentProvider
{
	private IProject project;
	/**
	 * Its order is the compile order that the move methods edit.
	 */
	private Vector<IFile> allFiles;		// Files in project, includes files excluded
													// from compile.
	private Vector<IFile> buildFileList;		// Files in project but NOT in excluded list.
	
	public CompileOrderTreeContentProvider(IAdaptable selected)
	{
		if (selected instanceof IProject)
		{
			project = (IProject) selected;
			// With no project, refreshPageData would leave both lists null, so this branch is the
			// only one that loads them.
			refreshPageData();
		}
		else
		{
			allFiles = new Vector<IFile>();
			buildFileList = new Vector<IFile>();
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement)
	{
		return allFiles.toArray();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element)
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose()
	{	
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}
	
	public void moveElementUp(IFile fileName)
	{
		int index;
		
		index = allFiles.indexOf(fileName);	
		// The target index must still be valid after the file is removed, so canMoveUp should hold
		// first.
		moveElement(fileName, (index - 1));
	}
	
	public void moveElementToTop(IFile fileName)
	{
		moveElement(fileName, 0);
	}
	
	public void moveElementDown(IFile fileName)
	{
		int index;
		
		index = allFiles.indexOf(fileName);
		// Example: [a,b,c] moving a gives index 1, and remove-then-insert yields [b,a,c].
		moveElement(fileName, (index + 1));
	}
	
	public void moveElementToBottom(IFile fileName)
	{
		// The target is computed before removal. Example: [a,b,c] gives 2, and after removing a
		// the insert at 2 appends, giving [b,c,a].
		moveElement(fileName, allFiles.size() - 1);
	}
	
	public void moveElement(IFile fileName, int newIndex)
	{	
		// Removing first keeps the file unique in the list, so inserting at the target index
		// places it exactly once.
		allFiles.remove(fileName);
		allFiles.insertElementAt(fileName, newIndex);
	}
	
	public boolean canMoveUp(IFile fileName)
	{
		if (allFiles.indexOf(fileName) > 0)
			return true;
		else
			return false;
	}
	
	public boolean canMoveDown(IFile fileName)
	{
		if (allFiles.indexOf(fileName) < (allFiles.size() - 1))
			return true;
		else
			return false;	
	}
	
	public void refreshPageData()
	{
		if (project != null)
		{
			allFiles = IDLProjectCompileProperties.getAllProjectFilesInCompileOrder(project);
			buildFileList = IDLProjectCompileProperties.removeExcludedFiles(allFiles);
		}
	}
	
	public void restoreDefaults()
	{
		// Sorts by file name with case-sensitive String order, ignoring folders, then marks every
		// file for building.
		Collections.sort(allFiles, new Comparator<IFile>(){
			public int compare(IFile arg0, IFile arg1)
			{
				return arg0.getName().compareTo(arg1.getName());	
			}			
		});		
		// Each list is a separate Vector here, so later moves in allFiles do not reorder
		// buildFileList.
		buildFileList = (Vector<IFile>) allFiles.clone();
	}
	
	/**
	 * Selects all elements in buildFileList.
	 *
	 */
	public void selectAllElements()
	{
		buildFileList = (Vector<IFile>) allFiles.clone();
	}
	
	public void deselectAllElements()
	{
		// A fresh empty list, so no file is built until files are selected again.
		buildFileList = new Vector<IFile>();
	}

	/**
	 * Returns the project files that are not excluded from compilation,
	 * in compile order.
	 */
	public Object[] getSelectedElements()
	{
		return buildFileList.toArray();
	}
	
	/**
	 * Returns true if the project has no files.
	 */
	public boolean isEmpty()
	{
		if (allFiles.size() == 0)
			return true;
		else
			return false;
	}
}
