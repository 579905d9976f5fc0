/*
 * Rebuilds the tool bars of workbench cool items so that their icons, disabled icons and optional
 * labels follow the plugin's small-icon and show-text preferences. Each instance wraps one
 * CoolItem and its ToolBar, and the constructor rebuilds it at once. The rebuild snapshots every
 * tool item, disposes the old bar, creates a new bar and recreates the items. Their images are
 * looked up by action id through ButtonInfo and ResourceManager, or scaled from the original.
 * Instances sit in a shared static list so that rebuildToolbars, update and
 * setRunResumePauseImageEnabled can walk every live bar. Static fields keep the stack combo and
 * run/resume/pause item found by the latest rebuild, which setRunResumePause uses to swap text and
 * images when the debug state changes.
 */
package com.cyroro.idldt.ui;

import com.cyroro.idldt.actions.DummyAction;
import com.cyroro.idldt.actions.RunResumePauseAction;
import com.cyroro.idldt.console.KeyBindingHelper;

import java.util.ArrayList;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.AbstractGroupMarker;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CBanner;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.menus.CommandContributionItem;

public class ToolBarImageMgr  
{
    public static final String TOOLBAR_ID_FILE = "org.eclipse.ui.workbench.file";
    public static final String TOOLBAR_ID_DEBUGTOOLS = "com.cyroro.idldt.ui.toolbar.debugTools";
    public static final String TOOLBAR_ID_TEXTEDIT = "org.eclipse.ui.workbench.edit";

    /**
     * Tool bar ids that isAllowed accepts outright, after pruning any unsupported items from them;
     * the array is public and not final, so its contents can be replaced at run time.
     */
    public static String [] m_supportedToolbars = new String[]
            {
        TOOLBAR_ID_FILE, TOOLBAR_ID_TEXTEDIT, TOOLBAR_ID_DEBUGTOOLS
                };

    /**
     * Id of the stack combo item, which isAllowed keeps even though ButtonInfo has no text for it.
     */
    public static final String STACK_CONTROL_ID = "com.cyroro.idldt.ui.toolbar.StackControl";
    public static final String COM_RSI_IDLDT_RUN_RESUME_PAUSE = "com.cyroro.idldt.toolbar.RunPauseResume";
    public static final String COM_RSI_IDLDT_UI_ACTIONS_COMPILE = "com.cyroro.idldt.ui.actions.run.compile";
    public static final String COM_RSI_IDLDT_UI_ACTIONS_RUN_STOP = "com.cyroro.idldt.ui.actions.run.stop";

    /**
     * Labels returned by getStateTxt; setRunResumePause also passes PAUSE_TXT and RESUME_TXT as
     * lookup keys to getImageForActionId.
     */
    public static final String RUN_TXT = Messages.RunAction_ToolBarItem;
    public static final String RESUME_TXT = Messages.ToolBar_Resume;
    public static final String PAUSE_TXT = Messages.ToolBar_Pause;

    CoolItem m_coolItem = null;
    CoolBar m_coolBar = null;
    /**
     * Replaced by a freshly created bar on every rebuild, so any reference to the old bar taken
     * earlier points at a disposed widget.
     */
    ToolBar m_toolBar = null;

    protected Object m_contribItem = null;
    /**
     * Static and shared by all instances: whichever rebuild last finds the combo or the run button
     * overwrites these.
     */
    protected static StackComboContribution m_stackControl = null;
    protected static ActionContributionItem m_RunResumePauseButton = null;

    protected static ResourceManager m_resourceMgr = ResourceManager.get();
    /**
     * Overwritten by each constructor, so it holds the display of the most recently built bar.
     */
    static Display m_display = null;
    static ButtonInfo m_buttonInfo = ButtonInfo.get();

    /**
     * Registry of live managers; the constructor adds to it and finalize removes from it, both
     * under its lock.
     */
    protected static ArrayList<ToolBarImageMgr> m_instances = new ArrayList<ToolBarImageMgr>();

