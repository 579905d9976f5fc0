package com.cyroro.idldt.preferences;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Preference page control class that displays an integer entry text box.  Supports getting, setting,
 * and applying default values.  Optionally support a default state, which displays a default text 
 * at the default value row which is automatically interpreted.  Supports only unsigned integers by default.<br>
 * 
 */
public class PPC_Integer implements IPrefPageControl
{
    protected String prefName = "";  //$NON-NLS-1$
    protected String labelText = ""; //$NON-NLS-1$
    protected boolean allowNegative = false;
    protected boolean allowZero = true;
    protected int numCols = -1;		// number of columns in the text box
    protected boolean useDefaultText = false;	// true if default text is displayed for default value
    protected int defaultValue = 0;	// the default value of this object
    protected String defaultText = "0";  // the text displayed for the default value //$NON-NLS-1$
    protected Text text;
    boolean showingDefaultText = false;  // true if default text is currently displayed 
    private String initialValue;
    private boolean initialValueFlag = false;
    boolean setFlag;  // used to prevent running the TextVerifyListener on programmatic setText() calls
    boolean setFlagModify;  // used to prevent running the TextModifyListener on programmatic setText() calls
		
	/**
	 * @see com.cyroro.idldt.preferences.IPrefPageControl#createControl(Composite)
	 */
    public void createControl(Composite parent)
    {
    	// The default is read once here, and performDefaults and getValue both rely on this copy.
    	defaultValue = UIPreferenceManager.getPreferenceStore().getDefaultInt(prefName);
    	
        Label label;
        label = new Label(parent, SWT.NONE);
        label.setText(labelText);
                
        GridData data;

        text = new Text(parent, SWT.SINGLE | SWT.BORDER);
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        text.setLayoutData(data);
        // -1 means fill the row. Otherwise the width is fixed, for example numCols 4 with an
        // average character width of 7 pixels asks for 28 pixels plus the border trim.
        if (numCols != -1) {
        	data.grabExcessHorizontalSpace = false;
        	data.horizontalAlignment = SWT.LEFT;
        	GC gc = new GC(text);
        	FontMetrics fm = gc.getFontMetrics();
        	// The GC holds a native resource and is only needed for the metrics.
        	gc.dispose();
            data.widthHint = text.computeSize(numCols * fm.getAverageCharWidth(), text.getLineHeight()).x;
            // don't allow more than numCols characters to be entered
            text.setTextLimit(numCols);
        }
        text.addVerifyListener(new TextVerifyListener());
        text.addModifyListener(new TextModifyListener());
        text.addFocusListener(new TextFocusListener());
    }
	
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performDefaults()
     */
    public void performDefaults()
    {
        setFlag = true;
        // setFlag lets the whole string pass verification. setFlagModify stays false, so with
        // useDefaultText the modify listener swaps in defaultText.
        text.setText(Integer.toString(defaultValue));
        setFlag = false;
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#performOk()
     */
    public void performOk()
    {
        int val;
        try {
            // Text that does not parse leaves both the store and the baseline unchanged.
            val = Integer.parseInt(getValue()[0]);
        }
        catch (NumberFormatException nfe) {
            return;
        }
        	
        UIPreferenceManager.getPreferenceStore().setValue(prefName, val);
        setInitialValue(); // set compare value
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getPrefName()
     */
    public String [] getPrefName()
    {
        String currentValue = text.getText();
        // Compares the displayed text, which may be defaultText, against the text recorded at the
        // baseline.
        if(initialValueFlag && (currentValue.equals(initialValue))) return new String[] {""};   //$NON-NLS-1$
        
    	return new String[] {prefName};
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getValue()
     */
    public String [] getValue()
    {
    	// While defaultText is displayed the field holds no number, so defaultValue is reported
    	// instead.
    	String val = (showingDefaultText)? Integer.toString(defaultValue) : text.getText();
    	return new String[] {val};
    }   
    
    private void setInitialValue() 
    {
        initialValue = text.getText();
        initialValueFlag = true;
    }
    
    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#setValue(Object[])
     */
    public void setValue(Object[] value)
    {
    	// setFlag is cleared before each exit so that later typing is verified again.
    	setFlag = true;
    	if(value == null) {
    		// if there was no value passed in, use the preference store value
		    int val = UIPreferenceManager.getPreferenceStore().getInt(prefName);
		    text.setText(Integer.toString(val));
		    setFlag = false;
		    return;
    	}
        // else we have a value
		text.setText((String)value[0]);
	    setFlag = false;  // setFlag keeps verifyText() from filtering the programmatic text
        // Only the first setValue with a value fixes the baseline.
        if(!initialValueFlag) setInitialValue();
    }

    class TextVerifyListener implements VerifyListener
	{
		public void verifyText(VerifyEvent e)
		{
			// A programmatic setText arrives as one event with no typed character and would
			// otherwise be rejected below.
			if (setFlag) 
            return;  // don't verify setValue(); it screws up handling of defaultValue
        
            // if we're showing default text, delete it after the first character is typed
            // regardless of what the character is
            if (showingDefaultText) { // delete all text
                // setFlag lets the clearing setText through this same listener.
                setFlag = true;
                text.setText(""); //$NON-NLS-1$
                setFlag = false;
                showingDefaultText = false;
            }
            // Only e.character is checked, so text arriving without a typed character, such as a
            // paste, is rejected.
            if(e.character >= '0' && e.character <= '9') return;  // digits are always allowed
            if(e.character == '\b' || e.character == '\177') return;  // backspace and delete are allowed
            // A minus is accepted only at position 0 when allowNegative is set; every other case
            // falls through and is rejected.
            if(e.character == '-') {  // minus sign is OK if allowNegative and minus is first
                if(!allowNegative) e.doit = false;    // can't have a minus
                else if(e.start == 0) return;  // can have a minus
            }
			e.doit = false;
		}		
	}

    class TextModifyListener implements ModifyListener
	{
		public void modifyText(ModifyEvent e)
		{
            // setFlagModify is set only while this listener replaces the text itself, which stops
            // it re-entering.
            if (setFlagModify) 
            	return;  // don't modify setValue(); it screws up handling of defaultValue
            
            // see if we've typed the defaultValue into the editor; if so, display defaultText.
			String s = text.getText();
			try {		
				// For example, with useDefaultText and defaultValue 0, typing "0" shows
				// defaultText. Non-numbers are left as typed.
				int value = Integer.parseInt(s);
                if (useDefaultText && (value == defaultValue)) {
                    setFlag = true; // indicate programmatic call to setText
                    setFlagModify = true;
                    // setFlag lets defaultText pass verification even though it is not a number.
                    text.setText(defaultText);
                    setFlag = false;
                    setFlagModify = false;
                    showingDefaultText = true;
                }
            }
			catch (NumberFormatException ex) {
				return;
			}
        }
	}

    class TextFocusListener implements FocusListener
	{
        public void focusGained(FocusEvent e)
        {
        }
		public void focusLost(FocusEvent fe)
		{
			// On leaving the field, negatives become "0" when not allowed, zero becomes "1" when
			// not allowed, and defaultText is shown again.
			String s = text.getText();
            setFlag = true;
			try {
				int val = Integer.parseInt(getValue()[0]);
				if(val < 0 && !allowNegative) s = Integer.toString(0);
				if(val ==0 && !allowZero) s = Integer.toString(1);
                if(showingDefaultText) s = defaultText; 
				
				text.setText(s);
			}
			catch (NumberFormatException nfe) {
				// Text that does not parse, such as "" or a lone "-", becomes the least legal
				// value.
				text.setText(allowZero? "0" : "1");	// set to a safe least legal value //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			finally {
	            // Runs on both paths, including the early return.
	            setFlag = false;				
			}	
		}
	}

}
