/*
 * A growable list of command groups that can be searched by group ID; the content provider uses
 * its order as the order of the tree's root rows.
 */
package com.cyroro.idldt.historyview;

import java.util.Iterator;
import java.util.Vector;

class CmdGroups extends Vector<CmdGroup>
{
    private static final long serialVersionUID = 1L;

    public CmdGroups()
    {
    }

    public CmdGroups( int initSize, int growBy )
    {
        super( initSize, growBy );
    }

    public Object[] getElements()
    {
        return toArray( );
    }

    public void addGroup( CmdGroup grp )
    {
        add( grp );
    }

    public CmdGroup getGroupFromID( int grpID )
    {
        Iterator<CmdGroup> i = iterator();
        while( i.hasNext() )
        {
            CmdGroup grp = i.next();
            if( grp.getID() == grpID )
                return grp;
        }

        // Returns null when no group carries the ID, for example when a rebuild found no commands
        // of that age and so left that group out.
        return null;
    }

    public CmdGroup getFirstGroup( )
    {
        if( size() == 0 )
            return null;
        
        return elementAt( 0 );
    }
}