    /**
     * Constructor
     *
     * @param coolItem
     * @param toolBar
     */
    public ToolBarImageMgr( CoolItem coolItem, ToolBar toolBar, IContributionItem contribItem )
    {
        // All fields must be set before manage(), because buildToolbarItems reads m_coolItem,
        // m_coolBar and m_toolBar.
        this.m_contribItem = contribItem;
        this.m_coolItem = coolItem;
        this.m_coolBar = coolItem.getParent();
        this.m_toolBar = toolBar;
        m_display = toolBar.getDisplay();

        // The bar is rebuilt before this instance is registered, so a static walk of m_instances
        // during construction does not see it.
        manage();
        
        synchronized( m_instances )
        {
            m_instances.add( this );
        }
    }
    
    /**
     * Removes this manager from the registry; rebuildToolbars also calls it directly for managers
     * whose bar is disposed, and any exception from the removal is swallowed.
     */
    public void finalize()
    {
        synchronized( m_instances )
        {
            try
            {
                m_instances.remove( this );
            }
            catch(Exception e) {}
        }
    }

    public static ResourceManager getResourceManager()
    {
        return m_resourceMgr;
    }

    /**
     * Rebuilds the items, then lays out the cool bar and its parent so the new item sizes take
     * effect.
     */
    protected void manage()
    {
        buildToolbarItems();

        m_coolBar.layout( true );

        m_coolBar.getParent().layout(true);
    }

