package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.ui.Messages;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This class provides a contribution item with a combo for entering a filter
 * (the entered filter may be empty).
 */
public class FilteredComboContributionItem extends ControlContribution {

	IComboFilterer m_filterer;
	Combo m_combo;
	
	/**
	 * Construct the combo item.
	 * @param filterer Receives the filter text whenever it changes.
	 */
	public FilteredComboContributionItem(IComboFilterer filterer)
	{
		super("combo"); //$NON-NLS-1$
		m_filterer = filterer;
	}
	
	protected Control createControl(Composite parent)
	{
		m_combo = new Combo(parent,SWT.DROP_DOWN);
		m_combo.setToolTipText(Messages.ComboFilterTooltip);
	    // Index 0 is always the blank entry; it stands for the empty filter and is the fallback
	    // selection.
	    m_combo.add("", 0); //$NON-NLS-1$

	    m_combo.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e)
			{
				// Every text change, typed or selected, is passed to the filterer.
				m_filterer.updateFilter(m_combo.getText());
			}
	    });       

		m_combo.addSelectionListener(new SelectionAdapter()
	    {
			public void widgetSelected(SelectionEvent event)
			{
				int index = m_combo.getSelectionIndex();
				// -1 means nothing is selected; the blank entry is then selected, so the filter
				// becomes empty.
				if(index == -1){
					index = 0;
					m_combo.select(0);
				}
				m_filterer.updateFilter(m_combo.getItem(index));
			}
			
			// The default selection is when user hits ENTER.  This is when we need to
			// remember the entered text.
			public void widgetDefaultSelected(SelectionEvent event)
			{
				String text = m_combo.getText();
				int index;
				if(text == null || text.length() == 0) {
					index = 0;		// Use initial blank entry.
				} else {
					index = m_combo.getItemCount() - 1;
					
					// Find already existing entry.
					while(index >= 0 && !text.equalsIgnoreCase(m_combo.getItem(index))) {
						--index;
					}
							
					// If not already existing, add the new entry.
					if(index < 0) {
						m_combo.add(text);
						// add appends, so the new entry is the last item.
						index = m_combo.getItemCount() - 1;
					}
				}
				
				m_combo.select(index); // Make the entry selected
				m_filterer.updateFilter(m_combo.getItem(index)); // Perform callback
			}
	    });       

	    return m_combo;
	}

	/**
	 * Sets the combo text, focuses the combo and places the caret at the end.
	 * @param text
	 */
	public void setText(String text)
	{
		m_combo.setText(text);
		m_combo.setFocus();
		int len = m_combo.getText().length();
        // A selection from len to len is empty and leaves the caret after the last character.
        m_combo.setSelection(new Point(len,len));
	}
}
