/*
 * Supplies the history view's rows either as the flat array of commands from the command history
 * or as groups by command age built from it. It registers as a listener on the history it receives
 * as viewer input. It rebuilds the groups whenever the input changes and on any history change
 * other than an added command. For an added command it only appends that command to the Today
 * group, and each change then schedules a viewer refresh through the display. It also saves and
 * restores each group's expanded state in a memento, under keys derived from the group ID.
 */
package com.cyroro.idldt.historyview;

import com.cyroro.idldt.core.ICommandHistory;
import com.cyroro.idldt.core.ICommandHistoryListener;
import com.cyroro.idldt.core.IHistoricalCommand;
import com.cyroro.idldt.ui.Messages;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.eclipse.jface.viewers.IBasicPropertyConstants;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;

class CommandHistoryTreeContentProvider implements ITreeContentProvider, IBasicPropertyConstants, ICommandHistoryListener
{
    /**
     * Group IDs serve as indexes into m_grpDesc, as the sorter's category values and as the
     * memento key suffix, so these three uses must stay in step.
     */
    private static final int GRP_TODAY     = 0;
    private static final int GRP_YESTERDAY = 1;
    private static final int GRP_THISWEEK  = 2;
    private static final int GRP_LASTWEEK  = 3;
    private static final int GRP_THISMONTH = 4;
    private static final int GRP_LASTMONTH = 5;
    private static final int GRP_OLDER     = 6;
    private static final int GRP_NODATE    = 7;
    private final String[] m_grpDesc =
    { 
        Messages.CommandHistory_Today, 
        Messages.CommandHistory_Yesterday, 
        Messages.CommandHistory_ThisWeek, 
        Messages.CommandHistory_LastWeek, 
        Messages.CommandHistory_ThisMonth, 
        Messages.CommandHistory_LastMonth, 
        Messages.CommandHistory_Older, 
        Messages.CommandHistory_NoDate 
    };
    /**
     * m_flatmodel is the viewer input and the source of all commands; m_treemodel holds only
     * non-empty groups, in ID order after a rebuild.
     */
    private ICommandHistory m_flatmodel;
    private CmdGroups m_treemodel;
    Viewer m_viewer;
    /**
     * Read by the sorter to choose between tree ordering and flat-list ordering.
     */
    private boolean m_bCurrentViewIsTreeView = true;
    private boolean m_bUpdateIsCommandAdded = false;
    
    public CommandHistoryTreeContentProvider()
    {
        // Starts with room for 10 groups and grows by 2; at most eight groups exist.
        m_treemodel = new CmdGroups( 10, 2 );
    }

    public boolean getTreeView()
    {
        return m_bCurrentViewIsTreeView; 
    }
    
    public void setTreeView(boolean bTreeView)
    {
        m_bCurrentViewIsTreeView = bTreeView; 
    }
    
    public void scrollToMostRecent()
    {
        if( m_viewer == null )
            return;
        
        Control ctrl = m_viewer.getControl();
        
        if( ctrl == null || ctrl.isDisposed() )
            return;
        
        // The cast assumes the viewer is a TreeViewer.
        TreeViewer tv = (TreeViewer)m_viewer;
        
        Object cmd = null;
        
        if( m_bCurrentViewIsTreeView )
        {
            // The first group is treated as the newest; its last element is revealed, which is the
            // last command appended to that group.
            CmdGroup grp = m_treemodel.getFirstGroup();
            if( grp != null && grp.size()>0 )
            {
                tv.reveal( grp );
                cmd = grp.elementAt( grp.size()-1 );
            }
        }
        else
        {
            // In flat mode the history's last command is revealed directly.
            cmd = m_flatmodel.getLastCommand();
        }
        
        if( cmd != null )
        {
            tv.reveal( cmd );
        }
    }
    