    /**
     * Expects at least one tool item, since savedData[0] is read after the loop. Only non-stack
     * items advance index, so the saved arrays and newImages line up one entry per non-stack item,
     * in bar order.
     */
    protected void buildToolbarItems()
    {
        macFix();

        ToolItem[] toolItems = m_toolBar.getItems();

        // Set up bolean variables.
        Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
        // Preferences are re-read on every rebuild, so a call after a preference change picks up
        // the new setting.
        Boolean bShowText = prefs.getBoolean( "IdlDTPlugin-Show-Text-On-Toolbar" );
        Boolean bSmallIcons = prefs.getBoolean( "IdlDTPlugin-Small-Icons-On-Toolbar" );
        UIPlugin.getDefault().savePluginPreferences();
        // Loop through on all toolItems and save information that will be lost to sandbox variables.
        ArrayList<Image> newImages = new ArrayList<Image>();
        int[] savedStyles = new int[toolItems.length];
        Object[] savedData = new Object[toolItems.length];
        String[] savedToolTipText = new String[toolItems.length];
        boolean[] savedEnabled = new boolean[toolItems.length];
        int index = 0;
        // Redraw is suspended while items are disposed and recreated, so the bar is not repainted
        // half built.
        m_toolBar.setRedraw( false );

        boolean bToolBarContainsStackControl = false;
        
        for (ToolItem tool : toolItems)
        {
            // The stack combo is neither saved nor disposed here; its layout is reset and it is
            // refilled into the new bar after the other items are rebuilt.
            if (tool.getData() instanceof StackComboContribution)
            {
                m_stackControl = (StackComboContribution) tool.getData();
                m_stackControl.setupLayout();
                bToolBarContainsStackControl = true;
            }
            else
            {
                Image oldImage = tool.getImage();
                Image newImage = null;
                if( oldImage != null )
                {
                    // newImage stays null when the item has no image or getToolImage finds no id
                    // or replacement, and the null entry is later skipped.
                    newImage = getToolImage( oldImage, m_toolBar.getDisplay(), bSmallIcons, tool.getData() );
                }
                newImages.add( newImage );
                savedEnabled[index] = tool.getEnabled();
                savedData[index] = tool.getData();
                savedStyles[index] = tool.getStyle();
                savedToolTipText[index] = tool.getToolTipText();
                
                index++;
                tool.dispose();
            }
        }
        // Disposing the bar also destroys the combo's tool item, which is why the combo is filled
        // into the new bar again below.
        m_toolBar.dispose();

        // The manager comes from the first saved item's parent; it is null when that data is not a
        // contribution item whose parent is a ToolBarManager.
        ToolBarManager tbm = this.getToolBarManager( savedData[0] );

        // Recreate new toolbar
        m_toolBar = createNewToolbarForCoolItem( tbm );

        // and all toolItems with updated corresponding information.
        index = 0;
        for( Image image : newImages )
        {
            // Skipped entries still advance index so that the saved arrays stay aligned with
            // newImages.
            if( image == null )
            {
                index++;
                continue;
            }
            Object data = savedData[index];
            
            // Reusing the saved style keeps push, check or drop-down behaviour of each item.
            ToolItem toolItem = new ToolItem( m_toolBar, savedStyles[index] );
            Image disabledImage = getDisabledImage( image );
            toolItem.setImage( image );
            toolItem.setDisabledImage( disabledImage );
            toolItem.setHotImage( image );
            if( data instanceof ActionContributionItem )
            {
                ActionContributionItem aci = ((ActionContributionItem) data);
                // The action's descriptors are replaced too, so the contribution item reads the
                // new images rather than the originals when it next updates.
                aci.getAction().setImageDescriptor( ImageDescriptor.createFromImage( image ) );
                aci.getAction().setHoverImageDescriptor( ImageDescriptor.createFromImage( image ) );
                aci.getAction().setDisabledImageDescriptor( ImageDescriptor.createFromImage( disabledImage ) );
                toolItem.setData( aci );
                aci.getAction().setText( getToolText( data ) );
                String id = getActionIdFromData( data );
                if (id.equals(COM_RSI_IDLDT_RUN_RESUME_PAUSE))
                {
                    // Records the run button for the static run/resume/pause methods. Its enabled
                    // state is taken from the action rather than from the old tool item, so the
                    // rebuilt button reflects the action's current state.
                    m_RunResumePauseButton = aci;
                    savedEnabled[index] = aci.getAction().isEnabled();
                }
                if( bShowText )
                {
                    // MODE_FORCE_TEXT shows the label beside the image; mode 0 is the default
                    // mode, which leaves text off when an image is present.
                    aci.setMode( ActionContributionItem.MODE_FORCE_TEXT );
                }
                else
                {
                    aci.setMode( 0 );
                }
                aci.update();
            }
            else if( data instanceof CommandContributionItem )
            {
                CommandContributionItem cci = ((CommandContributionItem) data);
                // Stock command items keep their icons and text private: the tool item, which has
                // the images already, takes the text.
                toolItem.setData( cci );
                toolItem.setText( bShowText ? getToolText( data ) : "" ); //$NON-NLS-1$
            }
           
            // Tooltip and enabled state are restored last, for both contribution kinds.
            toolItem.setToolTipText( savedToolTipText[index] );
            toolItem.setEnabled( savedEnabled[index] );

            index++;
        }

        Point size;
        // The stack branch requires m_RunResumePauseButton to be set by this or an earlier
        // rebuild, since its action is cast and queried; the bar is then sized to the combo
        // instead of computing its natural size.
        if (bToolBarContainsStackControl)
        {
            // The StackComboContribution is handled differently than all of the
            // other contributions -- it has its own filling of the custom tool-bar
            // due to the fact that it is a combo-box and cannot be handled 
            // any other way.
            m_stackControl.fill( m_toolBar, 0 );
            ((RunResumePauseAction) m_RunResumePauseButton.getAction()).queryDebugTarget();
            size = m_stackControl.getSize();
            m_toolBar.setSize( size );
        }
        else
        {
            // Passing true flushes cached sizes so the computed size reflects the new items.
            size = m_toolBar.computeSize( SWT.DEFAULT, SWT.DEFAULT, true );
        }

        m_toolBar.setRedraw( true );
        
        // Preferred, minimum and current sizes are all set so the cool bar gives the item exactly
        // the size of the bar.
        m_coolItem.setPreferredSize( size );
        m_coolItem.setMinimumSize( size );
        m_coolItem.setSize( size );

        final Object data = m_coolItem.getData();
        // The contribution item's height is updated so the cool bar manager lays the row out at
        // the new height.
        if( data instanceof ToolBarContributionItem )
        {
        	ToolBarContributionItem tbci = (ToolBarContributionItem)data;
            tbci.setCurrentHeight( size.y );
        	tbci.update();
        }
    }

