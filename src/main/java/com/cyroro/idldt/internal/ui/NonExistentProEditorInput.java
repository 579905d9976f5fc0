/*
 * Stands in as the editor input for a new, unsaved .pro buffer that has no file yet. Each instance
 * takes a numbered "untitled" display name from a static counter and a temporary .pro path under
 * the plugin state location. The editor finds that path by adapting the input to
 * ILocationProvider, which returns this object, and then calling getPath on it.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.editors.text.ILocationProvider;

public class NonExistentProEditorInput implements IEditorInput, ILocationProvider
{
	   /**
	    * Shared by every instance and only ever incremented, so each new buffer's number is one
	    * higher than the last one created.
	    */
	   private static int g_untitledCount = 0;
	   
	   // Each instance gets its own permanent file name, derived once at
	   // creation.
	   private File m_file = generateTempFile();
	   
	   private String m_name;

	   /**
	    * Field initializers run before this body, so the temp file already exists as a path when
	    * the name is set.
	    */
	   public NonExistentProEditorInput()
	   {
		   g_untitledCount++;

		   // For example, the third instance raises the counter to 3 and binds 3 into the
		   // UntitledPrefix message.
		   m_name = Messages.bind(Messages.UntitledPrefix, new Integer(g_untitledCount));
	   }
	   
	   /**
	    * Builds the path from the state location plus "temp_", the hash code of a fresh object and
	    * ".pro", then converts it to an OS-specific File.
	    */
	   private File generateTempFile()
	   {
		   // temporary .pro file path under the plugin state location
			 IPath stateLocation = UIPlugin.getDefault().getStateLocation();

			 IPath path = stateLocation.append("/temp_" + new Object().hashCode() + ".pro");
			 
			return new File(path.toOSString());
	   }

	   /* (non-Javadoc)
	    * @see org.eclipse.ui.IEditorInput#exists()
	    */
	   public boolean exists() {
	      // Always false, because the buffer is not backed by a saved file.
	      return false;
	   }

	   /* (non-Javadoc)
	    * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
	    */
	   public ImageDescriptor getImageDescriptor() {
	      return null;
	   }

	   /* (non-Javadoc)
	    * @see org.eclipse.ui.IEditorInput#getName()
	    */
	   public String getName() {
	      // The tooltip uses the same text, so the tab label and its hover match.
	      return m_name;
	   }

	   /* (non-Javadoc)
	    * @see org.eclipse.ui.IEditorInput#getToolTipText()
	    */
	   public String getToolTipText() {
	      return m_name;
	   }

	   /* (non-Javadoc)
	    * @see org.eclipse.ui.IEditorInput#getPersistable()
	    */
	   public IPersistableElement getPersistable() {
	      return null;
	   }

	   /* (non-Javadoc)
	    * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	    */
	   public Object getAdapter(Class adapter)
	   {
	      // Answering ILocationProvider with this object lets text editors call getPath below; any
	      // other adapter type goes to the platform adapter manager.
	      if (ILocationProvider.class.equals(adapter))
	         return this;
	      return Platform.getAdapterManager().getAdapter(this, adapter);
	   }

	   /* (non-Javadoc)
	    * @see org.eclipse.ui.editors.text.ILocationProvider#getPath(java.lang.Object)
	    */
	   public IPath getPath(Object element)
	   {
	      // Only inputs of this class have a temp file; any other element gets null.
	      if (element instanceof NonExistentProEditorInput)
	      {
	         NonExistentProEditorInput input =
	            (NonExistentProEditorInput) element;
	         String path = input.m_file.getAbsolutePath();
	         return Path.fromOSString(path);
	      }
	      return null;
	   }
}