    @Override
    public void commandHistoryChanged()
    {
        // Notifications can arrive before inputChanged has set the history.
        if( m_flatmodel == null )
            return; // too soon
        
        // The history reports whether this change only appended a command, which takes the cheaper
        // incremental path instead of a full rebuild.
        m_bUpdateIsCommandAdded = m_flatmodel.IsUpdateCommandAdded();
        
        if( m_bUpdateIsCommandAdded )
            UpdateWithNewCommand();
        else
            RebuildInternalModel();
        
        // refresh on UI thread
        m_viewer.getControl().getDisplay().asyncExec( new Runnable()
        {
            @Override
            public void run()
            {
                // Deferred through asyncExec, so the refresh runs on the display's thread after
                // this method returns.
                m_viewer.refresh();
            }
        } );
    }

    private void UpdateWithNewCommand()
    {
        if( m_flatmodel == null )
            return; // too soon

        IHistoricalCommand cmd = m_flatmodel.getLastCommand();
        // The new command is put into Today without checking its date. If Today is missing, it is
        // created and inserted at index 0, which equals GRP_TODAY, so it stays the first root.
        CmdGroup grpToday = m_treemodel.getGroupFromID( GRP_TODAY );
        
        if( grpToday == null )
        {
        	grpToday = new CmdGroup( m_treemodel, GRP_TODAY, m_grpDesc[GRP_TODAY] );
        	m_treemodel.insertElementAt( grpToday, GRP_TODAY );
        }
        
        grpToday.addCmd( cmd );
    }

    private void RebuildInternalModel( )
    {
        // Groups are cleared before the null check, so an absent history leaves an empty tree.
        m_treemodel.clear(); // clear all the groups
        
        if( m_flatmodel == null )
            return; // too soon

        int nCmds = m_flatmodel.getSize();
        
        if( nCmds == 0 )
            return; // no commands to categorize and add to groups

        IHistoricalCommand[] cmds = m_flatmodel.getCommands();
        // All eight groups are created up front, and empty ones are dropped when the tree is
        // assembled.
        CmdGroup grpToday     = new CmdGroup( m_treemodel, GRP_TODAY,     m_grpDesc[GRP_TODAY] );
        CmdGroup grpYesterday = new CmdGroup( m_treemodel, GRP_YESTERDAY, m_grpDesc[GRP_YESTERDAY] );
        CmdGroup grpThisWeek  = new CmdGroup( m_treemodel, GRP_THISWEEK,  m_grpDesc[GRP_THISWEEK] );
        CmdGroup grpLastWeek  = new CmdGroup( m_treemodel, GRP_LASTWEEK,  m_grpDesc[GRP_LASTWEEK] );
        CmdGroup grpThisMonth = new CmdGroup( m_treemodel, GRP_THISMONTH, m_grpDesc[GRP_THISMONTH] );
        CmdGroup grpLastMonth = new CmdGroup( m_treemodel, GRP_LASTMONTH, m_grpDesc[GRP_LASTMONTH] );
        CmdGroup grpOlder     = new CmdGroup( m_treemodel, GRP_OLDER,     m_grpDesc[GRP_OLDER] );
        CmdGroup grpNoDate    = new CmdGroup( m_treemodel, GRP_NODATE,    m_grpDesc[GRP_NODATE] );

        // get the todays date info
        Calendar calCmd   = new GregorianCalendar();
        // Both calendars use the default time zone and locale, so the current date and each
        // command's date are split into fields the same way, including week numbering.
        Calendar calToday = Calendar.getInstance();
        int currYear  = calToday.get( Calendar.YEAR );
        int currDOY   = calToday.get( Calendar.DAY_OF_YEAR ); // day's since Jan 1st of this year
        int currWOY   = calToday.get( Calendar.WEEK_OF_YEAR );
        int currMonth = calToday.get( Calendar.MONTH ); // 0-based month

        // now categorize the commands based on their age
        for( int i=0; i<nCmds; ++i )
        {
            IHistoricalCommand cmd = cmds[i];
            
            // One calendar is reused for every command by resetting its time.
            calCmd.setTime( cmd.getDate() );
            
            int cmdYear  = calCmd.get( Calendar.YEAR );
            int cmdDOY   = calCmd.get( Calendar.DAY_OF_YEAR );
            int cmdWOY   = calCmd.get( Calendar.WEEK_OF_YEAR );
            int cmdMonth = calCmd.get( Calendar.MONTH ); // 0-based month
            
            boolean bAdded = false;
            
            if( !cmd.haveDate() )
            {
                grpNoDate.addCmd( cmd );
                bAdded = true;
            }
            else if( cmdYear == currYear )
            {
                // Within the current year the checks run from narrowest to widest, and the first
                // match wins. With today on day 100, a command on day 99 is Yesterday even if it
                // is also in this week, and one on day 96 in the same week goes to This Week.
                if( currDOY == cmdDOY )
                {
                    grpToday.addCmd( cmd );
                    bAdded = true;
                }
                else if( (currDOY-cmdDOY) == 1 )
                {
                    grpYesterday.addCmd( cmd );
                    bAdded = true;
                }
                else if( currWOY == cmdWOY )
                {
                    grpThisWeek.addCmd( cmd );
                    bAdded = true;
                }
                else if( (currWOY-cmdWOY) == 1 )
                {
                    grpLastWeek.addCmd( cmd );
                    bAdded = true;
                }
                else if( currMonth == cmdMonth )
                {
                    grpThisMonth.addCmd( cmd );
                    bAdded = true;
                }
                else if( (currMonth-cmdMonth) == 1 )
                {
                    grpLastMonth.addCmd( cmd );
                    bAdded = true;
                }
            }
            
            // Dated commands that match no range land here, as do commands from any other year,
            // including the end of last year.
            if( !bAdded )
            {
                grpOlder.addCmd( cmd );
            }
        }

        // assemble the final tree model, ignoring any empty groups
        if( grpToday.size()>0 ) m_treemodel.addGroup( grpToday );
        // Appending in ID order keeps Today at index 0, which scrollToMostRecent and the insert in
        // UpdateWithNewCommand rely on.
        if( grpYesterday.size()>0 ) m_treemodel.addGroup( grpYesterday );
        if( grpThisWeek.size()>0 ) m_treemodel.addGroup( grpThisWeek  );
        if( grpLastWeek.size()>0 ) m_treemodel.addGroup( grpLastWeek );
        if( grpThisMonth.size()>0 ) m_treemodel.addGroup( grpThisMonth );
        if( grpLastMonth.size()>0 ) m_treemodel.addGroup( grpLastMonth );
        if( grpOlder.size()>0 ) m_treemodel.addGroup( grpOlder );
        if( grpNoDate.size()>0 ) m_treemodel.addGroup( grpNoDate );
    }
    
