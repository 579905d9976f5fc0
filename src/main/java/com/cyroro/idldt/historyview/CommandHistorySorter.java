/*
 * Orders history rows in one of two ways, depending on the viewer's content provider. In a flat
 * list, commands are compared either by date or by trimmed, case-insensitive text, each with its
 * own direction multiplier. In the tree, groups are ordered by group ID in a direction tied to the
 * date multiplier, and commands inside a group are ordered by date. The column-flip methods switch
 * the mode and direction and return the matching SWT direction.
 */
package com.cyroro.idldt.historyview;

import com.cyroro.idldt.core.IHistoricalCommand;

import java.util.Date;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;

public class CommandHistorySorter extends ViewerSorter
{
    /**
     * Direction multipliers are 1 for ascending (SWT.UP) and -1 for descending, and both start
     * ascending.
     */
    private int m_dat_iorder = 1;
    private int m_cmd_iorder = 1;
    private boolean m_sorting_on_date = true;

    public CommandHistorySorter()
    {
    }
    
    /**
     * Only forces date mode; passing false leaves the current mode unchanged.
     */
    public void setSortContext(boolean bTreeView)
    {
        if( bTreeView )
        {
            m_sorting_on_date = true;
        }
    }
    
    public boolean getSortByDate()
    {
        return m_sorting_on_date;
    }
    
    public void setSortByDate( boolean sortByDate )
    {
        m_sorting_on_date = sortByDate;
    }
    
    public int getDirection()
    {
        if( m_sorting_on_date )
            return m_dat_iorder==1 ? SWT.UP : SWT.DOWN;
        else
            return m_cmd_iorder==1 ? SWT.UP : SWT.DOWN;
    }
    
    public void setDirection( int direction )
    {
        if( m_sorting_on_date )
            m_dat_iorder = direction==SWT.UP ? 1 : -1;
        else
            m_cmd_iorder = direction==SWT.UP ? 1 : -1;
    }
    
    /**
     * Entering date mode reverses the saved date direction rather than resetting it, so 1 becomes
     * -1 and SWT.DOWN is returned.
     */
    public int flipDateColumnOrder()
    {
        m_sorting_on_date = true; // enter date sorting mode
        m_dat_iorder *= -1; // flip the date sorting order
        return getDirection();

    }
    
    public int flipCmdColumnOrder()
    {
        if( m_sorting_on_date)
        {
            m_sorting_on_date = false; // enter command sorting mode
            m_cmd_iorder = 1; // always start command sorting in ascending order
        }
        else
            m_cmd_iorder *= -1; // flip the command sorting order

        return getDirection();
    }
    
    @Override
    public int category( Object element )
    {
        if( element instanceof CmdGroup )
            return ((CmdGroup)element).getID();

        return 0;
    }

    private int compareCommands( String c1, String c2 )
    {
        String c1t = c1.trim();
        String c2t = c2.trim();
        int iorder = c1t.compareToIgnoreCase( c2t );
        iorder *= m_cmd_iorder;
        return iorder;
    }
    
    private int compareDates( Date d1, Date d2 )
    {
        int iorder = d1.compareTo( d2 );
        iorder *= m_dat_iorder;
        return iorder;
    }

    @Override
    public int compare( Viewer viewer, Object e1, Object e2 )
    {
        CommandHistoryTreeContentProvider cp = null;
        boolean bTreeView = false;
        
        if( viewer != null && viewer instanceof TreeViewer )
        {
            // Any TreeViewer is assumed to use this content provider, since the cast is unchecked;
            // other viewers and null take the flat-list path.
            cp = (CommandHistoryTreeContentProvider)(((TreeViewer)viewer).getContentProvider());
            bTreeView = cp.getTreeView();
        }
        
        if( !bTreeView )
        {
            if( e1 instanceof IHistoricalCommand && e2 instanceof IHistoricalCommand )
            {
                IHistoricalCommand hc1 = (IHistoricalCommand)e1;
                IHistoricalCommand hc2 = (IHistoricalCommand)e2;
                
                if( m_sorting_on_date )
                    return compareDates( hc1.getDate(), hc2.getDate() );
                else
                    return compareCommands( hc1.getText(), hc2.getText() );
            }
            
            return 0;
        }

        int cat1 = category( e1 );
        int cat2 = category( e2 );
        if( cat1 != cat2 )
        {
            // With date multiplier 1, higher IDs sort first. For today (0) against older (6), cat2
            // - cat1 = 6, which is positive, so today sorts after older; multiplier -1 gives -6
            // and puts today first.
            if( m_dat_iorder == 1 )
                return cat2 - cat1;
            
            return cat1 - cat2;
        }

        // Equal categories here are expected for siblings under one group, which are HistoricalCmd
        // wrappers, ordered by date in the date direction.
        HistoricalCmd hc1 = (HistoricalCmd)e1;
        HistoricalCmd hc2 = (HistoricalCmd)e2;
        return compareDates( hc1.getDate(), hc2.getDate() );
    }

}
