package com.cyroro.idldt.actions;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.ToolBarImageMgr;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * This class manages toggling the coolbar visibility. The visibility is
 * stored in the plugin preferences and the coolbar is resized afterwards.
 */
public class ToggleCoolbarVisibilityAction extends Action implements
        IPropertyChangeListener {
    // This is the id.
    public static final String COM_RSI_IDLDT_ACTIONS_TOGGLE_COOLBAR_VISIBILITY_ACTION = "com.cyroro.idldt.actions.ToggleCoolbarVisibilityAction"; //$NON-NLS-1$

    // m_bIsVisible reflects what is in prefs.
    protected boolean m_bIsVisible;

    // This is true if this class is to always hide, i.e. it does not honor
    // the user's preferences for the coolbar visibility.
    protected boolean m_alwaysHide;

    // Set to true when the property listener is added to the coolbar/window.
    protected static boolean m_addedListener = false;

    // Set to true to ignore property changes (this is for manual visibility
    // change of the coolbar itself).
    protected static boolean m_ignore = false;
    
    
    /**
     * The constructor sets the caption and starts listening for
     * coolbar visibility changes made by the workbench.
     */
    public ToggleCoolbarVisibilityAction(boolean bAlwaysHide) {
        // The caption is empty at this point; update() below sets it from the preference or the
        // always-hide flag.
        super("", ToggleCoolbarVisibilityAction.AS_PUSH_BUTTON); //$NON-NLS-1$
        this.setId(COM_RSI_IDLDT_ACTIONS_TOGGLE_COOLBAR_VISIBILITY_ACTION);
        m_alwaysHide = bAlwaysHide;
        update();
        listenForWorkbenchDirectedChanges();
    }
    
    protected void listenForWorkbenchDirectedChanges() {
        // The flag is static, so only the first instance ever registers. It is set before the
        // window check, so if no window is active on that first call, no instance will listen
        // later.
        if (m_addedListener) {
            return;
        }

        m_addedListener = true;
        WorkbenchWindow wbw = (WorkbenchWindow)UIPlugin.getActiveWorkbenchWindow();
        
        if (wbw == null) {
            return;
        }

        wbw.addPropertyChangeListener(this);
    }
    

    /**
     * Sets the state and title of the item based upon if the coolbar
     * visibility is true or false.
     */
    public void update() {
        // If we are to always hide..
        if (m_alwaysHide) {
            // Set visibility to true (so it will turn off).
            m_bIsVisible = true;
            // Make the caption generic.
            this.setText(Messages.ToggleCoolbarVisibilityAction_0);

            // Don't process any more.
            return;
        }
        else {
            // Check what the visibility indicator is in the prefs. True if the
            // user wants the coolbar visible.
            m_bIsVisible = ToolBarImageMgr.coolBarShouldBeVisible();
    
            // The user wants it visible.
            if (m_bIsVisible) {
                // This caption is shared with the always-hide case, where it offers hiding.
                this.setText(Messages.ToggleCoolbarVisibilityAction_0);
            }
            else {
                // The coolbar is hidden, so set the caption to show it.
                this.setText(Messages.ToggleCoolbarVisibilityAction_1);
            }
        }
    }

    
    /**
     * Toggle the visibility (sets the preferences ONLY) and then
     * refreshes the coolbar.
     */
    public void run() {
        // Invert.
        boolean bval = (!m_bIsVisible);

        // This way, if the user shuts down IDLDT, it will
        // be saved.
        Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
        // Only the preference changes here, and m_bIsVisible is left as it was. The coolbar itself
        // is redrawn by finalCoolbarResize from the saved value.
        prefs.setValue("IdlDTPlugin-Coolbar-Visible", bval); //$NON-NLS-1$
        UIPlugin.getDefault().savePluginPreferences();
        
        // Refresh the toolbar. Run this on the UI thread.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Do the finalizing on the coolbar rendering.
                ToolBarImageMgr.finalCoolbarResize();
            }
        });
    }


    /**
     * The listener - we ignore the event if we are here because of toggling
     * the coolbar visibility ourselves.
     */
    public void propertyChange(PropertyChangeEvent event) {
        // The flag is static and guards re-entry: setCoolBarVisible below fires this same property
        // change again.
        if (m_ignore) {
            return;
        }

        // The property name is matched without regard to case.
        if (event.getProperty().equalsIgnoreCase("coolbarVisible")) {
            Boolean newVal = (Boolean)event.getNewValue();

            // The user manually toggled it.
            WorkbenchWindow wbw = (WorkbenchWindow)UIPlugin.getActiveWorkbenchWindow();
            
            // Set the ignore to be true so we don't infinitely recurse.
            m_ignore = true;

            // Set the visibility to the inverse of the new value.
            wbw.setCoolBarVisible(!newVal);

            // Turn off the 'ignore'.
            m_ignore = false;

            // Do the action.
            run();
        }
    }
}