    @Override
    public Object[] getChildren( Object element )
    {
        // In flat mode no element has children, so the viewer shows only root commands.
        if( m_bCurrentViewIsTreeView )
        {
            if( element instanceof CmdGroup )
            {
                CmdGroup cmdgrp = (CmdGroup)element;
                return cmdgrp.getChildren();
            }
            
            return null;
        }

        return null;
    }

    @Override
    public Object getParent( Object element )
    {
        if( m_bCurrentViewIsTreeView )
        {
            // Groups report the object passed to them at construction, and commands report
            // whatever their HistoricalCmd wrapper returns.
            if( element instanceof CmdGroup )
                return ((CmdGroup)element).getParent();
            else if( element instanceof HistoricalCmd )
                return ((HistoricalCmd)element).getParent();
            
            return null;
        }

        return null;
    }

    @Override
    public boolean hasChildren( Object element )
    {
        if( m_bCurrentViewIsTreeView )
        {
            // Any group reports children; a rebuild only adds non-empty groups, and a newly
            // created Today group receives a command at once.
            if( element instanceof CmdGroup )
                return true;
            
            return false;
        }
        
        return false;
    }

    @Override
    public Object[] getElements( Object arg )
    {
        Object[] elms;
        
        // Tree mode returns a new array of groups, and flat mode returns the array the history
        // provides.
        if( m_bCurrentViewIsTreeView )
            elms = m_treemodel.getElements();
        else
            elms = m_flatmodel.getCommands();
        
        return elms;
    }

