package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.IDLEditorUtilities;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * Outline page for a ProEditor. It follows the sort and link preferences and opens the editor at
 * routines chosen in the tree. While linking is on, it selects the routine nearest the caret. Once
 * the IPS server is ready, it refreshes when the DOM manager reports changes.
 */
public class IDLOutlinePage extends ContentOutlinePage
    implements IPropertyChangeListener, IIDLDOMListener, ServerReadyListener
{
	private ProEditor m_editor;
	private IEditorInput m_input;
	private boolean m_linkingEnabled;
	private ViewerComparator m_comparator;
	private ViewToggleAction m_sortAction;
	private ViewToggleAction m_linkAction;
	private IIDLCUMember m_previousNode = null;
	
	static final String IDL_OUTLINE_PAGE_SORT="IDL_OUTLINE_PAGE_SORT";
	static final String IDL_OUTLINE_PAGE_NOLINK="IDL_OUTLINE_PAGE_NOLINK";
	
	public IDLOutlinePage(IDocumentProvider documentProvider, ProEditor editor )
	{
		super();

		m_editor = editor;

		// Registered here and removed in dispose. Preference changes drive the sort and link
		// toggles.
		UIPreferenceManager.getPreferenceStore().addPropertyChangeListener(this);
	}    

	public void createControl(Composite parent)
	{
		super.createControl(parent);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.cyroro.idldt.core.ui.view_outline_page");
		
		TreeViewer viewer= getTreeViewer();
		viewer.setContentProvider(new IDLOutlineContentProvider());
		viewer.setLabelProvider(new DecoratingLabelProvider(new IDLOutlineLabelProvider(),
		PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator()));
		viewer.addSelectionChangedListener(this);

		// Level 2 shows the compilation unit expanded to its routines.
		viewer.setAutoExpandLevel(2);
	
		// m_input is null here if setInput has not run yet. A later setInput passes the input on
		// once the viewer exists.
		viewer.setInput(m_input);
	
		// Joining the DOM manager waits for the IPS server. If the server is already up,
		// serverReady runs on a new thread instead of the calling one.
		synchronized ( this )
		{
			if( IPS.proxy().isInitialized() )
			{
				Thread t = new Thread( new Runnable() {
							public void run() {
								IDLOutlinePage.this.serverReady();
							}
						} );
				t.start();
			}
			else
			{
				IPS.proxy().addServerReadyListener( this );
			}
		}
 
	}
	  
  /* (non-Javadoc)
   * @see org.eclipse.ui.views.contentoutline.ContentOutlinePage#setActionBars(org.eclipse.ui.IActionBars)
   */
  public void setActionBars(IActionBars actionBars)
  {
    super.setActionBars(actionBars);

    IToolBarManager toolBarManager = actionBars.getToolBarManager();

    if( toolBarManager != null)
    {
      m_sortAction =
         new ViewToggleAction(Messages.ViewActionSort_Label,
            UIPlugin.getImageDescriptor("icons/alpha_mode.gif"), IDL_OUTLINE_PAGE_SORT, true ); //$NON-NLS-1$
      toolBarManager.add(m_sortAction);
      
      m_linkAction=new ViewToggleAction(Messages.ViewActionLinkWithEditor_Label,
            UIPlugin.getImageDescriptor("icons/synced.gif"), IDL_OUTLINE_PAGE_NOLINK, false  ); //$NON-NLS-1$
      toolBarManager.add(m_linkAction);
    }

    // Saved toggles are restored only after the actions exist, because setSortingEnabled and
    // setLinkingEnabled call setChecked on them.
    IPreferenceStore iStore = UIPreferenceManager.getPreferenceStore();
    boolean isSortingEnabled = iStore.getBoolean(IDL_OUTLINE_PAGE_SORT);
    setSortingEnabled(isSortingEnabled);
    boolean isLinkingDisabled = iStore.getBoolean(IDL_OUTLINE_PAGE_NOLINK);
    setLinkingEnabled(!isLinkingDisabled);
  }
  
  /** Returns the current editor input. */
  public IEditorInput getInput()
  {
	  return m_input;
  }

  /** Sets the editor input and passes it on to the tree viewer. */
  public void setInput(IEditorInput editorInput)
  {
	  m_input = editorInput;

	  if( editorInput != null )
	  {
		  TreeViewer viewer = getTreeViewer();

		  if (viewer != null)
		  {
			  viewer.setInput(m_input);
		  }
	  }
  }
  
  /**
   * Enable/Disable linking with editor.
   * @param enabled
   */
  public void setLinkingEnabled(boolean enabled)
  {
     m_linkingEnabled = enabled;
     // Requires setActionBars to have run, since that method creates m_linkAction.
     m_linkAction.setChecked(enabled);

     // If enabling linking, then we need to update now as the current
     // cursor position might be a long way from the editor to where the
     // cursor was before re-enabling.
     if (enabled)
     {
        int offset = m_editor.getCaretOffset();
        selectNodeByEditorOffset(offset);
     }
  }
  
  /**
   * Enable/Disable sorting of children.
   * @param enabled
   */
  public void setSortingEnabled(boolean enabled)
  {
     // The comparator is built once and reused. Disabling sorting only detaches it from the
     // viewer.
     if (enabled && (m_comparator == null))
     {
        m_comparator = new ViewerComparator()
        {
           public int compare(Viewer v, Object s1, Object s2)
           {
        	  // Assumes every tree element is an IDOMNode. Sorting is by name, ignoring case.
        	  IDOMNode d1 = (IDOMNode) s1;
        	  IDOMNode d2 = (IDOMNode) s2;
        	  	              
              if (d1 != null && d2 != null)
              {
                 return d1.getElementName().compareToIgnoreCase(d2.getElementName());
              }

              return 0;
           }
        };
     }

     getTreeViewer().setComparator(enabled ? m_comparator : null);
     m_sortAction.setChecked(enabled);
  }
  
  /*  
   * Makes a determination of the closest compilation unit member 
   * to the editor offset and sets this as the selection of 
   * the associated TreeViewer instance.
   * 
   * @param offset 
   */  
  private void selectNodeByEditorOffset(int offset)
  {
	  IIDLCompilationUnit cu =
        IDLEditorUtilities.getEditorsCompilationUnit(m_input);
	  
	  // With no compilation unit, or no routine near the offset, the selection stays unchanged.
	  IIDLRoutine node = cu != null ? cu.getRoutineClosestTo( offset ) : null;
	  
	  if ( node != null )
	  {
		   // Track the node selected in order to prevent a recursive call
		   // between the selection of a node in the tree viewer and the
		   // selection of its associated text in the editor window.
		   if (m_previousNode == node)
		   {
			   // This node was just selected in the tree; skip it once.
			   m_previousNode = null;
			   return;
		   }

		   TreeViewer viewer = getTreeViewer();
		   
		   // Assumes the tree viewer returns a StructuredSelection.
		   StructuredSelection ss = (StructuredSelection) viewer.getSelection();

		   if(ss == null || !((Object) node).equals(ss.getFirstElement()))
		   {		   
			   // Remove the listener so that setting the selection will NOT
			   // cause a subsequent edit instruction to be sent to the editor.
			   
			   viewer.removeSelectionChangedListener(this);
			   // true also reveals the node, expanding and scrolling as needed.
			   viewer.setSelection(new StructuredSelection(node), true);
			   viewer.addSelectionChangedListener(this);
		   }
	  }
  }
  
   /* (non-Javadoc)
 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
 */
	public void selectionChanged(SelectionChangedEvent event)
	{  
		ISelection select = event.getSelection();
		
		if(select instanceof StructuredSelection)
		{		
			StructuredSelection ss = (StructuredSelection) select;
			Object o = ss.getFirstElement();
			
			// Open the editor at the selected compilation unit member.
			
			if ( o instanceof IIDLCUMember )
			{
			   // Set before the editor opens, because the caret move this causes comes back
			   // through selectNodeByEditorOffset and must find this node.
			   m_previousNode = (IIDLCUMember) o;
			   ProEditorUtilities.openEditorToNode((IDOMNode)o);
			 	   
			}

		}
		else if( m_linkingEnabled && select instanceof TextSelection )
		{
		   // Text selections move the tree selection only while linking is enabled.
		   int offset = ((TextSelection)select).getOffset();
		   selectNodeByEditorOffset(offset);
		}
		
		// Always forwarded, so the page's own selection listeners see every change.
		super.selectionChanged(event);
	}

   /* (non-Javadoc)
    * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
    */
   public void propertyChange(PropertyChangeEvent event)
   {
	  String propName = event.getProperty();
	  
	  if (propName.equals(IDL_OUTLINE_PAGE_SORT))
      {
         Object prop = event.getNewValue();

         if (prop != null)
         {
            // The new value is taken to be a Boolean. A null value leaves the current state
            // unchanged.
            boolean isSortingEnabled = ((Boolean) prop).booleanValue();
            setSortingEnabled(isSortingEnabled);
         }
      }
	   else if (propName.equals(IDL_OUTLINE_PAGE_NOLINK))
	      {
	         Object prop = event.getNewValue();

	         if (prop != null)
	         {
	            // The stored preference means "no link", so its value is negated.
	            boolean isLinkingDisabled = ((Boolean) prop).booleanValue();
	            setLinkingEnabled(!isLinkingDisabled);
	         }
	      }
   }
   
   public void dispose()
   {
      UIPreferenceManager.getPreferenceStore().removePropertyChangeListener(this);

	   // Remove the DOM listener on a separate thread
	   Thread t = new Thread( new Runnable() { public void run()
												{
													// Removal runs on a new thread, as registration did
													// through serverReady. super.dispose does not wait
													// for it.
													IDLOutlinePage.this.removeAsDOMListener();
												}
						                       }
                            );
	   t.start();
	   super.dispose();
   }
   
   private void addAsDOMListener()
   {
       IIDLDOMManager DOMManager = IDLDOMManager.getActiveManager();

       if( DOMManager != null )
       {
           DOMManager.addListener( this );
       }
   }


   /** Remove this listener from the DOMManager. */
   private void removeAsDOMListener()
   {
       IIDLDOMManager DOMManager = IDLDOMManager.getActiveManager();

       if( DOMManager != null )
       {
           DOMManager.removeListener( this );
       }
   }


   /** Callback method for when the DOM manager notifies us that
    * the DOM has changed.
    */
   public void IDLDOMChanged( IIDLDOMManager DOMManager )
   {
	   // Skipped when the workbench display is gone. Otherwise the refresh is posted with
	   // asyncExec so it runs on the UI thread.
	   if( PlatformUI.getWorkbench().getDisplay() == null
		   || PlatformUI.getWorkbench().getDisplay().isDisposed() )
	   {
		   // No display to refresh on.
		   return;
	   }

	   PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
			    public void run()
			    {
			        TreeViewer viewer = IDLOutlinePage.this.getTreeViewer();
			        // The page may be disposed before the posted refresh runs, so the control is
			        // checked again.
			        if( viewer != null && ! viewer.getControl().isDisposed() )
			        {
			    	   viewer.refresh(true);
			        }
			    }
		} );
   }

   /** Callback method used by the ServerReadyListener. */
   public synchronized void serverReady()
   {
       // Shares the page's monitor with the readiness check in createControl.
       addAsDOMListener();
   }
}
