/*
 * Supplies the icons and text that the debug views show for IDL variables, stack frames, the
 * interpreter thread, the debug target, values and breakpoints. getImage and getText test the
 * element's type in a fixed order and hand each kind to a small helper; anything unmatched falls
 * back to the plain LabelProvider result. Icons are kept in static fields shared by every
 * instance, created from plugin image descriptors on first use and created again if found
 * disposed.
 */
package com.cyroro.idldt.debug.ui;

import com.cyroro.idldt.core.ips.debugmodel.AbstractIDLBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;
import com.cyroro.idldt.core.ips.debugmodel.IDLValue;
import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class DebugLabelProvider extends LabelProvider implements IColorProvider{

	/**
	 * Shared across instances; each getter below checks for null or disposed before reusing one.
	 */
	private static Image m_imageLocalVariable;
	private static Image m_imageSystemVariable;
	private static Image m_imageCategoryVariable;
	private static Image m_imageCommonBlockVariable;
	private static Image m_imageStructureVariable;
	private static Image m_imageBreakpoint;
	private static Image m_imageBreakpointCond;
	private static Image m_imageDisabledBreakpoint;
	private static Image m_imageDisabledBreakpointCond;
	

	public DebugLabelProvider(){
		super();
	}
	
	public void dispose() {
		super.dispose();
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	/**
	 * The checks run in order, so a category wins over a name starting with '!', which wins over a
	 * common block, which wins over the type code.
	 */
	public Image getImage(Object element) {
		if(element instanceof IDLVariable){
			IDLVariable v = (IDLVariable)element;
			if(v.isCategory())
				return (getCategoryVariableImage());
			else if(v.getName().startsWith("!"))
				return (getSystemVariableImage());
			else if(v.isCommonBlock())
				return (getCommonBlockVariableImage());
			else{
				// Any type code other than the three below falls to the local variable icon.
				int type = v.getType();
				// structure, list and hash types
				if(type == 8 ||
						type == 10 ||
						type == 11)
					return (getStructureVariableImage());
				else
					return (getLocalVariableImage());
			}
		}
		 else if (element instanceof IDLExternalLineBreakpoint)
        {
            // The instanceof test admits only external line breakpoints, but the cast only needs
            // the base breakpoint type for its enabled and condition queries.
            final AbstractIDLBreakpoint bp = (AbstractIDLBreakpoint) element;
            try
            {
                // On a CoreException the catch is empty and control falls through to
                // super.getImage below.
                return getBreakpointImage(bp.isEnabled(), bp.hasConditions());
            }
            catch (CoreException e)
            {
            }
        }
		return super.getImage(element);
	}

	/**
	 * Variables, stack frames and breakpoints return their helper's text directly, even when it is
	 * null; threads, targets and values go through the buffer and fall back to super.getText only
	 * if their text is empty.
	 */
	public String getText(Object element) {
		if(element instanceof IDLVariable)
			return getVariableText((IDLVariable)element);
		else if (element instanceof IStackFrame) {
			StringBuffer label = new StringBuffer(getStackFrameText((IStackFrame)element));
			return label.toString();
		}
		if (element instanceof AbstractIDLBreakpoint)
			return getBreakpointText((AbstractIDLBreakpoint) element);
		StringBuffer label = new StringBuffer();
		if (element instanceof IDLThread) {
			label.append(getThreadText((IDLThread)element));
		} else if (element instanceof IDLDebugTarget) {
			label.append(getDebugTargetText((IDLDebugTarget)element));
		} else if (element instanceof IDLValue) {
			label.append(getValueText((IDLValue)element));
		}
		if (label.length() > 0)
			return label.toString();
		return super.getText(element);
	}

	/**
	 * A breakpoint as the Breakpoints view lists it: "file.pro [line: 12] - ROUTINE", then what
	 * it waits for, such as " [hit count: 3] [condition: n gt 2] [once]".
	 */
	protected String getBreakpointText(AbstractIDLBreakpoint bp) {
		String path = bp.getFilePath();
		// Only the file name is shown, not the whole path; a null path leaves the label starting
		// with the line part.
		StringBuffer label = new StringBuffer(path != null ? new java.io.File(path).getName() : ""); //$NON-NLS-1$
		label.append(" [" + Messages.IDLStackFrame_LineNumber + ": " + bp.getLine() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		String routine = bp instanceof IDLExternalLineBreakpoint ? ((IDLExternalLineBreakpoint) bp).getRoutineName() : null;
		if (routine != null)
			label.append(" - " + routine); //$NON-NLS-1$
		// A hit count of 0 or 1 adds nothing; a count of 3 adds " [hit count: 3]".
		if (bp.getBreakAfter() > 1)
			label.append(" [hit count: " + bp.getBreakAfter() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		// The condition is trimmed before both the emptiness test and display, so a blank
		// condition adds nothing; getBreakCondition must not return null here.
		if (bp.getBreakCondition().trim().length() > 0)
			label.append(" [condition: " + bp.getBreakCondition().trim() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		if (bp.getBreakOnce())
			label.append(" [once]"); //$NON-NLS-1$
		return label.toString();
	}

	protected String getVariableText(IDLVariable var) {
		String varLabel = var.getName();
		return varLabel;
	}
	
	/**
	 * Works through the frame's IDLStackFrame adapter and returns null when there is none.
	 */
	protected String getStackFrameText(IStackFrame stackFrame) {
        IDLStackFrame frame = stackFrame.getAdapter(IDLStackFrame.class);
        if (frame != null) {
            StringBuffer label = new StringBuffer();
            label.append(frame.getName());
            // line number, if available
            int lineNumber = frame.getLineNumber();
            int frameLevel = frame.getLevel();
            if (lineNumber > 0 || frameLevel>1) {
                // print line number for all frames except top
            	label.append(", " + Messages.IDLStackFrame_LineNumber + ": ");
                if (lineNumber > 0) {
                    label.append(lineNumber);
                } else {
                    label.append(Messages.IDLStackFrame_LineNotAvailable);
                }
            }
            return label.toString();
        }
        return null;
    }
	   
	/**
	 * Thread state codes 1, 2 and 3 map to idle, running or stepping, and suspended; any other
	 * code leaves an empty pair of parentheses after the interpreter label.
	 */
	protected String getThreadText(IDLThread t) {
			String s = null;
		    // Show state of interpreter (not really a thread) in thread label
		    switch (t.getThreadState())
		    {
		    case 1: // idle
		    	s = Messages.IDLStackFrame_InterpIdle;
		    	break;
		    case 2: // running
		    	s = t.isStepping() ? Messages.IDLStackFrame_InterpStepping : Messages.IDLStackFrame_InterpRunning;
		    	break;
		    case 3: // suspended
		    	s = Messages.IDLStackFrame_InterpSuspended;
		        break;
		    default:
		     	s = "";                                                                               //$NON-NLS-1$
		       }
			return Messages.IDLStackFrame_Interpreter + " (" + s + ")";
		   }

	/**
	 * If the target's name cannot be read, the stack trace is printed and an empty label is
	 * returned.
	 */
	protected String getDebugTargetText(IDLDebugTarget debugTarget) {
	        String labelString = "";
	        try {
	            labelString = debugTarget.getName();
	        } catch (DebugException e) {
	            e.printStackTrace();
	        }
	        return labelString;
	    }
	
	protected String getValueText(IDLValue value) {
		return value.getValueString();
	}

	/**
	 * Null colors leave the viewer's default background and foreground.
	 */
	public Color getBackground(Object element) {
		  return null;
		  }

		  public Color getForeground(Object element) {
		  return null;
		  }

	private static Image createImage(String location) {
		ImageDescriptor id = UIPlugin.getImageDescriptor(location);
		Image image = id.createImage();
		return(image);
	}
	
	/**
	 * Both icons of the requested enabled state are made ready together, then the condition flag
	 * picks one.
	 */
	private Image getBreakpointImage(boolean isEnabled, boolean hasConditions)
	{
	 if(isEnabled){
		if(m_imageBreakpoint == null || m_imageBreakpoint.isDisposed())
			m_imageBreakpoint = createImage("icons/breakpoint.png");
		if(m_imageBreakpointCond == null || m_imageBreakpointCond.isDisposed())
			m_imageBreakpointCond = createImage("icons/breakpoint_cond.png");
		return hasConditions ? m_imageBreakpointCond : m_imageBreakpoint; 
	 }
	 else{
		if(m_imageDisabledBreakpoint == null || m_imageDisabledBreakpoint.isDisposed())
			m_imageDisabledBreakpoint = createImage("icons/breakpointDisabled.png");
		if(m_imageDisabledBreakpointCond == null || m_imageDisabledBreakpointCond.isDisposed())
			m_imageDisabledBreakpointCond = createImage("icons/breakpointDisabled_cond.png");
		return hasConditions ? m_imageDisabledBreakpointCond : m_imageDisabledBreakpoint;
	 } 
	}
	
	private Image getLocalVariableImage() {
		if(m_imageLocalVariable == null || m_imageLocalVariable.isDisposed())
			m_imageLocalVariable = createImage("icons/localvariable.gif");
		return(m_imageLocalVariable);
	}
	
	private Image getSystemVariableImage() {
		if(m_imageSystemVariable == null || m_imageSystemVariable.isDisposed())
			m_imageSystemVariable = createImage("icons/system_variable.gif");
		return(m_imageSystemVariable);
	}
	private Image getCategoryVariableImage() {
		if(m_imageCategoryVariable == null || m_imageCategoryVariable.isDisposed())
			m_imageCategoryVariable = createImage("icons/prj_obj.gif");
		return(m_imageCategoryVariable);
	}
	private Image getCommonBlockVariableImage() {
		if(m_imageCommonBlockVariable == null || m_imageCommonBlockVariable.isDisposed())
			m_imageCommonBlockVariable = createImage("icons/commonblockvariable.gif");
		return(m_imageCommonBlockVariable);
	}
	
	private Image getStructureVariableImage() {
		if(m_imageStructureVariable == null || m_imageStructureVariable.isDisposed())
			m_imageStructureVariable = createImage("icons/structure_variable.gif");
		return(m_imageStructureVariable);
	}
	

}