    /**
     * On Mac, and only for the debug tool bar, inserts a disabled action with a 1 x 24 pixel blank
     * image before the first item when small icons are shown without text, and removes it
     * otherwise. The cool item's data must be a ToolBarContributionItem, because it is cast.
     */
    private void macFix()
    {
        if (!Util.isMac())
            return;

        ToolBarContributionItem tbci = (ToolBarContributionItem) m_coolItem.getData();
        ToolBarManager tbm = (ToolBarManager) tbci.getToolBarManager();

        if( !tbci.getId().equals(TOOLBAR_ID_DEBUGTOOLS))
        {
            // only need to macFix debug tool bar
            return;
        }

        // Set up bolean variables.
        Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
        Boolean bSmallIcons = prefs.getBoolean( "IdlDTPlugin-Small-Icons-On-Toolbar" );
        Boolean bShowingText = prefs.getBoolean( "IdlDTPlugin-Show-Text-On-Toolbar" );

        // based on small-icons/no text, add a blank-line so that toolbar has enough room to show icon.
        if( bSmallIcons && !bShowingText )
        {
            // The dummy goes before the manager's first item, so the manager must hold at least
            // one item.
            IContributionItem ci = tbm.getItems()[0];
            int height = 24;
            Color widgetBackground = m_coolBar.getDisplay().getSystemColor( SWT.COLOR_WIDGET_BACKGROUND );
            // Fresh ImageData is zero-filled, so with a depth of 1 every pixel uses palette entry
            // 0, the widget background colour, and the image looks blank.
            ImageData imageData = new ImageData(1, height, 1, new PaletteData(new RGB[]{ widgetBackground.getRGB() }));
            Image image = new Image( m_coolBar.getDisplay(), imageData);

            DummyAction dummy = new DummyAction();
            dummy.setId("dummy");
            dummy.setImageDescriptor(ImageDescriptor.createFromImage( image ));
            dummy.setEnabled( false );
            ActionContributionItem aciDummy = new ActionContributionItem(dummy);

            tbm.insertBefore(ci.getId(), aciDummy);
            tbm.update(true);
        }
        else
        {
            // Removal by id has no effect when no dummy is present, so this branch can run on
            // every rebuild.
            tbm.remove("dummy");
            tbm.update(true);
        }
    }

    /**
     * Returns the toolbar manager from the parent of the data
     *
     * @param data is the object that is passed in, an ActionContributionItem or a CommandContributionItem
     * @return the parent ToolBarManager, or null if there is none
     */
    private ToolBarManager getToolBarManager( Object data )
    {
        // Null data, or data of any other type, gives null, which createNewToolbarForCoolItem
        // treats as no manager.
        if( data == null )
        {
            return null;
        }

        IContributionManager cm = null;
        if( data instanceof ActionContributionItem )
        {
            ActionContributionItem aci = (ActionContributionItem)data;
            cm = aci.getParent();
        }
        else if( data instanceof CommandContributionItem )
        {
            CommandContributionItem cci = (CommandContributionItem)data;
            cm = cci.getParent();
        }

        if( cm != null && cm instanceof ToolBarManager )
        {
            return (ToolBarManager)cm;
        }
        else
        {
            return null;
        }
    }

    /**
     * Attaches a new flat bar to the cool item and, when a manager is given, gives the bar the
     * cool bar's shared context menu and registers that menu with the manager.
     */
    protected ToolBar createNewToolbarForCoolItem( ToolBarManager tbm  )
    {
        CoolBar coolBar = m_coolItem.getParent();
        // flat tool bar style bits
        ToolBar toolBar = new ToolBar( coolBar, 8389632 );
        // The new bar replaces the disposed one as the cool item's control.
        m_coolItem.setControl( toolBar );

        // The shared context menu of the cool bar manager is cast to MenuManager and refreshed
        // before a menu widget is created for the new bar.
        MenuManager mm = (MenuManager) CoolBarImageMgr.getCoolBarManager().getContextMenuManager();
        mm.update( true );

        // Without a manager the new bar gets no context menu.
        if( tbm != null )
        {
            // Stock tool bar managers keep the tool bar they created; the new one gets the menu.
            toolBar.setMenu( mm.createContextMenu( toolBar ) );
            tbm.setContextMenuManager( mm );
        }

        return toolBar;
    }

    /**
     * Measures the cool bar's font height through a temporary GC, which is disposed before
     * returning because it holds a native resource.
     */
    protected static int getFontHeight( CoolBar cb )
    {
        GC gc = new GC( cb );

        gc.setFont( cb.getFont() );
        FontMetrics fontMetrics = gc.getFontMetrics();
        int height = fontMetrics.getHeight();

        gc.dispose();

        return height;
    }

