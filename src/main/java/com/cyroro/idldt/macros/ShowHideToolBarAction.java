package com.cyroro.idldt.macros;

import com.cyroro.idldt.ui.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

/**
 * This class toggles the macros toolbar visibility. 
 */
public class ShowHideToolBarAction extends Action {
    
    
    /**
     * The constructor sets the caption from the current visibility.
     */
    public ShowHideToolBarAction() {
        setText();
    }
    
    
    /**
     * Reset the caption. This is a toggle, so the caption toggles. It reflects
     * the action taking place.
     */
    public void setText() {
        // The caption names what a click will do, so "hide" appears while the toolbar is visible.
        if (MacrosToolBarManager.get().isVisible()) {
            this.setText(Messages.IDLMacrosHideToolBar);
        }
        else {
            this.setText(Messages.IDLMacrosShowToolBar);
        }
    }

    
    /**
     * Toggle the visibility and update the caption.
     */
    public void run() {
        // Use asyncExec to avoid issues where the running class is non-UI.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Toggle the current state.
                MacrosToolBarManager.get().toggleVisible();
                // Reflect the state in the text caption.
                setText();
            }
        });
    }
}
