/*
 * Draws each row of the members table as a styled name plus an icon chosen by member kind and
 * inherited flag. update builds the text as the name, "()" for functions, then an optional source
 * qualifier. Members whose compilation unit has no DOM file are drawn in italics through two
 * stylers that share one lazily looked-up italic font. The four icons are created in the
 * constructor and released in dispose.
 */
package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLField;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;

public class MembersLabelProvider extends StyledCellLabelProvider
{
    private Image                   _fieldImg;
    private Image                   _fieldInheritedImg;
    private Image                   _procedureImg;
    private Image                   _procedureInheritedImg;

    /**
     * Both stylers fill the shared italic field on first use from the viewer control's font, so
     * they only work once this provider is attached to a viewer.
     */
    StyledString.Styler             ITALICS_STYLER;
    StyledString.Styler             ITALICS_QUALIFIER_STYLER;
    Font                            italic = null;

    public MembersLabelProvider()
    {
        _fieldImg = UIPlugin.getImageDescriptor("icons/struct_field.gif").createImage();
        _fieldInheritedImg = UIPlugin.getImageDescriptor("icons/struct_field_inherited.gif")
                                     .createImage();
        _procedureImg = UIPlugin.getImageDescriptor("icons/procedure.gif").createImage();
        _procedureInheritedImg = UIPlugin.getImageDescriptor("icons/procedure_inherited.png")
                                         .createImage();

        this.ITALICS_STYLER = new StyledString.Styler()
        {
            @Override
            public void applyStyles(TextStyle textStyle)
            {
                if (italic == null)
                {
                    Font baseFont = getViewer().getControl().getFont();
                    // The font registry owns the derived italic font, which is why dispose does
                    // not release it.
                    italic = JFaceResources.getFontRegistry().getItalic(
                                                                        baseFont.getFontData().toString());
                }
                textStyle.font = italic;
            }
        };
        
        this.ITALICS_QUALIFIER_STYLER = new StyledString.Styler()
        {
            @Override
            public void applyStyles(TextStyle textStyle)
            {
                if (italic == null)
                {
                    Font baseFont = getViewer().getControl().getFont();
                    italic = JFaceResources.getFontRegistry().getItalic(
                                                                        baseFont.getFontData().toString());
                }
                textStyle.font = italic;
                // The qualifier styler adds the JFace qualifier colour on top of the italic font.
                textStyle.foreground = JFaceResources.getColorRegistry().get(
                                                                             JFacePreferences.QUALIFIER_COLOR);
            }
        };

    }
    
    /**
     * For example, an inherited routine gets _procedureInheritedImg; a member that is neither a
     * field nor a routine gets null and shows no icon.
     */
    public Image getImage(Object element)
    {
        Member member = (Member)element;
        IIDLCUMember cuMember = member.getCUMember();
        if (cuMember instanceof IIDLField)
            if (member.isInherited())
                return _fieldInheritedImg;
            else
                return _fieldImg;
        else if (cuMember instanceof IIDLRoutine)
            if (member.isInherited())
                return _procedureInheritedImg;
            else
                return _procedureImg;
        else
            return null;
    }
    
    @Override
    public void update(ViewerCell cell)
    {   
        Object element = cell.getElement();
        StyledString styledString = new StyledString(); 
        
        Member member = (Member)element;
        IIDLCUMember cuMember = member.getCUMember();
        IIDLCompilationUnit fromICU = member.getCompilationUnit();
        String from = null;

        // from is only appended in the DOM-file qualifier branch below.
        if (fromICU != null) // if this is not a 'base' class member, this is the compilation unit
        {    
            from = fromICU.getElementName();
        }
        
        styledString.append(cuMember.getElementName()); // appends name of routine/keyword
        // A null DOM file marks a member with no parsed source, so the whole name is styled in
        // italics.
        if (cuMember.getCompilationUnit().getDOMFile() == null) //not a .pro file
        {    
            styledString.setStyle(0, styledString.length(), ITALICS_STYLER); ;
        }

        if (cuMember instanceof IIDLRoutine)
        {                 
            // A function named foo therefore shows as "foo()", with the brackets italic too when
            // there is no DOM file.
            if (((IIDLRoutine)cuMember).isFunction()) //handle routine name and append "()"
            {              
                if (cuMember.getCompilationUnit().getDOMFile() == null) //not pro file 
                {
                    styledString.append("()", ITALICS_STYLER); //append "()" in italics 
                }
                else
                {
                    styledString.append("()");
                }              
            } 
        }

        // Members with a DOM file that are inherited or separate get " - " plus their compilation
        // unit name, e.g. inherited bar from unit baz shows "bar - baz". Members without a DOM
        // file that are inherited get their parent's name in italic qualifier style, unless that
        // parent is "Core". Other members get no suffix.
        if (cuMember.getCompilationUnit().getDOMFile() != null 
                && (member.isInherited() || member.isSeparate())) //is pro file/ innate method   
        {
            styledString.append(" - " + from, StyledString.QUALIFIER_STYLER); //$NON-NLS-1$
        }
        else if (cuMember.getCompilationUnit().getDOMFile() == null 
                && member.isInherited() 
                && !cuMember.getParent().getElementName().equals("Core") ) //is a native method (.dlm file) 
        {
            styledString.append(" - " + cuMember.getParent().getElementName(), ITALICS_QUALIFIER_STYLER); //$NON-NLS-1$
        }
        // The style ranges must be set along with the text; super.update then lets
        // StyledCellLabelProvider paint them.
        cell.setText(styledString.toString());
        cell.setStyleRanges(styledString.getStyleRanges());
        cell.setImage(this.getImage(element));
        super.update(cell);
    }
    
    @Override
    public void dispose()
    {
        // Releases only the four icons made in the constructor; the italic font and colours belong
        // to the JFace registries.
        _fieldImg.dispose();
        _fieldInheritedImg.dispose();
        _procedureImg.dispose();
        _procedureInheritedImg.dispose();
    }

    @Override
    public void addListener(ILabelProviderListener listener)
    {
    }

    /**
     * Returning false tells the viewer that no property change alters a label, so rows refresh
     * only on full updates.
     */
    @Override
    public boolean isLabelProperty(Object element, String property)
    {
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener)
    {
    }
}