    /**
     * Returns a 1-pixel-wide blank image in the widget background colour, 50 pixels tall, or 50 -
     * 16 = 34 with small icons. The caller owns the new image and must dispose it.
     */
    public static Image getDummyImage(CoolBar cb )
    {
        Display display = cb.getDisplay();
        Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
        Boolean bSmallIcons = prefs.getBoolean( "IdlDTPlugin-Small-Icons-On-Toolbar" );
        int height = 50;
        // Even though toolbar is supposed to adjust to font size, it does not and so
        // we will adjust on the fly.
        if( bSmallIcons )
        {
            height -= 16; // adjustment for small icons has to be 16 pixels.
        }
        Color widgetBackground = display.getSystemColor( SWT.COLOR_WIDGET_BACKGROUND );
        ImageData imageData = new ImageData(1, height, 1, new PaletteData(new RGB[]{ widgetBackground.getRGB() }));
        Image image = new Image( display, imageData);
        return (image);
    }

    public static Image getDisabledImage( Image image )
    {

        return m_resourceMgr.createDisabledImage( image );
    }


    /**
     * Yields the contribution item's id, or "" for any other data type; getToolImage treats both
     * null and "" as having no id.
     */
    protected String getActionIdFromData( Object data )
    {
        String actionId;
        if( data instanceof ActionContributionItem )
        {
            ActionContributionItem aci = (ActionContributionItem)data;
            actionId = aci.getId();
        }
        else if( data instanceof CommandContributionItem )
        {
            CommandContributionItem cci = (CommandContributionItem)data;
            actionId = cci.getId();
        }
        else
        {
            actionId = "";
        }
        return actionId;
    }
    
    /**
     * Returns the ButtonInfo text for the item's id, which can be null for ids ButtonInfo does not
     * know.
     */
    protected String getToolText( Object data )
    {
        String actionId = getActionIdFromData( data );
        String ret = m_buttonInfo.getText( actionId );
        return ret;        
    }

    /**
     * A ButtonInfo image for the id wins; otherwise the original is scaled. A width up to 16
     * counts as standard: zoom 1.5 for large icons (16 × 1.5 = 24), 1 for small. Wider icons get
     * 2/3 for small icons (24 × 2/3 = 16) and 1 for large.
     */
    protected Image getToolImage( Image origImage, Display display, boolean bSmallIcons, Object data )
    {
        String actionId = this.getActionIdFromData( data );
        if( actionId == null || actionId.length() == 0)
        {
            return null;
        }
        Image image = getImageForActionId( actionId, bSmallIcons );
        if( image != null )
        {
            return image;
        }
        else if( origImage == null || origImage.isDisposed())
        {
            return null;
        }
        else
        {
            int width = origImage.getBounds().width;
            double zoom;

            if (width <= 16)
            {
                if (bSmallIcons)
                {
                    zoom = 1 ;
                }
                else
                {
                    zoom = 1.5 ;
                }
            }
            else
            {
                if (bSmallIcons)
                {
                    //if icons are non standard size, scale them down.
                    zoom = 2.0/3 ;
                }
                else
                {
                    zoom = 1 ;
                }
            }

            return m_resourceMgr.getScaledImage( display, origImage, zoom );
        }
    }

