/*
 * Keeps one process-wide on/off flag for each of four SCM kinds, seeds the flags once from the
 * toggle state of their workbench commands, and lets callers change them by activity ID.
 * getEnabledActivities turns the flags into a list of short keys for SourceProvider to publish.
 * The class also reads and drives the perspective-bar toggle command.
 */
package com.cyroro.idldt.scm;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;

public class Enablement {
	
	/**
	 * Static, so every reference to the singleton sees the same flags; they start false and the
	 * constructor only ever raises them.
	 */
	private static boolean _cvs = false;
	private static boolean _svn = false;
	private static boolean _git = false;
	private static boolean _p4 = false;
	
	private Enablement() {
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		if (isOn(commandService.getCommand(SCMConstants.COMMAND_ID_CVS))) {
			_cvs = true;
		}
		
		if (isOn(commandService.getCommand(SCMConstants.COMMAND_ID_SVN))) {
			_svn = true;
		}
		
		if (isOn(commandService.getCommand(SCMConstants.COMMAND_ID_GIT))) {
			_git = true;
		}
		
		if (isOn(commandService.getCommand(SCMConstants.COMMAND_ID_P4))) {
			_p4 = true;
		}
	}
	
	/**
	 * Reads the command's toggle-state value; anything other than the Boolean.TRUE constant counts
	 * as off.
	 */
	private boolean isOn(Command command) {
		Boolean isOn = (Boolean)command.getState(SCMConstants.COMMAND_TOGGLE_ID).getValue();
		if (isOn == Boolean.TRUE) {
			return true;
		}
		return false;
	}		
	
	private volatile static Enablement _instance = null;
	
	/**
	 * Double-checked locking on the volatile field builds the instance once; the first call needs
	 * a running workbench because the constructor queries its command service.
	 */
	public static Enablement get() {
		if (_instance == null) {
			synchronized (Enablement.class) {
				if (_instance == null)
					_instance = new Enablement();
			}
		}
		return _instance;
	}
	
	/**
	 * Expects activity IDs, not command IDs; an unknown or null ID matches no branch and changes
	 * nothing.
	 */
	public void setValue(final String activityID, final boolean on) {
		if (SCMConstants.ACTIVITY_ID_CVS.equals(activityID)) {
			_cvs = on;
		} else if (SCMConstants.ACTIVITY_ID_SVN.equals(activityID)) {
			_svn = on;
		} else if (SCMConstants.ACTIVITY_ID_GIT.equals(activityID)) {
			_git = on;
		} else if (SCMConstants.ACTIVITY_ID_P4.equals(activityID)) {
			_p4 = on;
		}
	}
	
	/**
	 * Builds a fresh list in fixed order, e.g. with only the git and p4 flags on it returns [git,
	 * p4].
	 */
	public List<String> getEnabledActivities() {
		List<String> result = new ArrayList<String>();
		if (_cvs) {
			result.add(SCMConstants.CVS);
		}
		
		if (_svn) {
			result.add(SCMConstants.SVN);
		}
		
		if (_git) {
			result.add(SCMConstants.GIT);
		}
		
		if (_p4) {
			result.add(SCMConstants.P4);
		}
		
		return result;
	}
	
	public boolean isPerspectiveBarToggled() {
		Command c = getTogglePerspectiveBarCommand();
		boolean isOn = (Boolean)c.getState(SCMConstants.COMMAND_TOGGLE_ID).getValue();
		return isOn;
	}
	
	public Command getTogglePerspectiveBarCommand() {		
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		return commandService.getCommand(SCMConstants.COMMAND_TOGGLE_PERSPECTIVE_BAR);
	}
	
	/**
	 * Toggles only when current and wanted states differ: currently on and wanted off flips once,
	 * while on and wanted on does nothing; failures are only printed.
	 */
	public void setTogglePerspectiveBarCommand(boolean isPerspectiveBarOn) {
		try {
			if (isPerspectiveBarToggled() && !isPerspectiveBarOn) {
				HandlerUtil.toggleCommandState(getTogglePerspectiveBarCommand());
			} else if (!isPerspectiveBarToggled() && isPerspectiveBarOn) {
				HandlerUtil.toggleCommandState(getTogglePerspectiveBarCommand());
			}
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}		
}
