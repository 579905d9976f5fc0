/*
 * A check-box action that mirrors and flips the perspective bar by executing the toggle command
 * held by Enablement. The box starts from Enablement's current toggle state; run builds an
 * execution event without parameters for that command and executes it with checks, printing any
 * failure.
 */
package com.cyroro.idldt.actions;

import com.cyroro.idldt.scm.Enablement;
import com.cyroro.idldt.ui.Messages;

import java.util.Collections;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class ShowPerspectiveBarAction extends Action {

    public ShowPerspectiveBarAction() {
	super(Messages.SCM_ShowPerspectiveBar, IAction.AS_CHECK_BOX);
	
	setChecked(Enablement.get().isPerspectiveBarToggled());
	setId("com.cyroro.idldt.scm.command.toggle.perspectiveBar");
	setActionDefinitionId("com.cyroro.idldt.scm.command.toggle.perspectiveBar");
	
    }
    
    public void run () {
        ExecutionEvent eEvent = new ExecutionEvent(
    	    Enablement.get().getTogglePerspectiveBarCommand(), 
    	    Collections.EMPTY_MAP, null, null);
        
        try {
	    Enablement.get().getTogglePerspectiveBarCommand().executeWithChecks(eEvent);
        } catch (Exception e) {
	    e.printStackTrace();
        }
        
    }
}