    /**
     * Small icons use a "_small" variant of the registered name, e.g. run.gif becomes
     * run_small.gif. A name without a dot makes substring(-1) throw, which is caught, printed and
     * turned into null.
     */
    public static Image getImageForActionId( String actionId, boolean bSmallIcons )
    {
        try
        {
            String imageName = m_buttonInfo.getImageName( actionId );
            if( imageName == null )
            {
                return null;
            }
            if( bSmallIcons )
            {
                int index = imageName.lastIndexOf( '.' );
                String suffix = imageName.substring( index );
                String base = imageName.substring( 0,index );
                imageName = base + "_small" + suffix;
            }

            return m_resourceMgr.getImage( imageName );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Iterates a copy of the registry, because finalize removes entries during the loop.
     */
    public static void rebuildToolbars()
    {
        ToolBarImageMgr[] mgrs = m_instances.toArray( new ToolBarImageMgr[m_instances.size()] );

        for( ToolBarImageMgr tbim : mgrs )
        {
            if( tbim.isToolBarDisposed() )
            {
                tbim.finalize();
            }
            else
            {
                tbim.buildToolbarItems();
            }
        }
        finalCoolbarResize();
    }

    public static void finalCoolbarResize()
    {
    }

    /**
     * Walks up from comp, laying out each Shell on the way with all descendants, until last is the
     * topmost composite, which is cast to Shell. A maximized shell is re-maximized; any other
     * shell is widened by one pixel and restored so that it receives resize events.
     */
    private static void forceWBLayout( Composite comp )
    {
        Composite c = comp;
        Composite last = c;
        while( c != null )
        {
            last = c;
            c = c.getParent();
            if( c instanceof Shell )
            {
                ((Shell)c).layout( true, true );
            }
        }

        boolean isMax = ((Shell)last).getMaximized();

        if( isMax )
        {
            ((Shell)last).setMaximized( true );
        }
        else
        {
            // force resize of workbench
            Rectangle orig = last.getBounds();
            Rectangle b = new Rectangle( orig.x, orig.y, orig.width+1, orig.height );
            last.setBounds( b );
            last.setBounds( orig );
        }
    }

    /**
     * since parent of coolbar to isn't a parent to the coolbar, navigate upward to find it
     * @param cb
     * @param bVisible
     */
    public static void setCoolBarParentVisible( CoolBar cb, boolean bVisible )
    {
        Composite parent = cb.getParent();
        while( parent != null )
        {
            if( parent instanceof CBanner )
            {
                break;
            }
            parent = parent.getParent();
        }
        if( parent != null )
        {
            parent.setVisible( bVisible );
            parent.getParent().layout( true, true );
        }
    }

    public static boolean coolBarShouldBeVisible()
    {
        Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
        boolean bVisible = prefs.getBoolean("IdlDTPlugin-Coolbar-Visible");

        return bVisible;
    }

    /**
     * Disposed managers are gathered into a separate list and removed after the loop, because
     * removing inside the for-each over m_instances would throw ConcurrentModificationException.
     */
    protected static void update()
    {
        ArrayList<ToolBarImageMgr> toBeRemoved = new ArrayList<ToolBarImageMgr>();
        
        for( ToolBarImageMgr tbim : m_instances )
        {
            if( tbim.m_toolBar.isDisposed() )
            {
                // this is a disposed CoolItem ...
                toBeRemoved.add(tbim);
                continue;
            }
            
            // The cool item is checked on its own because it and the tool bar are disposed
            // independently.
            if( !tbim.m_coolItem.isDisposed() )
            {
                Point pt = tbim.m_coolItem.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                tbim.m_coolItem.setSize(pt);
            }

            ToolItem[] toolItems = tbim.m_toolBar.getItems();
            for( ToolItem ti : toolItems )
            {
                // Each item's contribution re-reads its action or command so the widget shows
                // current text, images and enabled state.
                Object data = ti.getData();
                if( data instanceof CommandContributionItem )
                {
                    ((CommandContributionItem)data).update();
                }
                else if( data instanceof ActionContributionItem )
                {
                    ((ActionContributionItem)data).update();
                }
            }
        }
        
        for( ToolBarImageMgr tbim : toBeRemoved )
        {
            m_instances.remove(tbim);
        }
    }
    
    protected boolean isToolBarDisposed()
    {
        return m_toolBar.isDisposed();
    }
    
    /**
     * The combo's state is set on every call, before the unchanged-text early return. Small images
     * are always used here, whatever the preference. A null state makes getStateTxt throw; like
     * any other exception, this is caught and printed.
     */
    public static void setRunResumePause( RunResumePauseAction.BUTTON_STATE state, IAction action )
    {
        try {
            if( action == null )
            {
                return ;
            }

            String currentItemText = action.getText();
            String stateTxt = getStateTxt( state );
            
            if( m_stackControl != null )
            {
                m_stackControl.setState( state );
            }

            // When the text already matches the target state, the images are not looked up again.
            if( currentItemText == null || currentItemText.equals( stateTxt ) )
            {
                return ;
            }

            action.setText( stateTxt );
            action.setToolTipText( stateTxt.trim() );

            Image image;
            Image disabledImage;
            Boolean bSmallIcons = true;
            if( state == RunResumePauseAction.BUTTON_STATE.STATE_PAUSE )
            {
                image = getImageForActionId( PAUSE_TXT, bSmallIcons );
                disabledImage = m_resourceMgr.createDisabledImage( image );

            }
            else if( state == RunResumePauseAction.BUTTON_STATE.STATE_RESUME )
            {
                image = getImageForActionId( RESUME_TXT, bSmallIcons );
                disabledImage = m_resourceMgr.createDisabledImage( image );

            }
            else
            {
                image = getImageForActionId( COM_RSI_IDLDT_RUN_RESUME_PAUSE, bSmallIcons );
                disabledImage = m_resourceMgr.createDisabledImage( image );
            }
            action.setDisabledImageDescriptor( ImageDescriptor.createFromImage( disabledImage ) );
            action.setHoverImageDescriptor( ImageDescriptor.createFromImage( image ) );
            action.setImageDescriptor( ImageDescriptor.createFromImage( image ) );

            // Updating the contribution item and then its parent manager pushes the new text and
            // images onto the visible button.
            if( m_RunResumePauseButton != null )
            {
                m_RunResumePauseButton.update();
                m_RunResumePauseButton.getParent().update( true );
            }
        } catch (Exception e) {
            System.out.println(e.toString() );
        }
        return ;
    }
    /**
     * Returns two spaces plus the formatted run key binding in parentheses for the run and resume
     * states, e.g. "  (F8)" for a binding formatted as F8, and "" for any other state.
     */
    private static String getBindingText( RunResumePauseAction.BUTTON_STATE state )
    {
        if( state != RunResumePauseAction.BUTTON_STATE.STATE_RESUME &&
                state != RunResumePauseAction.BUTTON_STATE.STATE_RUN )
        {
            return "";
        }

        KeySequence seq = KeyBindingHelper.getRunBinding();

        return "  (" + seq.format() + ")";
    }

    /**
     * Does nothing until some rebuild has recorded the run button; otherwise it sets the action's
     * enabled state first and then that of every live tool item carrying the button as data.
     */
    public static void setRunResumePauseImageEnabled( boolean bval )
    {
        if( m_RunResumePauseButton == null )
        {
            return ;
        }
        m_RunResumePauseButton.getAction().setEnabled( bval );
        // The ToolItem is the one that buildToolbarItems created with this contribution item as
        // its data.
        for( ToolBarImageMgr tbim : m_instances )
        {
            if( tbim.isToolBarDisposed() )
            {
                continue;
            }
            for( ToolItem item : tbim.m_toolBar.getItems() )
            {
                if( item.getData() == m_RunResumePauseButton )
                {
                    item.setEnabled( bval );
                }
            }
        }
        m_RunResumePauseButton.update();
    }

    protected static String getStateTxt( RunResumePauseAction.BUTTON_STATE state )
    {
        // A null state makes the switch throw NullPointerException.
        String txt;
        switch(state )
        {
        case STATE_RESUME:
            txt = RESUME_TXT;
            break;
        case STATE_PAUSE:
            txt = PAUSE_TXT;
            break;
        case STATE_RUN:
        // default sends any state other than resume or pause to the run label.
        default:
            txt = RUN_TXT;
            break;
        }
        return txt;
    }

    /**
     * Supported tool bars are always accepted. For a ToolBarContributionItem, its children without
     * ButtonInfo text are removed first, except group markers and the stack combo. Any other item
     * is accepted only when ButtonInfo has text for its id.
     */
    public static boolean isAllowed( IContributionItem item )
    {
        if (isSupportedToolBar(item.getId()))
        {
            if (item instanceof ToolBarContributionItem)
            {
                IToolBarManager mgr = ((ToolBarContributionItem)item).getToolBarManager();
                // getItems returns an array, so removing items from the manager inside the loop
                // does not shift the entries still to be checked.
                IContributionItem[] items = mgr.getItems();
                // loop over toolbar, and remove actions that are not supported.
                for( int i=0; i<items.length; i++ )
                {
                    String toolTip = m_buttonInfo.getText(items[i].getId());
                    if (toolTip == null && !(items[i] instanceof AbstractGroupMarker) && !items[i].getId().equals(STACK_CONTROL_ID))
                    {
                        mgr.remove(items[i]);
                    }
                }
                return true;
            }
            else
                return true;
        }

        String toolTip = m_buttonInfo.getText(item.getId());
        if (toolTip != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Compares from the constant side, so a null id simply gives false.
     */
    private static boolean isSupportedToolBar (String id)
    {
        for(int i = 0; i < m_supportedToolbars.length; i++ )
        {
            if ( m_supportedToolbars[i].equals (id))
                return true ;
        }

        return false;
    }
}
