/*
 * Gives each tree row its column texts, and no row has an image. A group shows its description in
 * column 0 and an empty string elsewhere. A command, whether bare or wrapped, shows its text in
 * the command column and its date text in the date column.
 */
package com.cyroro.idldt.historyview;

import com.cyroro.idldt.core.IHistoricalCommand;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class CommandHistoryTreeLabelProvider extends LabelProvider implements ITableLabelProvider
{
    static final int COLUMN_COMMAND = 0;
    static final int COLUMN_DATE    = 1;
    
    public CommandHistoryTreeLabelProvider()
    {
    }

    @Override
    public Image getColumnImage( Object element, int columnIndex )
    {
        return null;
    }

    @Override
    public String getColumnText( Object element, int columnIndex )
    {
        IHistoricalCommand command;
        
        if( element instanceof CmdGroup )
        {
            if( columnIndex == 0 )
                return ((CmdGroup)element).getText();
            else
                return "";
        }
        
        // Wrapped tree commands and bare flat-list commands are reduced to one interface so the
        // switch serves both; any other column index yields an empty string.
        if( element instanceof HistoricalCmd )
            command = ((HistoricalCmd)element).getCommand();
        else if( element instanceof IHistoricalCommand )
            command = (IHistoricalCommand)element;
        else
            return "";

        switch( columnIndex )
        {
            case COLUMN_COMMAND:
                return command.getText();
                
            case COLUMN_DATE:
                return command.getDateText();
        }
        
        return "";
    }
}
