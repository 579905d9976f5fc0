/*
 * Shows and edits the break-once flag, break-after count and condition of one selected
 * IDLExternalLineBreakpoint inside a debug detail pane. createControl builds the widgets once.
 * display then takes the input from the selection, and updateControl copies the breakpoint's
 * values into the widgets, disabling them when there is no input. Widget listeners write every
 * change straight back to the breakpoint through setBreakOnce, validateBreakAfter and
 * validateBreakCondition, so nothing is held for a later save. Both directions compare old and new
 * values first, which keeps the modify events raised by updateControl's own setText calls from
 * writing unchanged values back.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.ui.IDetailPane3;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPartSite;

public class BreakpointDetailPane implements IDetailPane3 {
    /**
     * Root composite returned by createControl; null until then, and disposed by dispose.
     */
    private Composite fEditorParent;
    /**
     * Current input, or null when the selection is not exactly one IDLExternalLineBreakpoint.
     * validateBreakAfter and validateBreakCondition read it without a null check, so they require
     * the widgets to be disabled while it is null.
     */
    private IDLExternalLineBreakpoint fBreakpoint;

    // widgets
    Button m_breakOnceButton;
    Text m_breakAfter;
    Text m_textBreakCondition;

    /**
     * Text restored into the break-after field when it grows past nine characters; nothing in this
     * class changes it from "1".
     */
    private String m_breakAfterPrev = "1"; //$NON-NLS-1$
    
	/**
	 * detail pane identifier 
	 */
	public static final String DETAIL_PANE_BREAKPOINT = "com.cyroro.idldt.core.ui.DETAIL_PANE_BREAKPOINT";  //$NON-NLS-1$

	/**
	 * @see IDetailPane3#init(IWorkbenchPartSite)
	 */
	public void init(IWorkbenchPartSite site) {
	}

    /**
     * Writes only when the flag differs, and does nothing while there is no input.
     * Button.setSelection in updateControl raises no selection event, so this runs only for user
     * clicks.
     */
    public void setBreakOnce(boolean isBreakOnce) {
        if (fBreakpoint != null) {
            if (fBreakpoint.getBreakOnce() != isBreakOnce) {
                fBreakpoint.setBreakOnce(isBreakOnce);
            }
        }
    }

    /**
     * Parses the field and stores the count on the breakpoint, with 1 kept as 0 and unparsable
     * text as 0; empty text stores nothing. Typing "5" stores 5, while "1" stores 0, which
     * updateControl shows as "1" again.
     */
    protected void validateBreakAfter(Text widget) {
        String txt = widget.getText();
        int breakAfter = 1;

        // validate reasonable length (keep the value within int range)
        int len = txt.trim().length();
        // More than nine characters could overflow an int. Resetting the text raises another
        // modify event, so this method runs again with "1" and stores 0.
        if (len > 9) {
            widget.setText(m_breakAfterPrev);
        } else if (len > 0) {
            // guard against text that is not a number
            try {
                breakAfter = Integer.valueOf(txt).intValue();
            } catch (NumberFormatException e1) {
                breakAfter = 0;
            }
            
            // a value of 1 is stored as 0
            if (breakAfter == 1) {
            	breakAfter = 0;
            }

            // don't need to update if nothing has changed.
            if (fBreakpoint.getBreakAfter() != breakAfter) {
                fBreakpoint.setBreakAfter(breakAfter);
                m_breakAfter.setFocus();
            }
        }
    }
    
    /**
     * Stores the field text as the condition whenever it differs from the breakpoint's, including
     * the empty string.
     */
    protected void validateBreakCondition(Text widget) {
        String txt = widget.getText();
        if (!txt.equals(fBreakpoint.getBreakCondition())) {
            fBreakpoint.setBreakCondition(txt);
        }
    }
    
    private void updateControl() {

        // Guards calls from display made before createControl or after dispose, when there are no
        // widgets to fill.
        if (fEditorParent == null || fEditorParent.isDisposed())  // bomb out now!
	        return;
	    
		// just disable them when no input.
	    if (fBreakpoint == null) {
	        if (fEditorParent.isEnabled()) {
	        	// Disabling the parent composite also disables its child widgets, so no edit can
	        	// reach the validate methods with a null breakpoint.
	        	fEditorParent.setEnabled(false);
	        }
	        return;
	    } else {
            if (!fEditorParent.isEnabled()) {
            	fEditorParent.setEnabled(true);
            }
	    }
		
	    // Attempt to set the values in the widgets.
	    // boolean widget
	    boolean breakOnce = fBreakpoint.getBreakOnce();
	    if (breakOnce != m_breakOnceButton.getSelection()) {
	        m_breakOnceButton.setSelection(breakOnce);
	    }
	    // int widget, stored as 0 for 1 so we must update widget only with nonzero val.
	    int breakAfter = fBreakpoint.getBreakAfter();
		// A stored 0, or any other value below 1, shows as "1". The modify event from setText then
		// runs validateBreakAfter with "1", which maps back to 0 and finds nothing to change.
		if (breakAfter < 1) {
			breakAfter = 1;
	    }
		
		String bA = String.valueOf(breakAfter);
	    // Comparing first avoids setText when the field already shows the value, and with it a
	    // modify event and a write back.
	    if (!bA.equals(m_breakAfter.getText())) {
	        m_breakAfter.setText(bA);
	    }
	    // string, update only if there is a difference.
	    String cond = fBreakpoint.getBreakCondition();
	    if (cond == null) {
	        cond = ""; //$NON-NLS-1$
	    }
	    if (!cond.equals(m_textBreakCondition.getText())) {
	        m_textBreakCondition.setText(cond);
	    }
	}

	/**
	 * Measures the parent's font with a temporary GC, disposed right after reading the metrics,
	 * and turns a count of average characters into pixels. The nine-character width used for
	 * break-after matches the nine-character limit in validateBreakAfter.
	 */
	private int getWidthHint(Composite parent, int chars) {
        GC gc = new GC(parent.getFont().getDevice());
        gc.setFont(parent.getFont());
        FontMetrics fm = gc.getFontMetrics();
        gc.dispose();
        return Dialog.convertWidthInCharsToPixels(fm, chars);
    }
    /*
	 * @see org.eclipse.debug.ui.IDetailPane3#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public Control createControl(Composite parent) {
	    // Layout is one column. Its first row holds the break-once check box and a nested label
	    // plus break-after field; its second row holds the condition label and a field that fills
	    // the width.
	    fEditorParent = new Composite(parent, SWT.NONE);
	    GridLayout layout = new GridLayout(1, false);
	    layout.verticalSpacing = 0;
	    layout.marginHeight = 0;
	    fEditorParent.setLayout(layout);
	    
	    Composite subComposite = new Composite(fEditorParent, SWT.NONE);
	    layout = new GridLayout(2, false);
	    layout.horizontalSpacing = 50;
	    layout.marginWidth = 5;
	    layout.marginHeight = 0;
	    subComposite.setLayout(layout);
	    GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL);
	    subComposite.setLayoutData(data);
	    
	    // break once check button	    
	    m_breakOnceButton = new Button(subComposite, SWT.CHECK);
		m_breakOnceButton.setText(Messages.BreakpointProperties_BreakOnce);
		m_breakOnceButton.addSelectionListener(new SelectionListener() {
		    public void widgetSelected(SelectionEvent e) {
		        setBreakOnce(m_breakOnceButton.getSelection());
		    }
		    public void widgetDefaultSelected(SelectionEvent e) {
		    }
		});
		
		subComposite = new Composite(subComposite, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		subComposite.setLayout(layout);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL);
		subComposite.setLayoutData(data);
		
		Label label = new Label(subComposite, SWT.LEFT);
		label.setText(Messages.BreakpointProperties_BreakAfter);

	    m_breakAfter = new Text(subComposite, SWT.SINGLE | SWT.BORDER);
	    data = new GridData();
	    data.widthHint = getWidthHint(parent, 9);	    
	    m_breakAfter.setLayoutData(data);
	    // Rejects any inserted text that does not parse as an int, so letters, spaces or a lone
	    // minus sign never reach the field. Deletions insert "" and always pass.
	    m_breakAfter.addVerifyListener(new VerifyListener() {
	        public void verifyText(VerifyEvent e) {
	            if (!"".equals(e.text)) { //$NON-NLS-1$
	                try {
	                    Integer.valueOf(e.text).intValue(); 
	                } catch (NumberFormatException e1) {
	                	e.doit = false;
	                }
	            }
	        }
	    });	    
	    m_breakAfter.addModifyListener(new ModifyListener() {
	    	public void modifyText(ModifyEvent e) {
	    		validateBreakAfter((Text)e.widget);
	    	}
	    });
	
		// break condition edit window
		subComposite = new Composite(fEditorParent, SWT.NONE);
		subComposite.setLayout(new GridLayout(2, false));
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL);
		data.horizontalIndent = 0;
		data.widthHint = getWidthHint(parent, 40);
		subComposite.setLayoutData(data);
		
       	label = new Label(subComposite, SWT.LEFT);
    	label.setText(Messages.BreakpointProperties_Condition);

    	// create and assign the text control
    	m_textBreakCondition = new Text(subComposite, SWT.SINGLE | SWT.BORDER);
    	data = new GridData(GridData.FILL_HORIZONTAL);
    	m_textBreakCondition.setLayoutData(data);
    	m_textBreakCondition.addModifyListener(new ModifyListener() {
    		public void modifyText(ModifyEvent e) {
    			validateBreakCondition((Text)e.widget);
    		}
    	});
		
	    return fEditorParent;
	}

	/*
	 * @see IDetailPane3#dispose()
	 */
	public void dispose() {
	    fBreakpoint = null;
		// Requires createControl to have run first; before that fEditorParent is null.
		fEditorParent.dispose();
	}

	/*
	 * @see IDetailPane3#display(IStructuredSelection)
	 */
	public void display(IStructuredSelection selection) {
	    // Cleared first. Input comes only from a selection of exactly one
	    // IDLExternalLineBreakpoint; without it updateControl disables the widgets.
	    fBreakpoint = null;
		
		if (selection != null && selection.size() == 1) {
			Object input = selection.getFirstElement();
			if (input instanceof IDLExternalLineBreakpoint) {
				fBreakpoint = (IDLExternalLineBreakpoint)input;
			}
		}
		updateControl();
	}

	/*
	 * @see IDetailPane3#setFocus()
	 */
	public boolean setFocus() {
		// Returning false reports that the pane did not take focus.
		return false;
	}

	/*
	 * @see IDetailPane3#getID()
	 */
	public String getID() {
		return DETAIL_PANE_BREAKPOINT;
	}

	/*
	 * @see IDetailPane3#getName()
	 */
	public String getName() {
		return Messages.BreakpointProperties_Label;
	}

	/*
	 * @see IDetailPane3#getDescription()
	 */
	public String getDescription() {
		return Messages.BreakpointProperties_Label;
	}

	/*
	 * @see IDetailPane3#addPropertyListener(IPropertyListener)
	 */
	public void addPropertyListener(IPropertyListener listener) {
	}

	/*
	 * @see IDetailPane3#removePropertyListener(IPropertyListener)
	 */
	public void removePropertyListener(IPropertyListener listener) {
	}
	
	/*
	 * @see IDetailPane3#doSave(IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
		
	}

	/*
	 * @see IDetailPane3#doSaveAs()
	 */
	public void doSaveAs() {
		
	}

	/*
	 * @see IDetailPane3#isDirty()
	 */
	public boolean isDirty() {
		// Edits are written to the breakpoint as they are made, so the pane never holds unsaved
		// state; the save methods above are empty for the same reason.
		return false;
	}

	/*
	 * @see IDetailPane3#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	/*
	 * @see IDetailPane3#isSaveOnCloseNeeded()
	 */
	public boolean isSaveOnCloseNeeded() {
		return false;
	}

}
