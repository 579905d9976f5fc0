/*
 * Holds one numbered, described group of history commands as a vector of HistoricalCmd wrappers,
 * each built with this group, plus the parent object the tree content provider reports for the
 * group.
 */
package com.cyroro.idldt.historyview;

import com.cyroro.idldt.core.IHistoricalCommand;

import java.util.Vector;

class CmdGroup extends Vector<HistoricalCmd>
{
    private static final long serialVersionUID = 1L;
    private Object m_parent;
    private String m_desc = "";
    private int m_grpID = 0;

    public CmdGroup(Object parent, int id, String desc)
    {
        m_parent = parent;
        m_grpID = id;
        m_desc = desc;
    }

    public void addCmd( IHistoricalCommand cmd )
    {
        add( new HistoricalCmd( this, cmd ) );
    }

    public String getText()
    {
        return m_desc;
    }

    public Object[] getChildren()
    {
        // Returns the wrappers in insertion order; the tree shows them as this group's children.
        return toArray( );
    }

    public int getID()
    {
        return m_grpID;
    }

    public Object getParent()
    {
        return m_parent;
    }
}
