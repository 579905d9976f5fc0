/*
 * Modal dialog that shows a breakpoint's file, line and routine and lets the user edit its enabled
 * flag, break-once flag, break-after count and condition. createDialogArea reads the starting
 * values from the breakpoint into fields, and the widget listeners update only those fields. The
 * dialog itself never writes to the breakpoint; the chosen values are read back through
 * getEnabled, getBreakOnce, getBreakAfter and getBreakCondition. A count of 1 is kept here as 1,
 * not mapped to 0.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.ips.debugmodel.IDLExternalLineBreakpoint;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.resource.StringConverter;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BreakpointPropertiesDialog extends Dialog {
    private Button okButton;

    /**
     * Editable copies of the breakpoint's values, filled by createDialogArea and changed by the
     * listeners; before createDialogArea they hold these defaults.
     */
    private boolean m_enabled = false;
    private boolean m_breakOnce = false;
    private int m_breakAfter = 0;
    /**
     * Last accepted break-after text, put back when an edit is too long or does not parse.
     */
    private String m_breakAfterPrev = "1"; //$NON-NLS-1$
    private String m_breakCondition = null;
    /**
     * Created on the first condition edit by validateBreakCondition.
     */
    private IInputValidator breakConditionValidator = null;

	private Text errorMessageText;
	private String errorMessage;

	private IDLExternalLineBreakpoint fBreakpoint;
    
    /**
	 * Creates a break point properties dialog on the given 
	 * shell.
	 *
	 * @param parentShell the parent shell
	 * @param breakpoint the source line breakpoint
	 */
    public BreakpointPropertiesDialog(Shell parentShell, IDLExternalLineBreakpoint breakpoint) {
        super(parentShell);
		fBreakpoint = breakpoint;
    }
    
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.BreakpointProperties_Label);
	}
	/**
	 * OK is created as the default button and kept so getOkButton can return it.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);

		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

    private int getWidthHint(Composite parent, int chars) {
        GC gc = new GC(parent.getFont().getDevice());
        gc.setFont(parent.getFont());
        FontMetrics fm = gc.getFontMetrics();
        gc.dispose();
        return Dialog.convertWidthInCharsToPixels(fm, chars);
    }

    /**
	 * @see Dialog#createDialogArea(Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Reuses the layout made by Dialog.createDialogArea and tightens its spacing.
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.verticalSpacing = 0;
		layout.marginHeight = 8;
		int spacing = 4;
		
		String info = ""; //$NON-NLS-1$
		String file = fBreakpoint.getExternalPath();
		if (file != null) {
		    info += file;
		}
		int line = fBreakpoint.getLine();
		if (line > 0) {
		    info += "\nLine: " + line; //$NON-NLS-1$
		}
		String routine = fBreakpoint.getRoutineName();
		if (routine != null) {
		    info += "\nRoutine: " + routine; //$NON-NLS-1$
		}

		Composite subComposite = new Composite(composite, SWT.NONE);
		subComposite.setLayout(new GridLayout(1, false));
		Label label = new Label(subComposite, SWT.WRAP);

		label.setText(info);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL);
		// Fixes the wrap width so a long path wraps onto more lines instead of widening the
		// dialog.
		data.widthHint = convertHorizontalDLUsToPixels(300);
		label.setLayoutData(data);
		
		subComposite = new Composite(composite, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight = spacing;
		subComposite.setLayout(layout);
		data = new GridData();
		data.verticalIndent = 10;
		subComposite.setLayoutData(data);
		
		final Button enabled = new Button(subComposite, SWT.CHECK);
		try {
		    // If reading the flag fails, the exception is dropped and the box starts unchecked
		    // from the default false.
		    m_enabled = fBreakpoint.isEnabled();
		} catch (CoreException e2) {
		}
		enabled.setSelection(m_enabled);
		enabled.setText(Messages.BreakpointProperties_Enabled);
		enabled.addSelectionListener(new SelectionListener() {
		    public void widgetSelected(SelectionEvent e) {
		        setEnabled(enabled.getSelection());
		    }
		    public void widgetDefaultSelected(SelectionEvent e) {
		    }
		});


		subComposite = new Composite(composite, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight = spacing;
		subComposite.setLayout(layout);
		
		// break once check button
		final Button breakOnce = new Button(subComposite, SWT.CHECK);
		m_breakOnce = fBreakpoint.getBreakOnce();
		breakOnce.setSelection(m_breakOnce);
		breakOnce.setText(Messages.BreakpointProperties_BreakOnce);
		breakOnce.addSelectionListener(new SelectionListener() {
		    public void widgetSelected(SelectionEvent e) {
		        setBreakOnce(breakOnce.getSelection());
		    }
		    public void widgetDefaultSelected(SelectionEvent e) {
		    }
		});

		// break after edit window
		subComposite = new Composite(composite, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginHeight = spacing;
		subComposite.setLayout(layout);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL);
		data.horizontalIndent = 0;
		data.widthHint = convertHorizontalDLUsToPixels(300);
		subComposite.setLayoutData(data);
		
		label = new Label(subComposite, SWT.LEFT);
		label.setText(Messages.BreakpointProperties_BreakAfter);

	    // Style comes from getInputTextStyle, which both input fields share.
	    final Text textBreakAfter = new Text(subComposite, getInputTextStyle());
	    data = new GridData();
	    data.widthHint = getWidthHint(parent, 9);	    
	    textBreakAfter.setLayoutData(data);
	    
	    m_breakAfter = fBreakpoint.getBreakAfter();

		// Stored counts below 1, such as 0, show and start as 1.
		if (m_breakAfter < 1) {
			m_breakAfter = 1;
	    }
		// Set before the listeners are added, so this initial text is neither filtered nor passed
		// to validateBreakAfter.
		textBreakAfter.setText(String.valueOf(m_breakAfter));
		
	    // Rejects any inserted text that does not parse as an int; deletions insert "" and pass.
	    textBreakAfter.addVerifyListener(new VerifyListener() {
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
	    textBreakAfter.addModifyListener(new ModifyListener() {
	    	public void modifyText(ModifyEvent e) {
	    		validateBreakAfter((Text)e.widget);
	    	}
	    });

		// break condition edit window
		subComposite = new Composite(composite, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginHeight = spacing;
		subComposite.setLayout(layout);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL);
		data.horizontalIndent = 0;
		data.widthHint = getWidthHint(parent, 40);
		subComposite.setLayoutData(data);
		
       	label = new Label(subComposite, SWT.LEFT);
    	label.setText(Messages.BreakpointProperties_Condition);

    	// create and assign the text control
    	final Text textBreakCondition = new Text(subComposite, getInputTextStyle());
    	// Read before the listener is added, so m_breakCondition stays as the breakpoint's value,
    	// possibly null, until the user edits the field.
    	m_breakCondition = fBreakpoint.getBreakCondition();
    	if (m_breakCondition != null) {
			textBreakCondition.setText(m_breakCondition);
    	}
    	data = new GridData();
    	data.widthHint = getWidthHint(parent, 40);
    	textBreakCondition.setLayoutData(data);
    	textBreakCondition.addModifyListener(new ModifyListener() {
    		public void modifyText(ModifyEvent e) {
    			validateBreakCondition((Text)e.widget);
    		}
    	});
		
		// Applies the dialog font to every control created above.
		applyDialogFont(composite);
		return composite;
	}

	/**
	 * Returns the error message label
	 * 
	 * @return the error message label
	 * @deprecated use setErrorMessage(String) instead
	 */
	@Deprecated
	protected Label getErrorMessageLabel() {
		return null;
	}

    /**
     * Returns the OK button.
     * 
     * @return the OK button
     */
    protected Button getOkButton() {
        // Null until createButtonsForButtonBar has run.
        return okButton;
    }

    public boolean getBreakOnce() {
        return m_breakOnce;
    }
    public void setBreakOnce(boolean isBreakOnce) {
        m_breakOnce = isBreakOnce;
    }

    public boolean getEnabled() {
        return m_enabled;
    }
    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    /**
     * After createDialogArea this is at least 1: the initial value is clamped, and every path in
     * validateBreakAfter keeps it at 1 or more.
     */
    public int getBreakAfter() {
        return m_breakAfter;
    }

    /**
     * Null when the breakpoint had no condition and the field was never edited.
     */
    public String getBreakCondition() {
        return m_breakCondition;
    }

    /**
     * Turns the field text into m_breakAfter and remembers the last accepted text in
     * m_breakAfterPrev. Empty text means 1, "0" gives 1 and remembers "1", and "25" gives 25 and
     * remembers "25".
     */
    protected void validateBreakAfter(Text widget) {
        String txt = widget.getText();
        // empty text means break after 1
        if (txt == null || txt.trim().length() == 0) {
            m_breakAfter = 1;
            m_breakAfterPrev = "1"; //$NON-NLS-1$
    
        } else if (txt.trim().length() > 9) {
            // Resetting the text raises a new modify event, so this method runs again on the
            // restored text. After "25", pasting ten digits puts "25" back.
            widget.setText(m_breakAfterPrev);
        } else {
            try {
                m_breakAfter = Integer.valueOf(txt).intValue();
				if (m_breakAfter < 1) {
					m_breakAfter = 1;
					txt = "1";
                }
                m_breakAfterPrev = txt;
            } catch (NumberFormatException e1) {
                // The whole text can still fail to parse although each insert passed. For example,
                // "-5" inserted after "3" gives "3-5", and the last accepted text is then
                // restored.
                widget.setText(m_breakAfterPrev);
            }
        }
    }
    
    /**
     * The validator, created once, accepts any text, so the error message is cleared and the
     * condition takes the field text on every edit.
     */
    protected void validateBreakCondition(Text widget) {
        String errorMsg = null;
        String txt = widget.getText();
		if (breakConditionValidator == null) {
			breakConditionValidator = new IInputValidator() {
				@Override
				public String isValid(String newText) {
					return null;	
				}
			};
		}
		errorMsg = breakConditionValidator.isValid(txt);
		setErrorMessage(errorMsg);
		if (errorMsg == null) {
			m_breakCondition = txt;
		}
    }
    
	/**
	 * Sets this dialogs error message to the argument.
	 * Typically used to report validation errors such as
	 * duplicate names. Setting the message to <code>null</code>
	 * or the empty string removes the error message display.
	 *
	 * @param errorMsg the error message to display
	 *		or the empty string or <code>null</code>
	 */
	public void setErrorMessage(String errorMsg) {
		// OK is enabled only when the message is null, while the error text is shown only when the
		// message has non-whitespace characters.
		errorMessage = errorMsg;
		if (errorMessageText != null && !errorMessageText.isDisposed()) {
			errorMessageText.setText(errorMessage == null ? " \n " : errorMessage);  //$NON-NLS-1$
			boolean hasError = errorMessage != null && (StringConverter.removeWhiteSpaces(errorMessage)).length() > 0;
			errorMessageText.setEnabled(hasError);
			errorMessageText.setVisible(hasError);
			errorMessageText.getParent().update();
			// Access the ok button by id, in case clients have overridden button creation.
			Control button = getButton(IDialogConstants.OK_ID);
			if (button != null) {
				button.setEnabled(errorMessage == null);
			}
		}
	}
    
    /**
     * Protected so a subclass can change the style of both input fields.
     */
    protected int getInputTextStyle() {
		return SWT.SINGLE | SWT.BORDER;
	}

}