    @Override
    public void dispose( )
    {
        // Unregisters so the history stops notifying a disposed provider.
        if( m_flatmodel != null )
            m_flatmodel.removeCommandHistoryListener( this );

        m_treemodel.clear();
    }

    @Override
    public void inputChanged( Viewer newViewer, Object oldInput, Object newInput )
    {
        // The listener moves from the old input to the new one; inputs are cast, so each must be
        // an ICommandHistory or null.
        if( oldInput != null )
            ((ICommandHistory)oldInput).removeCommandHistoryListener( this );
        
        if( newInput != null )
            ((ICommandHistory)newInput).addCommandHistoryListener( this );

        m_viewer = newViewer;
        m_flatmodel = (ICommandHistory)newInput;
        // The rebuild runs on every input change, including a null input, which leaves the tree
        // empty.
        RebuildInternalModel();
    }

    /**
     * Restore the expand/collapsed state of the groups from the given memento.
     * 
     * @param memento the memento of the command history tree model-provider
     */
    public void restoreExpandCollapseStateOfGroups( IMemento memento)
    {
        // Each group is handled on its own and absent groups are skipped, so the order of these
        // calls does not matter.
        restoreGroupState( GRP_LASTMONTH, memento );
        restoreGroupState( GRP_LASTWEEK,  memento );
        restoreGroupState( GRP_NODATE,    memento );
        restoreGroupState( GRP_OLDER,     memento );
        restoreGroupState( GRP_THISMONTH, memento );
        restoreGroupState( GRP_THISWEEK,  memento );
        restoreGroupState( GRP_TODAY,     memento );
        restoreGroupState( GRP_YESTERDAY, memento );
    }
    
    /**
     * Saves the expand/collapse state of the groups in the given memento.
     * 
     * @param memento the memento of the command history tree model-provider
     */
    public void saveExpandCollapseStateOfGroups( IMemento memento )
    {
        saveGroupState( GRP_LASTMONTH, memento );
        saveGroupState( GRP_LASTWEEK,  memento );
        saveGroupState( GRP_NODATE,    memento );
        saveGroupState( GRP_OLDER,     memento );
        saveGroupState( GRP_THISMONTH, memento );
        saveGroupState( GRP_THISWEEK,  memento );
        saveGroupState( GRP_TODAY,     memento );
        saveGroupState( GRP_YESTERDAY, memento );
    }
    
    /**
     * Saves the expand/collapse state of the specified group.
     * 
     * @param groupId the ID of the group to save
     * @param memento the memento of the command history tree model-provider
     */
    protected void saveGroupState( int groupId, IMemento memento )
    {
        // Only groups present in the current tree are written. Keys run from grp200 to grp207; for
        // example, This Week (ID 2) is stored as "grp202" with 1 for expanded and 0 for collapsed.
        if( m_viewer == null )
            return; // too soon

        TreeViewer tv = (TreeViewer)m_viewer;
        CmdGroup g = m_treemodel.getGroupFromID( groupId );
        
        if( g != null )
        {
            boolean b = tv.getExpandedState( g );        
            String key = "grp" + Integer.toString( 200 + groupId );
            memento.putInteger( key, b ? 1 : 0 );
        }
    }
    
    /**
     * Restores the expand/collapse state of the specified group.
     * 
     * @param groupId the ID of the group to restore
     * @param memento the memento of the command history tree model-provider
     */
    protected void restoreGroupState( int groupId, IMemento memento )
    {
        // A missing key leaves the group as it is, and any non-zero stored value means expanded.
        if( m_viewer == null || m_treemodel == null)
            return; // too soon

        if( memento == null )
            return;

        TreeViewer tv = (TreeViewer)m_viewer;
        CmdGroup g = m_treemodel.getGroupFromID( groupId );
        
        if( g != null )
        {
            Integer state = memento.getInteger( "grp" + Integer.toString( 200 + groupId ) );
            
            if( state != null )
            {
                boolean bExpanded = (state.intValue() != 0);
                tv.setExpandedState( g, bExpanded );
            }
        }
    }
}
