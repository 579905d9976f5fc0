/*
 * Supplies a toolbar text field whose edits are passed to an IComboFilterer as filter text. While
 * the field is empty and unfocused, it shows a gray placeholder, and m_isNull marks that state so
 * the placeholder is never sent as a filter. Gaining focus clears the placeholder, and losing
 * focus with empty text restores it. The field's width is computed once from font metrics and
 * cached, and the font copy it creates is released in dispose.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.ui.Messages;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * This class provides a contribution item with an entry field for entering
 * filter text (the entered filter may be empty).
 */
public class FilteredTextContributionItem extends ControlContribution
{
	IComboFilterer m_filterer;
	Text m_text;
	private Font m_font; // Font used in m_text
	/**
	 * True while the placeholder is shown; only setDefaultFilterText writes it.
	 */
	boolean m_isNull;
	private Color m_gray;
	/**
	 * Cached after the first computeWidth call, and reused for the layout width hint.
	 */
	private Point m_size;
	/**
	 * Applied only inside createControl, so setHelp must be called before the control is created.
	 */
	private String m_helpContext;
	
	public FilteredTextContributionItem(IComboFilterer filterer)
	{
		super("com.cyroro.idldt.internal.ui.FilteredTextContributionItem"); //$NON-NLS-1$
		m_filterer = filterer;
	}
	
	protected int computeWidth(Control control){
		if(m_size == null) {
			GC gc = new GC(control);
			FontMetrics fm = gc.getFontMetrics();
			
			// Fifteen average character widths. Example: an average width of 7 pixels gives a
			// 105-pixel field.
			m_size = new Point(15 * fm.getAverageCharWidth(), fm.getHeight());
			
			gc.dispose();
		}
		return m_size.x;
	}
	
	protected Control createControl(Composite parent)
	{
		//	Create a new parent with small margins.
		Composite myparent = new Composite(parent,SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 1;
		layout.marginWidth = 2;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		myparent.setLayout(layout);
				
	    Composite borderControl = new Composite(myparent,SWT.BORDER);
	    GridData data = new GridData();
	    data.grabExcessHorizontalSpace = true;
	    data.verticalAlignment = SWT.BOTTOM;
	    borderControl.setLayoutData(data);
	    layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
	    borderControl.setLayout(layout);
	 
	    m_text = new Text(borderControl,SWT.SINGLE); 
		
		// Use a copy of the system font
		FontData []f = parent.getDisplay().getSystemFont().getFontData();
	
		// This item owns this font and must release it, which dispose does.
		m_font = new Font(parent.getDisplay(),f[0].getName(),f[0].getHeight(),f[0].getStyle());
		m_text.setFont(m_font);
		
		// Set the tool tip
		m_text.setToolTipText(Messages.ComboFilterTooltip);
		
		// Runs before the modify listener is added, so setting the placeholder sends no filter
		// update.
		setDefaultFilterText(true);
		if(m_helpContext != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(m_text, m_helpContext);
		}
		
		// Fills m_size, which the width hint below reads.
		computeWidth(m_text);
		
	    // Size the text field to the computed width.
	    data = new GridData();
	    data.grabExcessHorizontalSpace = true;
	    data.widthHint = m_size.x;
	    m_text.setLayoutData(data);
	   
		m_text.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				if(m_isNull) {
					// Clearing m_isNull first means the following setText("") is sent to the
					// filterer as an empty filter.
					setDefaultFilterText(false);
					m_text.setText(""); //$NON-NLS-1$
				}
			}

			public void focusLost(FocusEvent e)
			{
				String text = m_text.getText();
				if(text.length() == 0) { // If we have no text then we'll need the default
					setDefaultFilterText(true);
				}
			}
		});
			
		m_text.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				// Skips edits made while the placeholder is shown, such as the placeholder text
				// itself.
				if(!m_isNull) {
					String text = m_text.getText();
					m_filterer.updateFilter(text);
				}
			}
		});
	
		return myparent;
	}
	
	public void setHelp(String helpContext)
	{
		m_helpContext = helpContext;
	}

	void setDefaultFilterText(boolean setDefault)
	{
		// Set before setText below, so the modify event that setText fires sees the new state.
		m_isNull = setDefault;
		if(setDefault) {
			if(m_gray == null)
				m_gray = Display.getCurrent().getSystemColor(33);
			m_text.setForeground(m_gray);
			m_text.setText(Messages.ComboFilterText);
		} else {
			// A null foreground restores the widget's default color.
			m_text.setForeground(null);
		}
	}
	
	public void setText(String text)
	{
		// Leaves placeholder mode first, so the given text reaches the filterer.
		setDefaultFilterText(false);
		m_text.setText(text);
		m_text.setFocus();
		int len = m_text.getText().length();
        // Puts the caret after the last character.
        m_text.setSelection(len);
	}
	
	@Override
	public void dispose(){
		// The font is null if createControl never ran.
		if (m_font != null) {
			m_font.dispose();
		}
		super.dispose();
	}
	

}
