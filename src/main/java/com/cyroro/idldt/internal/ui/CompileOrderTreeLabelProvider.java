/*
 * Tree labels for the compile order page. Files show their project-relative path, other elements
 * get the default text, and every element gets the workbench's shared file icon.
 */
package com.cyroro.idldt.internal.ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Labels the files of the compile order page: each file by its path in the project, e.g.
 * "src/util.pro", so that files of the same name in different folders can be told apart.
 */
public class CompileOrderTreeLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof IFile)
			return ((IFile) element).getProjectRelativePath().toString();
		// Non-file elements fall back to the inherited label, which is the element's toString, or
		// empty for null.
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		// The workbench owns its shared images, so they are not disposed here.
		return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
	}
}
