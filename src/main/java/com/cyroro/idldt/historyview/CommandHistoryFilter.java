/*
 * Hides history commands whose text does not match the current filter with a trailing wildcard
 * appended. Group rows and unrecognised elements always pass, and a null or empty filter lets
 * every element through.
 */
package com.cyroro.idldt.historyview;

import com.cyroro.idldt.core.IHistoricalCommand;
import com.cyroro.idldt.profiler.Wildcard;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class CommandHistoryFilter extends ViewerFilter
{
    private String m_filter = null;

    @Override
    public boolean select( Viewer viewer, Object parentElement, Object element )
    {
        String cmd = "";
        
        if( m_filter==null || m_filter.length()==0 )
            return true;
        
        // Groups pass even when none of their commands match, so the group headings stay visible.
        if( element instanceof CmdGroup ) // always show groups
            return true;
        
        if( element instanceof IHistoricalCommand )
        {
            cmd = ((IHistoricalCommand)element).getText();
        }
        else if( element instanceof HistoricalCmd )
        {
            cmd = ((HistoricalCmd)element).getText();
        }
        else
        {
            return true;
        }

        // The filter gets a trailing "*" before matching, so for filter "pr" the pattern passed to
        // Wildcard is "pr*".
        return Wildcard.matches( m_filter + "*", cmd, true );
    }

    public String getFilter()
    {
        return m_filter;
    }

    public void setFilter( String filter )
    {
        m_filter = filter;
    }

}
