package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

/**
 * Labels for the outline tree. This provider owns both images and creates them once, so dispose
 * must run to free them.
 */
public class IDLOutlineLabelProvider implements ILabelProvider {
    
    private static final String ICONPATH_COMPILATION_UNIT = "icons/pro_file.png"; //$NON-NLS-1$
    private static final String ICONPATH_PROCEDURE = "icons/procedure.gif"; //$NON-NLS-1$ 

    private Image m_fileImage;
    private Image m_procedureImage;

    /**
     * Empty constructor.  Load images. An image is for an Editor file,
     * the other for IDLProcedures.
     */
    public IDLOutlineLabelProvider()
    {
        super();

        m_fileImage = createImage( ICONPATH_COMPILATION_UNIT );
        m_procedureImage = createImage( ICONPATH_PROCEDURE );
    }

    /**
     * Create and return an image object from the image file specified by
     * a relative path to the image directory within the plugin.
     *
     * @param location - relative path to the image.
     * @return The newly created image.
     *
     */
    private Image createImage( String location )
    {
        ImageDescriptor id = UIPlugin.getImageDescriptor( location );
        // Each call creates a new SWT image that must be disposed; dispose() releases both.
        Image image = id.createImage();

        return image;
    }
    
    /**
     * Return the image for the given element.
     *
     * @param element Object
     * @return Image the image derived from element.
     */
    public Image getImage(Object element)
    {
        if( element instanceof IIDLCompilationUnit )
        {            
            return m_fileImage;
        }

        if( element instanceof IIDLRoutine )
        {
            return m_procedureImage;
        }

        return null;
    }
    
    
    /**
     * Return the label text for the given element.
     *
     * @param element Object
     * @return String  the text string derived from element.
     */
    public String getText( Object element )
    {
        if( element instanceof IIDLRoutine )
        {
        	IIDLRoutine m = (IIDLRoutine)element;
        	String name = m.getElementName();
        	
        	// If the procedure includes a namespace definition, strip
        	// out an extraneous compilation unit portion of the name.
        	// The compilation unit name is expected to look like:
        	// Namespace in main area: _main___namespacename__
        	//               in folder params/foo/bar: params__foo__bar__namespacename__
        	//
        	// The test compares the start of the compilation unit name and the
        	// procedure name to see if they match and if so, is the length
        	// that of the compilation unit plus "::".
        	
        	int index = name.indexOf("::"); 
        	// index > 0 requires a non-empty prefix before "::". A name that starts with "::" is
        	// left as it is.
        	if( index > 0 )
        	{
            	IIDLCompilationUnit cu = m.getCompilationUnit();
            	if( cu != null )
            	{
			        String cuName = cu.getElementName();
			        // idxDefine is the length of the unit name before its first "__". Equal
			        // positions mean the routine prefix has the same length, e.g. "params__foo__x"
			        // and "params::run" both give 6.
			        int idxDefine = cuName.indexOf("__");

			        if( idxDefine == index )	// lengths match 
			        {
				        // The prefix is compared ignoring case.
				        if( cuName.regionMatches( true, 0, name, 0, idxDefine) )
				        {
				        	// The kept part starts at "::", e.g. "params::run" becomes "::run".
				        	name = name.substring( index, name.length());
				        }
			        }
            	}
        	}
        	
            // If a function add the necessary ( )
            if( m.isFunction() )
            {
                // Appended after any prefix stripping, e.g. "foo" shows as "foo( )".
                name = name + "( )"; //$NON-NLS-1$
            }
            return name;
        }
        
        // Other DOM nodes show their element name unchanged. Non-DOM elements get an empty label.
        if ( element instanceof IDOMNode )
        {
            IDOMNode node = (IDOMNode) element;

            return node.getElementName();
        }
       
        return ""; //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
     */
    public void addListener(ILabelProviderListener listener)  
    {
        // do nothing
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
     */
    public void dispose()
    {
        m_fileImage.dispose();
        m_procedureImage.dispose();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
     */
    public boolean isLabelProperty(Object element, String property)
    {
        // Always false, so property changes never relabel an element; the viewer must refresh.
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
     */
    public void removeListener(ILabelProviderListener listener)
    {
        // do nothing
    }

}
