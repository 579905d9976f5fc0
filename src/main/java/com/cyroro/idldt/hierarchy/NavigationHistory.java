package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;
import com.cyroro.idldt.hierarchy.actions.NavigationHistoryAction;

import java.util.ArrayList;

/**
 * Implements a simple navigation history for the viewer,
 * tracking which classes the user has displayed
 *
 */
public class NavigationHistory
{
    HierarchyView _view;
    
    /**
     * The history holds at most 50 entries. Adding to a full history drops the oldest.
     */
    private final static int CAPACITY = 50;
    private ArrayList<GraphNode> history = new ArrayList<GraphNode>( CAPACITY );

    /** index that is the active(selected) user entry */
    private int activeEntry = 0;
    
    private NavigationHistoryAction _backwardAction;
    private NavigationHistoryAction _forwardAction;
    
    public NavigationHistory(HierarchyView view, NavigationHistoryAction backward, NavigationHistoryAction forward)
    {
        this._view = view;
        this._backwardAction = backward;
        this._forwardAction = forward;
    }
    
    private GraphNode getEntry( int pos ) 
    {
        if ( pos >= 0 && pos < history.size() ) 
        {
            return history.get( pos );
        }
        return null;
    }
    
    /**
     * Newest first. With activeEntry 3, the result holds entries 2, 1, 0.
     */
    public GraphNode[] getBackwardEntries() 
    {
        int length = this.activeEntry;
        GraphNode[] entries = new GraphNode[length];
        for ( int i = 0; i < this.activeEntry; i++ ) 
        {
            entries[this.activeEntry - 1 - i] = getEntry( i );
        }
        return entries;
    }
    
    public GraphNode[] getForwardEntries() 
    {
        // With size 5 and activeEntry 1, this gives 3 entries (indices 2 to 4). With an empty
        // history it gives -1, which is clamped to 0.
        int length = history.size() - this.activeEntry - 1;
        if ( length < 0 ) 
        {
            length = 0;
        }
        GraphNode[] entries = new GraphNode[length];
        for ( int i = this.activeEntry + 1; i < history.size(); i++ ) 
        {
            entries[i - this.activeEntry - 1] = getEntry( i );
        }
        return entries;
    }
    
    public void forward() 
    {
        if ( this.canForward() ) 
        {
            this.shiftEntry( true );
        }
    }
    
    public void backward() 
    {
        if ( this.canBackward() ) 
        {
            this.shiftEntry( false );
        }
    }
    
    public boolean canForward() 
    {
        // True only when an entry exists after the active one, so both directions are false on an
        // empty history.
        if ( activeEntry + 1 >= 0 && activeEntry + 1 < history.size() ) 
        {
            return true;
        }
        return false;
    }
    
    public boolean canBackward() 
    {
        if ( this.activeEntry - 1 >= 0 && this.activeEntry - 1 < history.size() ) 
        {
            return true;
        }
        return false;
    }
    
    /**
     * rotates in history stack
     * 
     * @param forward
     *  states the movement direction:
     *      forward = true 
     *      backward = false
     */
    private void shiftEntry( boolean forward ) 
    {
        // Moving only changes activeEntry. The list itself is left unchanged.
        if ( forward ) 
        {
            this.activeEntry++;
        } 
        else 
        {
            this.activeEntry--;
        }
        GraphNode entry = getEntry( this.activeEntry );
        if ( entry != null ) 
        {
            gotoEntry( entry );
        }
    }
    
  /**
   * adds a new entry unless it is already the current entry
   * 
   * @param entry
   * the new entry to be displayed
   */
  public void addEntry( GraphNode entry ) 
  {
      GraphNode current = getEntry( this.activeEntry );
      // The comparison is by identity. A distinct node that is equal to the current one is still
      // added.
      if ( current == null || current != entry ) 
      {
          add( entry );
          updateActions();
      }
  }
    
    /**
     * add a history entry 
     */
    private void add( GraphNode entry ) 
          {
              // remove "forward entries" from current pos.
              removeForwardEntries();
              
              // Forward entries are cut first, so a full history loses its oldest entry only when
              // nothing was cut.
              if ( history.size() == CAPACITY ) 
              {
                  history.remove( 0 );
              }
              
              // add checked entry to the end
              history.add( entry );
              // get last entry
              activeEntry = history.size() - 1;
          }
    
    /**
     * removes all entries after the activeEntry
     */
    private void removeForwardEntries() 
    {
        int length = history.size();
        // The length is fixed before the loop, and the element at activeEntry + 1 is removed each
        // time. With size 5 and activeEntry 1, index 2 is removed three times.
        for ( int i = activeEntry + 1; i < length; i++ ) 
        {
            // we always remove first forward entry
            // because all others shifts left
            history.remove( activeEntry + 1 );
        }
    }
    
    /**
     * goto the given entry
     * @param entry the entry to goto
     */
    private void gotoEntry( GraphNode entry ) 
    {
        if ( entry == null ) 
        {
            return;
        }
        _view.setInput(entry, false);
        updateActions();
    }
    
    /**
     * shift the current entry pointer to the given one
     * @param entry the entry to shift the pointer to
     */
    public void shiftCurrentEntry( GraphNode entry ) 
    {
        // indexOf matches by equals, not identity. A node not in the history sets activeEntry to
        // -1, which leaves canBackward false.
        this.activeEntry = history.indexOf( entry );
        gotoEntry( entry );
    }
    private void updateActions() 
    {
        if ( this._backwardAction != null ) 
        {
            this._backwardAction.update();
        }
        if ( this._forwardAction != null ) 
        {
            this._forwardAction.update();
        }
    }
}
