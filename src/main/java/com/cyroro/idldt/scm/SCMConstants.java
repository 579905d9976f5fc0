/*
 * Holds the string IDs that tie each of four SCM kinds together: the short key, the toggle
 * command, the activity, the perspective, the preference key, the display name and the view IDs.
 * The static maps chain these so one ID can be walked to the next: command to activity, activity
 * to perspective, then perspective to preference key, display name or view list. Each map and list
 * is filled in a static block right after it is created, so all are complete before any outside
 * code can read the class.
 */
package com.cyroro.idldt.scm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SCMConstants {
	/**
	 * Short keys that Enablement.getEnabledActivities puts in its list and SourceProvider
	 * publishes under its variable.
	 */
	public static final String CVS = "cvs";
	public static final String SVN = "svn";
	public static final String GIT = "git";
	public static final String P4 = "p4";
	
	/**
	 * IDs of the toggle commands whose state Enablement reads once to seed its flags.
	 */
	public static final String COMMAND_ID_CVS = "com.cyroro.idldt.scm.command.toggle.cvs";	
	public static final String COMMAND_ID_SVN = "com.cyroro.idldt.scm.command.toggle.svn";
	public static final String COMMAND_ID_GIT = "com.cyroro.idldt.scm.command.toggle.git";
	public static final String COMMAND_ID_P4 = "com.cyroro.idldt.scm.command.toggle.p4";
	/**
	 * State ID under which a toggle command keeps its Boolean value; Enablement reads it for both
	 * the SCM commands and the perspective-bar command.
	 */
	public static final String COMMAND_TOGGLE_ID = "org.eclipse.ui.commands.toggleState";
	public static final String COMMAND_TOGGLE_PERSPECTIVE_BAR = "com.cyroro.idldt.scm.command.toggle.perspectiveBar";
	
	/**
	 * Activity IDs accepted by Enablement.setValue; they differ from the command IDs, so
	 * _commandToActivityMap is needed to go from one to the other.
	 */
	public static final String ACTIVITY_ID_CVS = "com.cyroro.idldt.scm.activity.cvs";
	public static final String ACTIVITY_ID_SVN = "com.cyroro.idldt.scm.activity.svn";
	public static final String ACTIVITY_ID_GIT = "com.cyroro.idldt.scm.activity.git";
	public static final String ACTIVITY_ID_P4 = "com.cyroro.idldt.scm.activity.p4";
	
	public static final String NAME_CVS = "CVS";
	public static final String NAME_SVN = "Subversion";
	public static final String NAME_GIT = "Git";
	public static final String NAME_P4 = "Perforce";
	
	/**
	 * Perspective IDs used as keys of the preference, name and views maps.
	 */
	public static final String PERSPECTIVE_ID_CVS = "org.eclipse.team.cvs.ui.cvsPerspective";
	public static final String PERSPECTIVE_ID_SVN = "org.eclipse.team.svn.ui.repository.RepositoryPerspective";
	public static final String PERSPECTIVE_ID_GIT = "org.eclipse.egit.ui.GitRepositoryExploring";  
	public static final String PERSPECTIVE_ID_P4 = "com.perforce.team.ui.perforcePerspective";
	/**
	 * Not a key in any map here, so looking it up in the perspective maps gives null.
	 */
	public static final String PERSPECTIVE_ID_IDL = "com.cyroro.idldt.ui.IDLPerspective";
	
	/**
	 * Preference keys reached from a perspective through _perspectiveToPrefMap.
	 */
	public static final String PREF_SWITCH_PERSPECTIVE_ON_ENABLE_CVS = "com.cyroro.idldt.scm.pref.perspective.cvs";
	public static final String PREF_SWITCH_PERSPECTIVE_ON_ENABLE_SVN = "com.cyroro.idldt.scm.pref.perspective.svn";
	public static final String PREF_SWITCH_PERSPECTIVE_ON_ENABLE_GIT = "com.cyroro.idldt.scm.pref.perspective.git";
	public static final String PREF_SWITCH_PERSPECTIVE_ON_ENABLE_P4 = "com.cyroro.idldt.scm.pref.perspective.p4";
	
	/**
	 * First link of the chain; e.g. COMMAND_ID_GIT gives ACTIVITY_ID_GIT, which
	 * _activityToPerspectiveMap turns into PERSPECTIVE_ID_GIT, which in turn gives
	 * PREF_SWITCH_PERSPECTIVE_ON_ENABLE_GIT and NAME_GIT. An ID outside the four gives null.
	 */
	public static final HashMap<String, String> _commandToActivityMap = new HashMap<String, String>();
	static {
		_commandToActivityMap.put(COMMAND_ID_CVS, ACTIVITY_ID_CVS);
		_commandToActivityMap.put(COMMAND_ID_SVN, ACTIVITY_ID_SVN);
		_commandToActivityMap.put(COMMAND_ID_GIT, ACTIVITY_ID_GIT);
		_commandToActivityMap.put(COMMAND_ID_P4, ACTIVITY_ID_P4);
	}
	
	/**
	 * Second link: activity ID to the perspective tied to that SCM kind.
	 */
	public static final HashMap<String, String> _activityToPerspectiveMap = new HashMap<String, String>();
	static {
		_activityToPerspectiveMap.put(ACTIVITY_ID_CVS, PERSPECTIVE_ID_CVS);
		_activityToPerspectiveMap.put(ACTIVITY_ID_SVN, PERSPECTIVE_ID_SVN);
		_activityToPerspectiveMap.put(ACTIVITY_ID_GIT, PERSPECTIVE_ID_GIT);
		_activityToPerspectiveMap.put(ACTIVITY_ID_P4, PERSPECTIVE_ID_P4);
	}
	
	/**
	 * Perspective ID to the preference key for that kind; only the four SCM perspectives have
	 * entries.
	 */
	public static final HashMap<String, String> _perspectiveToPrefMap = new HashMap<String, String>();
	static {
		_perspectiveToPrefMap.put(PERSPECTIVE_ID_CVS, PREF_SWITCH_PERSPECTIVE_ON_ENABLE_CVS);
		_perspectiveToPrefMap.put(PERSPECTIVE_ID_SVN, PREF_SWITCH_PERSPECTIVE_ON_ENABLE_SVN);
		_perspectiveToPrefMap.put(PERSPECTIVE_ID_GIT, PREF_SWITCH_PERSPECTIVE_ON_ENABLE_GIT);
		_perspectiveToPrefMap.put(PERSPECTIVE_ID_P4, PREF_SWITCH_PERSPECTIVE_ON_ENABLE_P4);
	}
	
	/**
	 * Perspective ID to the display name for that kind.
	 */
	public static final HashMap<String, String> _perspectiveToNameMap = new HashMap<String, String>();
	static {
		_perspectiveToNameMap.put(PERSPECTIVE_ID_CVS, NAME_CVS);
		_perspectiveToNameMap.put(PERSPECTIVE_ID_SVN, NAME_SVN);
		_perspectiveToNameMap.put(PERSPECTIVE_ID_GIT, NAME_GIT);
		_perspectiveToNameMap.put(PERSPECTIVE_ID_P4, NAME_P4);
	}
	
	/**
	 * View IDs for each kind, kept as separate public lists so they can be read directly or
	 * through _perspectiveToViewsMap.
	 */
	public static final List<String> VIEWS_CVS = new ArrayList<String>();
	static {
		VIEWS_CVS.add("org.eclipse.team.ccvs.ui.RepositoriesView");
		VIEWS_CVS.add("org.eclipse.team.ccvs.ui.EditorsView");
	}
	public static final List<String> VIEWS_SVN = new ArrayList<String>();
	static {
		VIEWS_SVN.add("org.eclipse.team.svn.ui.repository.RepositoriesView");
		VIEWS_SVN.add("org.eclipse.team.svn.ui.properties.PropertiesView");
		VIEWS_SVN.add("org.eclipse.team.svn.ui.repository.browser.RepositoryBrowser");
		VIEWS_SVN.add("org.eclipse.team.svn.ui.properties.RevPropertiesView");
		VIEWS_SVN.add("org.eclipse.team.svn.ui.lock.LocksView");
	}
	public static final List<String> VIEWS_GIT = new ArrayList<String>();
	static {
		VIEWS_GIT.add("org.eclipse.egit.ui.RepositoriesView");
		VIEWS_GIT.add("org.eclipse.egit.ui.StagingView");
		VIEWS_GIT.add("org.eclipse.egit.ui.CompareTreeView");
		VIEWS_GIT.add("org.eclipse.egit.ui.ReflogView");
	}
	public static final List<String> VIEWS_P4 = new ArrayList<String>();
	static {
		VIEWS_P4.add("com.perforce.team.ui.PendingChangelistView");
		VIEWS_P4.add("com.perforce.team.ui.SubmittedChangelistView");
		VIEWS_P4.add("com.perforce.team.ui.HistoryView");
		VIEWS_P4.add("com.perforce.team.ui.ConsoleView");
		VIEWS_P4.add("com.perforce.team.ui.JobView");
		VIEWS_P4.add("com.perforce.team.ui.DepotView");
		VIEWS_P4.add("com.perforce.team.ui.LabelsView");
		VIEWS_P4.add("com.perforce.team.ui.BranchesView");
		VIEWS_P4.add("com.perforce.team.ui.ShelveView");
		VIEWS_P4.add("com.perforce.team.ui.StreamsView");
	}
	
	/**
	 * Stores the same list objects, not copies, so anything added to a VIEWS_ list is also seen
	 * through this map.
	 */
	public static final HashMap<String, List<String>> _perspectiveToViewsMap = new HashMap<String, List<String>>();
	static {
		_perspectiveToViewsMap.put(PERSPECTIVE_ID_CVS, VIEWS_CVS);
		_perspectiveToViewsMap.put(PERSPECTIVE_ID_SVN, VIEWS_SVN);
		_perspectiveToViewsMap.put(PERSPECTIVE_ID_GIT, VIEWS_GIT);
		_perspectiveToViewsMap.put(PERSPECTIVE_ID_P4, VIEWS_P4);
	}
	
}
